/*
 * Runs the add-device page against a simulated oven and backend through OvenRig, which is closed
 * after each test. The page scans and lists the oven by name. A tap on its row connects, stores
 * the device with the serial and version numbers read from the oven, posts the stored list to the
 * bind view model and closes the page. An unpowered oven leaves nothing stored, and a second tap
 * after power returns completes the add.
 */
package kitchen.recipe.tasteshop.akfragment

import androidx.recyclerview.widget.RecyclerView
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.idleUntil
import kitchen.tasteshop.service.OvenRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInOven

@RunWith(RobolectricTestRunner::class)
class AddDeviceFragmentTest {
    private lateinit var rig: OvenRig

    @After
    fun close() = rig.close()

    @Test
    fun findsTheOvenStoresConnectsAndActivatesIt() {
        rig = OvenRig(withServer = true)
        val main = rig.main()
        // Filled by the observer when the stored device list is posted.
        var posted: List<DeviceModelRealm>? = null
        AKApplication.holder.getBindVM().deviceViewModels.observeForever { posted = it }
        val f = AddDeviceFragment()
        main.open(f)
        // Lets the scan run a simulated second so the oven shows up in the list.
        rig.advance(1000)
        assertEquals(listOf("Oven"), f.deviceAdapter!!.data.map { it.deviceName })

        f.requireView().findViewById<RecyclerView>(R.id.recyclerview).row(StandInOven.MAC).performClick()
        idleUntil { posted != null }
        assertEquals(listOf(StandInOven.MAC), posted!!.map { it.address })
        // The stored record holds the serial, hardware and software numbers read from the oven.
        assertEquals(listOf("SN0001", "2", "62"), rig.stored(StandInOven.MAC)!!.let { listOf(it.serial_num, it.hardware_num, it.software_num) })
        assertEquals(RxBleConnectionState.CONNECTED, rig.service.bleDevice!!.connectionState)
        // The page removes itself once the add is done.
        assertFalse(f.isAdded)
    }

    /** An oven that does not connect is not stored: it stays on the Add page and a retry adds it. */
    @Test
    fun aFailedAddStoresNothingAndCanBeRetried() {
        rig = OvenRig(withServer = true)
        val f = AddDeviceFragment()
        rig.main().open(f)
        rig.advance(1000)
        // The oven is switched off after it was listed, so its row is still there to tap.
        rig.oven.setPowered(false)
        f.requireView().findViewById<RecyclerView>(R.id.recyclerview).row(StandInOven.MAC).performClick()
        rig.advance(1000)
        // The failed attempt leaves no stored record.
        assertNull(rig.stored(StandInOven.MAC))
        rig.oven.setPowered(true)
        f.requireView().findViewById<RecyclerView>(R.id.recyclerview).row(StandInOven.MAC).performClick()
        idleUntil { !f.isAdded }
        assertEquals("SN0001", rig.stored(StandInOven.MAC)!!.serial_num)
    }
}
