/*
 * Builds explicit intents for each screen and starts them from a BaseActivity. Each Skip method
 * fills extras under AKConfig keys, and the receiving screens read them back under the same keys.
 * Every start goes through one of the two startIntent overloads. Only the scan screen is started
 * for a result, using DEFAULT_REQUEST_CODE.
 */
package kitchen.app.tasteshop.manager

import android.content.Intent
import kitchen.a.basemodel.BaseModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.a.tasteshop.ui.CloseBLEGuideActivity
import kitchen.a.tasteshop.ui.CookingActivity
import kitchen.a.tasteshop.ui.FirmwareUpdateActivity
import kitchen.a.tasteshop.ui.FirmwareUpdateActivity53
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.a.tasteshop.ui.OTAActivity
import kitchen.a.tasteshop.ui.OTAGuideActivity
import kitchen.a.tasteshop.ui.ScanActivity
import kitchen.tasteshop.utils.AKConfig

class SkipUIManager {

    companion object {

        /**
         * The value is 0x66, that is 102. A caller's onActivityResult must compare against this
         * constant to pick up the scan screen's result.
         */
        val DEFAULT_REQUEST_CODE: Int = 0x66

        val FROM_SOURCE: String = "fromSource"

        /**
         * The result is delivered to this activity's onActivityResult, tagged with requestCode.
         */
        fun startIntent(activity: BaseActivity, intent: Intent, requestCode: Int) {
            activity.startActivityForResult(intent, requestCode)
        }

        fun startIntent(activity: BaseActivity, intent: Intent) {
            activity.startActivity(intent)
        }

        /** 进入首页 */
        fun SkipMainActivity(activity: BaseActivity) {
            val intent = Intent(activity, MainActivity::class.java)
            startIntent(activity, intent)
        }

        /** 跳转烹饪互动页面 */
        fun SkipCookingActivity(activity: BaseActivity, baseModel: BaseModel, isDebugUnConnect: Boolean) {
            val intent = Intent(activity, CookingActivity::class.java)
            // BaseModel must be a type that one of putExtra's overloads accepts, such as
            // Parcelable or Serializable, for this call to compile.
            intent.putExtra(AKConfig.BASE_MODEL, baseModel)
            // The receiving screen gets this flag alongside the model, so both extras travel in
            // the same intent.
            intent.putExtra(AKConfig.IS_DEBUG_UNCONNECT, isDebugUnConnect)
            startIntent(activity, intent)
        }

        /** 跳转OTA引导页面 */
        fun SkipOTAGuideActivity(activity: BaseActivity) {
            val intent = Intent(activity, OTAGuideActivity::class.java)
            startIntent(activity, intent)
        }

        /** 跳转关闭蓝牙引导 */
        fun SkipCloseBLEGuideActivity(activity: BaseActivity) {
            val intent = Intent(activity, CloseBLEGuideActivity::class.java)
            startIntent(activity, intent)
        }

        /** 跳转固件升级 */
        fun SkipFirmwareUpdateActivity(activity: BaseActivity, deviceModelRealm: DeviceModelRealm, pos: Int) {
            val intent = Intent(activity, FirmwareUpdateActivity::class.java)
            // BASE_MODEL carries the device record and ID its list position.
            intent.putExtra(AKConfig.BASE_MODEL, deviceModelRealm)
            intent.putExtra(AKConfig.ID, pos)
            startIntent(activity, intent)
        }

        /** 跳转固件升级53 */
        fun SkipFirmwareUpdateActivity53(activity: BaseActivity, deviceModelRealm: DeviceModelRealm, pos: Int) {
            val intent = Intent(activity, FirmwareUpdateActivity53::class.java)
            // The keys are the same as in SkipFirmwareUpdateActivity. Only the target screen
            // differs, so both screens can read the extras the same way.
            intent.putExtra(AKConfig.BASE_MODEL, deviceModelRealm)
            intent.putExtra(AKConfig.ID, pos)
            startIntent(activity, intent)
        }

        /** 跳转到升级页面 */
        fun SkipOTAActivity(activity: BaseActivity, localPath: String) {
            val intent = Intent(activity, OTAActivity::class.java)
            // The receiving screen reads the path back by AKConfig.INTENT_STR.
            intent.putExtra(AKConfig.INTENT_STR, localPath)
            startIntent(activity, intent)
        }

        /** 跳转扫描设备页面 */
        fun SkipCaptureActivity(activity: BaseActivity) {
            val intent = Intent(activity, ScanActivity::class.java)
            // This is the only navigation here started for a result; every other Skip method uses
            // the plain startActivity overload.
            startIntent(activity, intent, DEFAULT_REQUEST_CODE)
        }
    }
}
