/*
 * Serves as the launch splash screen. When the launcher starts it again while the app's task is
 * already running, it closes at once. Otherwise it shows a full-screen layout, schedules a jump to
 * the main screen, and asks for storage permissions. Once both are granted, it creates the root
 * and step folders and copies four guide videos there from the assets. The handler field links
 * onCreate to onDestroy, which drops any navigation still pending.
 */
package kitchen.a.tasteshop.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.gyf.barlibrary.BarHide
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kitchen.libutils.toast.ToastHelper
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.tasteshop.utils.AssetCopier

class StartActivity : BaseActivity() {

    /**
     * Created on the main thread without an explicit Looper, so the delayed navigation runs on the
     * UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this is not the task root and the intent is a launcher MAIN intent, the app already
        // has a running task under it. Finishing here brings back the existing screen instead of
        // restarting the flow.
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    finish()
                    return
                }
            }
        }

        //初始化沉浸式
        getImmersionBar()
                ?.fullScreen(true)
                ?.hideBar(BarHide.FLAG_HIDE_BAR)
                ?.init()

        setContentView(R.layout.activity_start)

        // Navigation fires after 2000 ms whether or not permissions were granted or the asset
        // copies finished, unless the screen was left before (onDestroy).
        handler.postDelayed( {
            SkipUIManager.SkipMainActivity(this)
            finish()
        }, 2000)

        RxPermissions(this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ?.subscribe {
                    // RxPermissions emits true only when every requested permission is granted, so
                    // denying either one leads to the toast branch.
                    if (it)  {
                        //创建step目录并复制引导视频
                        var file: File? = File(AKApplication.getRootPath())
                        // The root folder is created before "step/" because mkdir makes only one
                        // level and fails if the parent is missing.
                        if (!file!!.exists())
                            file.mkdir()
                        file = File(AKApplication.getRootPath() + "step/")
                        if (!file.exists())
                            file.mkdir()

                        // Each video gets its own AssetCopier, and its target file name is the
                        // same as its asset name under step.
                        val assetCopier1 = AssetCopier(applicationContext)
                        val filePath = AKApplication.getRootPath() + "/step/" + "step_default1.mp4"
                        assetCopier1.copyAsset("step/step_default1.mp4", filePath)
                        val assetCopier2 = AssetCopier(applicationContext)
                        val filePath2 = AKApplication.getRootPath() + "/step/" + "device_conn_guideak.mp4"
                        assetCopier2.copyAsset("step/device_conn_guideak.mp4", filePath2)
                        val assetCopier3 = AssetCopier(applicationContext)
                        val filePath3 = AKApplication.getRootPath() + "/step/" + "close_ble_guide.mp4"
                        assetCopier3.copyAsset("step/close_ble_guide.mp4", filePath3)
                        val assetCopier4 = AssetCopier(applicationContext)
                        val filePath4 = AKApplication.getRootPath() + "/step/" + "oven_pause_tip.mp4"
                        assetCopier4.copyAsset("step/oven_pause_tip.mp4", filePath4)
                    } else {
                        // On denial nothing is copied, but the scheduled navigation still runs.
                        ToastHelper.showToast(this, getString(R.string.permission_msg))
                    }
                }
    }

    override fun onDestroy() {
        // Passing null removes every callback and message on this handler, including the pending
        // navigation and its finish call.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
