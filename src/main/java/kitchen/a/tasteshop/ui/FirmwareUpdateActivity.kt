package kitchen.a.tasteshop.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.libutils.toast.ToastHelper
import kitchen.tasteshop.utils.AKConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Firmware update of an oven whose software is 62 or newer: shows the running and the offered
 * version (the device's OvensModelRealm from the firmware check), downloads the firmware file into
 * the app folder's firmware/ and opens OTAActivity, which flashes it over the current connection.
 */
open class FirmwareUpdateActivity : BaseActivity() {

    lateinit var device: DeviceModelRealm
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_update)
        device = intent.getSerializableExtra(AKConfig.BASE_MODEL) as DeviceModelRealm
        findViewById<TextView>(R.id.tv_firmware_version).text =
                getString(R.string.activity_firmware_version, device.software_num, device.getOvensModel().version ?: "")
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_firmware_update).setOnClickListener { download() }
    }

    /** Fetches the firmware file off the main thread; a failed download can be tried again. */
    fun download() {
        val url = device.getOvensModel().url
        if (downloading) return
        if (url.isNullOrEmpty()) {
            ToastHelper.showToast(this, getString(R.string.activity_firmware_download_failed))
            return
        }
        downloading = true
        val button = findViewById<TextView>(R.id.tv_firmware_update)
        button.text = getString(R.string.activity_firmware_downloading)
        val file = File(AKApplication.holder.getRootPath() + "firmware/" + device.serial_num + ".cyacd")
        Thread {
            val ok = try {
                file.parentFile?.mkdirs()
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        file.outputStream().use { body.byteStream().copyTo(it) }
                        true
                    } else false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            runOnUiThread {
                downloading = false
                button.text = getString(R.string.activity_firmware_update)
                if (ok) onDownloaded(file.absolutePath)
                else ToastHelper.showToast(this, getString(R.string.activity_firmware_download_failed))
            }
        }.start()
    }

    /** Software 62 and newer answers as a bootloader over its connection: flashing starts at once. */
    open fun onDownloaded(path: String) {
        SkipUIManager.SkipOTAActivity(this, path)
        finish()
    }
}
