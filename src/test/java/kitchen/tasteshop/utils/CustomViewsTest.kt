/*
 * Inflates the app's custom views from their layouts with exact sizes and draws them on a
 * legacy-graphics Canvas. ShadowCanvas then gives back the recorded circles, arcs and text to
 * check. Touches are sent as MotionEvents. The IndexBar listener appends "start", "changed" and
 * "end" lines to events, so callback order is compared as one list. Other checks cover
 * MaterialProgressBar's layered drawable, CustomLinearLayoutManager's scroll switch and
 * RCRelativeLayout's hit test on a rounded or circular shape.
 */
package kitchen.tasteshop.utils

import android.app.Activity
import android.graphics.Canvas
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.bluetooth.akota.TextProgressBar
import kitchen.app.tasteshop.manager.CustomLinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCanvas

/** Legacy graphics: the canvas records what the views draw (and runs on Arm and x86 alike). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class CustomViewsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val letters = ('A'..'Z').map { it.toString() }

    /**
     * The layout is inflated without a parent and only the one view is taken. Measuring it EXACTLY
     * and laying it out at (0, 0) makes it exactly w by h, which the pixel positions in the tests
     * rely on.
     */
    private fun <T : View> inflate(layout: Int, id: Int, w: Int, h: Int): T {
        val root = LayoutInflater.from(activity).inflate(layout, null)
        val view = root.findViewById<T>(id)
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        return view
    }

    /**
     * A fresh Canvas per call, so its history holds only this draw.
     */
    private fun drawn(view: View): ShadowCanvas = Canvas().also { view.draw(it) }.let { shadowOf(it) }
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
    /**
     * The event has down and event times of 0 and no modifier keys; the view's return value says
     * whether it handled it.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * A 24 by 260 bar holding A to Z, whose listener writes each callback into events in call
     * order.
     */
    private fun indexBar(): IndexBar = inflate<IndexBar>(R.layout.fragment_choose_the_country, R.id.ib_country_sidebar, 24, 260).apply {
        setNavigators(letters)
        setOnTouchingLetterChangedListener(object : IndexBar.OnTouchingLetterChangeListener {
            override fun onTouchingLetterChanged(s: String) { events += "changed $s" }
            override fun onTouchingStart(s: String) { events += "start $s" }
            override fun onTouchingEnd(s: String) { events += "end $s" }
        })
    }

    @Test
    fun viewsInflateWithTheirAttributesAndDraw() {
        // CircleProgress (fragment_detail: 9 circles, max radius 4dp, min 1dp, ak_color_80, clockwise)
        val circles = drawn(inflate<CircleProgress>(R.layout.fragment_detail, R.id.view_progress, 48, 48))
        // At the default density of 1, dp equal px, so the sizes below are in pixels.
        assertEquals(9, circles.circlePaintHistoryCount)
        assertEquals(4f, circles.getDrawnCircle(0).radius, 0.01f)
        // The radius falls by (4 - 1) / 9 per circle, so circle 8 is 4 - 8/3, which is 1 + 3/9,
        // about 1.33.
        assertEquals(1f + 3f / 9, circles.getDrawnCircle(8).radius, 0.01f)
        assertEquals(color(R.color.ak_color_80), circles.getDrawnCircle(0).paint.color)

        // IndexBar: a touch on the third slot of 26 (10 px each) highlights C in the focus colour, 12sp text
        val bar = indexBar()
        // y 25 in 10 px slots gives 2.5 and so slot 2, which is C; a down reports start and then
        // changed.
        assertTrue(touch(bar, MotionEvent.ACTION_DOWN, 12f, 25f))
        assertEquals(listOf("start C", "changed C"), events)
        val text = drawn(bar)
        assertEquals(26, text.textHistoryCount)
        assertEquals("C", text.getDrawnTextEvent(2).text)
        // Only the touched letter uses the focus colour; the rest use ak_color_1a.
        assertEquals(color(R.color.ak_color_ff3b), text.getDrawnTextEvent(2).paint.color)
        assertEquals(color(R.color.ak_color_1a), text.getDrawnTextEvent(0).paint.color)
        assertEquals(12f, text.getDrawnTextEvent(0).paint.textSize, 0.01f)

        // MaterialProgressBar (layout_net_progress_view): bar colour on background and progress, secondary colour
        val root = LayoutInflater.from(activity).inflate(R.layout.layout_net_progress_view, null) as ViewGroup
        val material = root.getChildAt(0) as MaterialProgressBar
        val layers = material.progressDrawable as LayerDrawable
        assertEquals(color(R.color.ak_color_d0), (layers.findDrawableByLayerId(android.R.id.background) as ShapeDrawable).paint.color)
        // The secondary progress layer is a ClipDrawable wrapping a ShapeDrawable, so its colour
        // is read from the inner paint.
        assertEquals(color(R.color.ak_color_1a), ((layers.findDrawableByLayerId(android.R.id.secondaryProgress) as ClipDrawable).drawable as ShapeDrawable).paint.color)
        assertEquals(1000, material.max)

        // RoundProgressBar (ak_dialog_download_progressbar): a 4dp stroke ring from 12 o'clock, text in STROKE style
        val round = inflate<RoundProgressBar>(R.layout.ak_dialog_download_progressbar, R.id.rpb_download, 64, 64)
        // The ring starts with a text size of 14 and no progress.
        assertEquals(14f, round.textSize, 0.01f)
        assertEquals(0, round.progress)
        round.progress = 50
        round.setProgressText("50%")
        val ring = drawn(round)
        // 64 px wide with a 4 px stroke: the centre at 32 less half the stroke gives radius 30.
        assertEquals(30f, ring.getDrawnCircle(0).radius, 0.01f)
        assertEquals(270f, ring.getDrawnArc(0).startAngle, 0.01f)
        // Progress 50 draws half a turn, 180 degrees, as expected for a max of 100.
        assertEquals(180f, ring.getDrawnArc(0).sweepAngle, 0.01f)
        assertEquals("50%", ring.getDrawnTextEvent(0).text)

        // TextProgressBar (activity_ota) draws its text
        val ota = inflate<TextProgressBar>(R.layout.activity_ota, R.id.pb_ota, 300, 32)
        ota.setProgressText("40%")
        assertEquals("40%", drawn(ota).getDrawnTextEvent(0).text)

        // CustomLinearLayoutManager: RecyclerView scrolls only while scrolling is enabled
        val manager = CustomLinearLayoutManager(activity)
        // 50 rows of 40 px give 2000 px of content in a 200 px list, so a 100 px scroll is
        // possible.
        val list = RecyclerView(activity).apply { layoutManager = manager; adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(TextView(activity).apply { height = 40 }) {}
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {}
            override fun getItemCount() = 50
        } }
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 100, 200)
        manager.setScrollEnabled(false)
        list.scrollBy(0, 100)
        // With scrolling disabled the scrollBy moves nothing.
        assertEquals(0, list.computeVerticalScrollOffset())
        manager.setScrollEnabled(true)
        list.scrollBy(0, 100)
        assertTrue(list.computeVerticalScrollOffset() > 0)
    }

    @Test
    fun indexBarMapsATouchToItsSlotClampedToTheEnds() {
        val bar = indexBar() // 26 slots of 10 px
        // y 0 is slot 0, so the press reports start A and changed A.
        touch(bar, MotionEvent.ACTION_DOWN, 12f, 0f)
        touch(bar, MotionEvent.ACTION_MOVE, 12f, 9f)     // same slot: no change
        touch(bar, MotionEvent.ACTION_MOVE, 12f, 129.5f) // 12.95 -> slot 12
        touch(bar, MotionEvent.ACTION_MOVE, 12f, -40f)   // above the bar: first
        touch(bar, MotionEvent.ACTION_MOVE, 12f, 900f)   // below the bar: last
        touch(bar, MotionEvent.ACTION_UP, 12f, 900f)
        // Moving within the same slot adds nothing; the release reports the last slot, Z.
        assertEquals(listOf("start A", "changed A", "changed M", "changed A", "changed Z", "end Z"), events)
        val text = drawn(bar) // focus cleared on release: no letter drawn in the focus colour
        assertFalse((0 until 26).any { text.getDrawnTextEvent(it).paint.color == color(R.color.ak_color_ff3b) })
        // no entries yet: drawn and touched without any letter; one made in code measures with its defaults
        bar.setNavigators(listOf())
        // With no letters nothing is drawn.
        assertEquals(0, drawn(bar).textHistoryCount)
        // The touch is still handled with no letters to report.
        assertTrue(touch(bar, MotionEvent.ACTION_DOWN, 12f, 30f))
        // Made without attributes and measured with spec 0, unspecified with size 0, it reports
        // height 0.
        assertEquals(0, IndexBar(activity).apply { measure(0, 0) }.measuredHeight)
    }

    @Test
    fun rcRelativeLayoutTakesTouchesOnlyInsideItsShape() {
        val rounded = inflate<RCRelativeLayout>(R.layout.ak_ware_dialog, R.id.rl_ware_img, 200, 160).apply { isClickable = true }
        // (1, 1) lies inside the 8 px corner square but outside its curve, so the touch is
        // refused.
        assertFalse(touch(rounded, MotionEvent.ACTION_DOWN, 1f, 1f))     // cut corner (8dp)
        assertTrue(touch(rounded, MotionEvent.ACTION_DOWN, 1f, 80f))     // edge away from the corners
        assertTrue(touch(rounded, MotionEvent.ACTION_DOWN, 196f, 158f))  // near but inside the corner curve
        touch(rounded, MotionEvent.ACTION_CANCEL, 1f, 1f)                  // the rest of a press reaches it, also in the corner
        // The cancel reaches the view even at (1, 1), and it leaves the view unpressed.
        assertFalse(rounded.isPressed)
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.round_as_circle, "true").build()
        // Laid out at 200 by 120, the circle takes half the shorter side as its radius.
        val circle = RCRelativeLayout(activity, attrs).apply { isClickable = true; measure(0, 0); layout(0, 0, 200, 120) }
        // (100, 5) is 55 px from the centre, inside the radius of 60.
        assertTrue(touch(circle, MotionEvent.ACTION_DOWN, 100f, 5f))     // radius 60 around (100, 60)
        // (30, 60) is 70 px from the centre, outside the radius.
        assertFalse(touch(circle, MotionEvent.ACTION_DOWN, 30f, 60f))
        // (199, 119) is 99 px across and 59 px down from the centre, far outside the circle.
        assertFalse(touch(circle, MotionEvent.ACTION_DOWN, 199f, 119f))
    }
}
