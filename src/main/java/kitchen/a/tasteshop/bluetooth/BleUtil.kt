/*
 * Checks whether the device can use Bluetooth Low Energy and asks the user to turn Bluetooth on.
 * isBleEnable builds on isSupportBle, so the adapter is known to exist before its enabled state is
 * read.
 */
package kitchen.a.tasteshop.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object BleUtil {

    /**
     * 开启蓝牙
     */
    fun enableBluetooth(activity: Activity, requestCode: Int) {
        // The system shows its own prompt, and the user's answer comes back to the activity's
        // onActivityResult under requestCode.
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 检查设备是否支持BLE蓝牙
     */
    fun isSupportBle(context: Context): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The feature flag alone is not enough; without an adapter no Bluetooth work is possible.
        return manager.adapter != null
    }

    /**
     * 蓝牙是否可用
     */
    fun isBleEnable(context: Context): Boolean {
        if (!isSupportBle(context)) {
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        // isSupportBle has just confirmed the adapter is non-null, so it is read here without a
        // null check.
        return adapter.isEnabled
    }

}
