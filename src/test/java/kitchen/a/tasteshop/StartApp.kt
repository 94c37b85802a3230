package kitchen.a.tasteshop

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kitchen.a.tasteshop.ui.StartActivity
import kitchen.recipe.tasteshop.akfragment.HomeFragment
import kitchen.tasteshop.service.AkBleService
import org.junit.Test
import standin.BackendServer
import standin.StandInOven
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (not part of the test run): the app under Robolectric from its launcher, with the
 * server stand-in and the stand-in oven; pictures of each screen in native graphics mode only.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val pictures = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE

    @Test
    fun start() {
        // The app's server stand-in on this machine; Api.HOST and Api.MOBILE now point at it.
        println("Server: " + BackendServer.start().port())
        val app = RuntimeEnvironment.getApplication()
        // The oven in range; Bluetooth on, BLE, storage and location allowed.
        val oven = StandInOven()
        AkBleService.clientFactory = { oven.client() }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Robolectric starts no service on bindService: the oven service is handed to its binders here.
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
        val home = (activity as FragmentActivity).supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        idleUntil { home.homeAdapter.data.size > 1 }
        println("Hot searches: " + home.homeAdapter.data.drop(1).joinToString { it.title ?: "" })
        // What the Add page's scan finds, and whether the app holds a connection to it.
        service.scan()
        idleUntil { service.scanResults.isNotEmpty() }
        println("Oven: found by the service: ${oven.device().name} ${StandInOven.MAC}, "
                + (if (service.connection != null) "connected" else "not connected (add it from Mine › My devices)"))
        service.release()
    }

    private fun show(activity: Activity) {
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull { it.isVisible }
        println("Showing: ${activity.javaClass.simpleName}" + (fragment?.let { " / ${it.javaClass.simpleName}" } ?: ""))
        if (!pictures) return
        val view = activity.window.decorView
        view.measure(720 or View.MeasureSpec.EXACTLY, 1280 or View.MeasureSpec.EXACTLY)
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
    }
}
