package kitchen.a.tasteshop

import android.app.Activity
import android.content.ComponentName
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.tasteshop.service.AkBleService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// Helpers of the screen tests.

fun startMain(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    AKApplication.holder.setService(null) // the holder outlives a test's application: bind this test's service
    val service = Robolectric.buildService(AkBleService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AkBleService::class.java), service.onBind(null))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The page on top in the main screen's container (laid out, so that its lists have rows). */
fun shown(activity: FragmentActivity): Fragment {
    ShadowLooper.idleMainLooper()
    val decor = activity.window.decorView
    val screen = activity.resources.displayMetrics
    decor.measure(screen.widthPixels or View.MeasureSpec.EXACTLY, screen.heightPixels or View.MeasureSpec.EXACTLY)
    decor.layout(0, 0, screen.widthPixels, screen.heightPixels)
    return activity.supportFragmentManager.fragments.last { it.id == R.id.contain && it.isVisible }
}

/** Runs the main looper until [done]: the server's answers arrive from other threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(20) }
    fail("timed out")
}

/** A finger tap on the centre of [view], given to the window as the screen would. */
fun tap(activity: Activity, view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val t = SystemClock.uptimeMillis()
    for ((action, time) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, time, action, x, y, 0))
    }
    ShadowLooper.idleMainLooper()
}
