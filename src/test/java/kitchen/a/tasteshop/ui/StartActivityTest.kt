/*
 * Checks the splash screen with storage permissions granted. Creating it copies four guide videos
 * into the step folder under the app's root path. It opens the main screen only after two seconds
 * of looper time, then finishes itself.
 */
package kitchen.a.tasteshop.ui

import android.Manifest
import java.io.File
import java.util.concurrent.TimeUnit
import kitchen.a.tasteshop.base.AKApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun copiesTheGuideVideosAndOpensMainAfterTwoSeconds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        for (name in listOf("step_default1.mp4", "device_conn_guideak.mp4", "close_ble_guide.mp4", "oven_pause_tip.mp4")) {
            // The file name is the assertion message, so a failure names the missing or empty
            // video.
            assertTrue(name, File(AKApplication.getRootPath() + "step/" + name).length() > 0)
        }
        // At 1.9 seconds nothing has started yet; the next 100 ms reach the two-second mark, where
        // main is launched.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
