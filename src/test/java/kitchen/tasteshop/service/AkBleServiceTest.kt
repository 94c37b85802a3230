/*
 * Exercises AkBleService against StandInOven through OvenRig. The cases are a reconnect from the
 * main screen, a disconnect the app asks for, a drop the app did not ask for, and the cooking-log
 * upload. Timers run on the rig's TestScheduler, so rig.advance moves time forward. idleMainLooper
 * and idleUntil run the main-thread work that follows. Results are read from AKApplication.holder
 * and its BindVM view models, and the oven's writes and register notifications show what crossed
 * the link. Every test assigns rig first, and close undoes the shared state it set.
 */
package kitchen.tasteshop.service

import android.bluetooth.BluetoothAdapter
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import io.reactivex.plugins.RxJavaPlugins
import kitchen.a.realm.CookingLogCacheRealm
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.idleUntil
import kitchen.a.tasteshop.ui.FirmwareUpdateActivity
import kitchen.a.viewmodel.AKStatus
import kitchen.a.viewmodel.BindVM
import kitchen.a.viewmodel.BleReadViewModel
import kitchen.recipe.tasteshop.akfragment.RecipeDetailFragment
import kitchen.tasteshop.utils.RealmOperationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInOven
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AkBleServiceTest {
    private lateinit var rig: OvenRig

    @After
    fun close() = rig.close()

    /** The main screen reconnects the newest stored oven, reads it, checks its firmware and recovers its program. */
    @Test
    fun mainScreenReconnectsTheBondedOvenReadsItAndRecoversItsRunningProgram() {
        rig = OvenRig(withServer = true)
        rig.oven.notifyRegisters(StandInOven.PROGRAM_ID, 12)   // program 12 runs before the app connects
        // Two stored devices with connTime 1 and 2; the oven's MAC holds the larger time and is
        // the only bonded one.
        rig.store("A4:C1:38:00:00:02", 0, 1)
        rig.store(StandInOven.MAC, 0, 2)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(StandInOven.MAC)))
        val main = rig.main()

        // Waits for a read result to be posted, which happens once the oven has been read.
        idleUntil { AKApplication.holder.getBindVM().bleReadViewModel.value != null }
        assertEquals(RxBleConnectionState.CONNECTED, rig.service.bleDevice!!.connectionState)
        // Serial, hardware and software numbers as read from the oven during the reconnect.
        assertEquals(listOf("SN0001", "2", "62"), listOf(AKApplication.holder.serialNum, AKApplication.holder.hardwareNum, AKApplication.holder.softwareNum))
        assertEquals("SN0001", rig.stored(StandInOven.MAC)!!.serial_num)
        // connTime was stored as 2, so a larger value shows the record was written again on
        // connect.
        assertTrue(rig.stored(StandInOven.MAC)!!.connTime > 2)
        // The server has firmware 63 for hardware 2: the update screen for software >= 62 opens.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(FirmwareUpdateActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        rig.oven.notifyRegisters(45, 193)                       // the oven reports a running mode
        // The parser holds the latest notified value for register 45.
        assertEquals(193, rig.service.protocolParser.getValue(45))
        rig.advance(1200)                                       // three checks; the first asks for the program id
        // Exactly one write of [PROGRAM_ID, 0] over the three checks, so later checks do not ask
        // again.
        assertEquals(1, rig.oven.writes().count { it.contentEquals(byteArrayOf(StandInOven.PROGRAM_ID.toByte(), 0)) })
        // The program id 12 that was set before connecting is stored, and the recipe detail page
        // is opened for it.
        assertEquals(12, AKApplication.holder.progId)
        assertTrue(main.supportFragmentManager.fragments.any { it is RecipeDetailFragment })
    }

    @Test
    fun ownDisconnectEndsQuietly() {
        rig = OvenRig()
        // A new BindVM keeps values left by other tests from being read.
        AKApplication.holder.setBindVM(BindVM())
        val vm = AKApplication.holder.getBindVM()
        val s = rig.service
        s.scan()
        ShadowLooper.idleMainLooper()
        // The scan finds only the oven.
        assertEquals(listOf(StandInOven.MAC), s.scanResults.map { it.bleDevice.macAddress })
        val device = s.rxBleClient.getBleDevice(StandInOven.MAC)
        s.connect(device)
        // A true on connectSubject ends the link: connection is cleared and the device is
        // disconnected, yet both statuses keep their success values.
        s.connectSubject.onNext(true)
        ShadowLooper.idleMainLooper()
        assertNull(s.connection)
        assertEquals(RxBleConnectionState.DISCONNECTED, device.connectionState)
        assertEquals(AKStatus.CONNECT_SUCCESS, vm.akStatus.value!!.status)
        assertEquals(BleReadViewModel.READ_SUCCESS, vm.bleReadViewModel.value!!.status)
    }

    /** A drop the app did not ask for; other undeliverable errors still reach the uncaught handler. */
    @Test
    fun aDroppedOvenEndsNoAppAndIsConnectedAgainWhenBack() {
        rig = OvenRig()
        rig.main()
        val status = AKApplication.holder.getBindVM().akStatus
        val uncaught = ArrayList<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Collects what RxJava sends to this thread's handler; the finally restores the old one
        // for later tests.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            rig.service.connect(rig.oven.device())
            // Powering off drops the link without the app asking for it.
            rig.oven.setPowered(false)
            ShadowLooper.idleMainLooper()
            assertEquals(AKStatus.CONNECT_FAILURE, status.value!!.status)
            assertEquals(BleReadViewModel.READ_FAILURE, AKApplication.holder.getBindVM().bleReadViewModel.value!!.status)
            rig.advance(2000)                                   // tried again while the oven is off
            assertNull(rig.service.connection)
            rig.oven.setPowered(true)
            rig.advance(2000)
            assertNotNull(rig.service.connection)
            assertEquals(AKStatus.CONNECT_SUCCESS, status.value!!.status)
            // The BLE drop and the failed retries produced no uncaught error.
            assertTrue(uncaught.isEmpty())
            RxJavaPlugins.onError(java.io.IOException("not BLE"))    // any other undeliverable error goes on
            // RxJavaPlugins wraps an undeliverable error before passing it on, so the IOException
            // is the cause.
            assertEquals("not BLE", uncaught.single().cause!!.message)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
    }

    @Test
    fun cookingLogSendsAndDropsTheCachedLogsThenRecordsThisSession() {
        rig = OvenRig(withServer = true)
        // A finished cached log file with a matching Realm row for oven SN0001 and recipe 101.
        val dir = File(AKApplication.holder.getRootPath() + "cooking_log/").apply { mkdirs() }
        val old = File(dir, "old.log").apply { writeText("2D C1\n") }
        val helper = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
        helper.addOrUpdate(CookingLogCacheRealm().apply { fileName = "old.log"; oven_no = "SN0001"; recipe_id = "101"; finished = true })
        val activity = rig.main()
        rig.service.connect(rig.service.rxBleClient.getBleDevice(StandInOven.MAC))
        rig.service.startCookingLog(activity, "now.log", false)
        // Waits until every cached row is gone; the cached file is deleted along with it.
        idleUntil { helper.queryAll(CookingLogCacheRealm::class.java).isEmpty() }
        assertFalse(old.exists())
        rig.oven.notifyRegisters(45, 193)
        // A notified value is written as hex bytes: 45 is 0x2D and 193 is 0xC1, so the line is "2D
        // C1\n".
        assertEquals("2D C1\n", File(dir, "now.log").readText())
    }
}
