/*
 * Tests the device management page and defines helpers shared by the other fragment tests in this
 * package. open pushes a page onto main's current fragment, row lays a RecyclerView out and
 * returns the row for an address, and withText finds a view by its text. The first test stores two
 * ovens and one ware through OvenRig, then follows the list through scanning, connecting, an
 * update badge, deletion in edit mode and the sign-in page. The second checks that section headers
 * survive view recycling.
 */
package kitchen.recipe.tasteshop.akfragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.idleUntil
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.a.viewmodel.AKStatus
import kitchen.tasteshop.service.OvenRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standin.StandInOven

/** Opens [fragment] over the main screen's selected page, as the Mine tab does. */
fun MainActivity.open(fragment: AKFragment) {
    // Idling the looper lets the fragment transaction run, so the page's view exists on return.
    akFragment!!.addFragment(fragment)
    ShadowLooper.idleMainLooper()
}

/** The list row of the device at [address], laid out. */
fun RecyclerView.row(address: String): View {
    // Measuring and laying out creates the view holders; without this,
    // findViewHolderForAdapterPosition finds none.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    val data = (adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data
    // An address missing from the data gives index -1, which matches no holder, so the !! fails.
    return findViewHolderForAdapterPosition(data.indexOfFirst { (it as DeviceModelRealm).address == address })!!.itemView
}

/**
 * Searches child views depth first and returns the first TextView whose text equals text, or null.
 */
fun View.withText(text: String): View? = if (this is TextView && this.text == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

@RunWith(RobolectricTestRunner::class)
class DeviceManagementFragmentTest {
    private lateinit var rig: OvenRig

    @After
    fun close() = rig.close()

    @Test
    fun listsOvensFirstShowsTheScanConnectsOnTapAndDeletesInEditMode() {
        rig = OvenRig(withServer = true)
        // Device type 1 is the ware; the two stored with 0 are ovens.
        rig.store("ware-1", 1, 3)
        rig.store(StandInOven.MAC, 0, 2)
        rig.store("A4:C1:38:00:00:02", 0, 1)
        val main = rig.main()
        val f = DeviceManagementFragment()
        main.open(f)
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        val adapter = f.deviceMmAdapter!!
        // Ovens come before the ware even though the ware was stored first.
        assertEquals(listOf(StandInOven.MAC, "A4:C1:38:00:00:02", "ware-1"), adapter.data.map { it.address })
        rig.advance(5000)                                   // scan status: only the stand-in oven is in range
        // isConn is 1 for the oven the scan found and 0 for the others; a connected row later
        // reaches 2.
        assertEquals(listOf(1, 0, 0), adapter.data.map { it.isConn })

        list.row(StandInOven.MAC).performClick()
        // The tap shows the loading dialog until the connection attempt ends.
        assertTrue(f.loadingDialog.isShowing)
        idleUntil { !f.loadingDialog.isShowing }
        assertEquals("SN0001", rig.stored(StandInOven.MAC)!!.serial_num)
        // The server has newer firmware for this oven: the connected row shows the update badge.
        idleUntil { adapter.data.any { it.address == StandInOven.MAC && it.isConn == 2 && it.getOvensModel().need_update } }
        assertTrue(AKApplication.holder.getUpdateCount() > 0)   // set by the connected oven's own entry, not the one after it
        assertEquals(View.VISIBLE, list.row(StandInOven.MAC).findViewById<View>(R.id.iv_need_update).visibility)

        // The edit button is found by its label from the string resource.
        f.requireView().withText(main.getString(R.string.fragment_device_management_bar_r))!!.performClick()
        assertEquals(1, adapter.editMode)
        val delete = list.row(StandInOven.MAC).findViewById<View>(R.id.iv_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        // Deleting the connected oven removes its record, disconnects it, reports CONNECT_FAILURE
        // and leaves edit mode.
        delete.performClick()
        assertNull(rig.stored(StandInOven.MAC))
        assertEquals(RxBleConnectionState.DISCONNECTED, rig.service.bleDevice!!.connectionState)
        assertEquals(AKStatus.CONNECT_FAILURE, AKApplication.holder.getBindVM().akStatus.value!!.status)
        assertEquals(listOf("A4:C1:38:00:00:02", "ware-1"), adapter.data.map { it.address })
        assertEquals(0, adapter.editMode)

        f.requireView().findViewById<ImageView>(R.id.iv_add_device).performClick()   // nobody signed in
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.fragments.any { it is LoginFragment })
    }

    @Test
    fun sectionHeadersStayAfterScrollingBackUp() {
        rig = OvenRig()
        // Six ovens and six wares: rows 0 to 5 are ovens and 6 to 11 wares, so rows 0 and 6 each
        // start a section and carry its header.
        for (i in 1..6) { rig.store("oven-$i", 0, i.toLong()); rig.store("ware-$i", 1, i.toLong()) }
        val f = DeviceManagementFragment()
        rig.main().open(f)
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        fun header(index: Int): Int {
            list.scrollToPosition(index)
            // A list 200 pixels high holds only a few rows, so scrolling far enough recycles the
            // rest.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 200)
            return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.ll_device_title).visibility
        }
        assertEquals(View.VISIBLE, header(0))
        assertEquals(View.VISIBLE, header(6))
        // Scrolling to the last row moves rows 0 and 6 off screen.
        header(11)
        assertEquals(View.VISIBLE, header(0))               // the first rows are bound again
        assertEquals(View.VISIBLE, header(6))
    }
}
