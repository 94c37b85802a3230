/*
 * Builds the common set-up for the oven tests. The constructor points RxJava's computation
 * scheduler at a TestScheduler and clears the application holder. It then swaps the BLE client
 * factory for the oven's client and creates an AkBleService that bindService calls receive. Tests
 * then use main, store, stored and advance to drive and inspect the app. The scheduler hook and
 * the factory are static, so close has to run after each test to put them back.
 */
package kitchen.tasteshop.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.pm.PackageManager
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.tasteshop.utils.RealmOperationHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.BackendServer
import standin.StandInOven
import java.util.concurrent.TimeUnit

/**
 * The oven tests' set-up: the service over a stand-in oven, registered for binding, Bluetooth on,
 * the permissions granted, timers on a test clock; [close] undoes the shared state it set.
 */
class OvenRig(val oven: StandInOven = StandInOven(), withServer: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val clock = TestScheduler()
    /**
     * The backend is started only on request; close stops it only when it exists.
     */
    val server: BackendServer? = if (withServer) BackendServer.start() else null
    val service: AkBleService

    init {
        // Every RxJava computation timer now runs on clock, so none fires until advance moves it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        AKApplication.holder.setService(null)
        AKApplication.holder.setConnState(0)
        // Set before the service is built on the next line, so any client it makes comes from the
        // oven.
        AkBleService.clientFactory = { oven.client() }
        service = Robolectric.buildService(AkBleService::class.java).create().get()
        // Any bindService call for this component gets this service's binder, so the app binds to
        // the instance the tests hold.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AkBleService::class.java), service.onBind(null))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /**
     * The device name is set to the address; the saved record is returned.
     */
    fun store(address: String, type: Int, time: Long) = DeviceModelRealm().also {
        it.address = address; it.deviceName = address; it.deviceType = type; it.connTime = time
        RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).addOrUpdate(it)
    }

    /**
     * Returns the first record with that address, or null when none is stored.
     */
    fun stored(address: String) = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
            .queryByFieldAll(DeviceModelRealm::class.java, "address", address).firstOrNull() as DeviceModelRealm?

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Moves the test clock on and runs what is due on the main thread. */
    fun advance(ms: Long) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS)
        // Advancing only runs the due timers; idling then runs the main-thread work they posted.
        ShadowLooper.idleMainLooper()
    }

    fun close() {
        server?.stop()
        // Clears every RxJava hook, including the scheduler handler set in init.
        RxJavaPlugins.reset()
        AKApplication.holder.setService(null)
        // Puts back a factory that creates a real client for the given context.
        AkBleService.clientFactory = { RxBleClient.create(it) }
    }
}
