/*
 * Checks the update prompt on start against a BackendServer offering version 1.1 (code 2). The app
 * at 1.0 (code 1) shows one UpdateAppDialog with the server's message, and once the package
 * reports 1.1 (2) no dialog appears.
 */
package kitchen.a.tasteshop.ui

import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.startMain
import kitchen.store.tasteshop.dialog.UpdateAppDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.BackendServer

@RunWith(RobolectricTestRunner::class)
class AppVersionCheckTest {
    private fun updateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<UpdateAppDialog>()

    /** This build (1.0, 1) is older than the server's (1.1, 2): the main screen offers it; the same build is not. */
    @Test
    fun aNewerBuildOnTheServerOpensTheUpdateDialogTheSameBuildNone() {
        val server = BackendServer.start()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }   // the check answers while the screen starts
        try {
            startMain()
            ShadowLooper.idleMainLooper()
            assertEquals("Faster recipe downloads", updateDialogs().single().findViewById<TextView>(R.id.tv_message).text.toString())

            // Forgets the dialogs shown so far, so the second check sees only its own.
            ShadowDialog.reset()
            val app = RuntimeEnvironment.getApplication()
            // Changes what the package manager reports for this app, then runs the application's
            // onCreate again before the main screen starts anew.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "1.1"; versionCode = 2 }
            app.onCreate()
            startMain()
            ShadowLooper.idleMainLooper()
            assertTrue(updateDialogs().isEmpty())
        } finally {
            // Resetting the scheduler hook and stopping the server here keeps them from reaching
            // other tests even when an assertion fails.
            RxJavaPlugins.reset()
            server.stop()
        }
    }
}
