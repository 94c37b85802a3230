package kitchen.a.tasteshop

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kitchen.a.tasteshop.ui.StartActivity
import kitchen.tasteshop.service.AkBleService
import org.junit.Test
import standin.BackendServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (not part of the test run): the server stand-in, then the app under Robolectric
 * from its manifest: AKApplication, the launcher StartActivity, then what it opens after its 2 s; prints each activity and
 * the fragment it shows, and writes a picture of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The app's server stand-in on this machine; Api.HOST and Api.MOBILE now point at it.
        println("Server: " + BackendServer.start().port())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric starts no service on bindService: the app's oven service is created and handed to its binders here.
        val service = Robolectric.buildService(AkBleService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AkBleService::class.java), service.onBind(null))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        show(activity)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        var next: Intent? = shadowOf(activity).nextStartedActivity
        while (next?.component != null) {
            activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show(activity)
            next = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(activity: Activity) {
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull { it.isVisible }
        println("Showing: ${activity.javaClass.simpleName}" + (fragment?.let { " / ${it.javaClass.simpleName}" } ?: ""))
        val view = activity.window.decorView
        view.measure(720 or (1 shl 30), 1280 or (1 shl 30))
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
