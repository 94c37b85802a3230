/*
 * Robolectric tests of the oven firmware update, run on an OvenRig whose oven records every write
 * and every flashed row. connect() builds the rig, connects the oven and stores its record with
 * software 62 and firmware 63 on offer. flash() opens OTAActivity on a cyacd file, presses start
 * and runs the main looper. The tests read the outcome from the status text, the oven's flash and
 * writes, the bootloader state and row number in the app preferences, and the stored software
 * version.
 */
package kitchen.a.tasteshop.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import kitchen.a.api.Api
import kitchen.a.realm.OvensModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.bluetooth.akota.OtaIntentKeys
import kitchen.a.tasteshop.idleUntil
import kitchen.a.viewmodel.BindVM
import kitchen.tasteshop.service.OvenRig
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.RealmOperationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInOven
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private lateinit var rig: OvenRig
    /**
     * A header line followed by three rows, read relative to the working directory.
     */
    private val firmware = File("stubs/standin/firmware.cyacd").readLines()

    @After
    fun close() = rig.close()

    /** The oven connected, its record stored with the firmware on offer (as the firmware check leaves it). */
    private fun connect(withServer: Boolean = false) = OvenRig(withServer = withServer).also { rig = it }.run {
        // A fresh BindVM goes on the holder before the connect, and the rig's service is set on it
        // once connected.
        AKApplication.holder.setBindVM(BindVM())
        service.connect(oven.device())
        AKApplication.holder.setService(service)
        // The stored record is changed and written back, so the screens read software 62 and the
        // offer of 63 at its URL.
        store(StandInOven.MAC, 0, 1).apply {
            serial_num = "SN0001"; software_num = "62"
            setOvensModel(OvensModelRealm().also { it.sn = "SN0001"; it.need_update = true; it.version = "63"; it.url = Api.MOBILE + "firmware/oven-hw2-v63.cyacd" })
            RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(this)
        }
    }

    /**
     * Presses start and idles the looper so the whole flash runs before the checks.
     */
    private fun flash(intent: Intent): Activity = Robolectric.buildActivity(OTAActivity::class.java, intent).setup().get().also {
        it.findViewById<View>(R.id.tv_ota_start).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Writes the lines to a temporary file and passes its path under INTENT_STR.
     */
    private fun flash(vararg lines: String) = flash(Intent().putExtra(AKConfig.INTENT_STR,
            File.createTempFile("firmware", ".cyacd").apply { deleteOnExit(); writeText(lines.joinToString("\n")) }.path))

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tv_ota_status).text.toString()

    /**
     * Two upper-case hex digits per byte, matching the text of a cyacd row.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { String.format("%02X", it) }

    @Test
    fun updateDownloadsTheFirmwareAndFlashesItRowByRowIntoTheOven() {
        val device = connect(withServer = true)
        // The update screen takes the stored record under BASE_MODEL.
        val update = Robolectric.buildActivity(FirmwareUpdateActivity::class.java, Intent().putExtra(AKConfig.BASE_MODEL, device)).setup().get()
        assertEquals("Oven software 62, new firmware 63", update.findViewById<TextView>(R.id.tv_firmware_version).text.toString())
        update.findViewById<View>(R.id.tv_firmware_update).performClick()
        // The download ends by starting the next screen, so the test idles until that start is
        // seen.
        idleUntil { shadowOf(update).peekNextStartedActivity() != null }
        val next = shadowOf(update).nextStartedActivity
        assertEquals(OTAActivity::class.java.name, next.component!!.className)

        val ota = flash(next)
        assertEquals("Update finished", status(ota))
        // Each row's data is its text between the 11-character head (':' plus array id, row number
        // and length) and the 2-character checksum.
        assertEquals(firmware.drop(1).map { it.substring(11, it.length - 2) }, rig.oven.flash().values.map { hex(it) })
        // The three rows land at 0x20, 0x21 and 0x22.
        assertEquals(listOf(0x20, 0x21, 0x22), rig.oven.flash().keys.toList())
        // The last write carries 0x3B as byte 1, the same value saved as the bootloader state.
        assertEquals(0x3B, rig.oven.writes().last()[1].toInt())
        assertEquals(0x3B, AKApplication.holder.getAppPreferences().getInt(OtaIntentKeys.PREF_BOOTLOADER_STATE, 0))
        // Success raises the stored software to 63 and goes on to CloseBLEGuideActivity.
        assertEquals("63", rig.stored(StandInOven.MAC)!!.software_num)
        assertEquals(CloseBLEGuideActivity::class.java.name, shadowOf(ota).nextStartedActivity.component!!.className)
    }

    @Test
    fun aBadRowStopsTheUpdateAndTheOvenStaysInItsBootloader() {
        connect()
        // The second row's data no longer fits its checksum: the oven's check of the row tells.
        val changed = flash(firmware[0], firmware[1], firmware[2].replaceRange(11, 13, "00"), firmware[3])
        assertEquals("Update failed: check of row 2 failed", status(changed))
        val prefs = AKApplication.holder.getAppPreferences()
        // The failure leaves state 0x3A and row number 1 in the preferences.
        assertEquals(listOf(0x3A, 1), listOf(prefs.getInt(OtaIntentKeys.PREF_BOOTLOADER_STATE, -1), prefs.getInt(OtaIntentKeys.PREF_PROGRAM_ROW_NO, -1)))
        // A row shorter than a flash row is refused by the oven (status 03, length).
        val short = flash(firmware[0], ":0000200002AABB79")
        // ':00 0020 0002 AABB 79' carries two data bytes, and the oven answers status 03 to
        // command 57.
        assertEquals("Update failed: status 03 (command 57)", status(short))
        // Across both failed runs no write carried 0x31 or 0x3B as byte 1.
        assertEquals(0, rig.oven.writes().count { it[1].toInt() == 0x31 || it[1].toInt() == 0x3B })
        assertEquals("62", rig.stored(StandInOven.MAC)!!.software_num)
        // A failed update starts no next screen.
        assertNull(shadowOf(changed).nextStartedActivity)
    }

    @Test
    fun olderOvensAreGuidedIntoTheirUpdateModeBeforeFlashing() {
        val device = connect()
        val update = Robolectric.buildActivity(FirmwareUpdateActivity53::class.java, Intent().putExtra(AKConfig.BASE_MODEL, device)).setup().get()
        // onDownloaded is called directly with a file name, skipping the download.
        update.onDownloaded("fw.cyacd")
        // The guide opens on top of the flashing screen (the newest start comes first).
        assertEquals(listOf(OTAGuideActivity::class.java.name, OTAActivity::class.java.name),
                List(2) { shadowOf(update).nextStartedActivity.component!!.className })
    }
}
