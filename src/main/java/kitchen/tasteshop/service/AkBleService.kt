package kitchen.tasteshop.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.subjects.PublishSubject
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.realm.CookingLogCacheRealm
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.bluetooth.BluetoothConstants
import kitchen.a.tasteshop.bluetooth.ProtocolParser
import kitchen.a.viewmodel.AKStatus
import kitchen.a.viewmodel.BleReadViewModel
import kitchen.a.viewmodel.RecoveryViewMode
import kitchen.tasteshop.utils.RealmOperationHelper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 蓝牙服务: scans, connects one oven, reads its serial / hardware / software numbers, turns its
 * notifications into registers (protocolParser) and writes commands.
 */
class AkBleService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): AkBleService = this@AkBleService
    }

    /** The bound screen, told after every notification. */
    interface ServiceCallback {
        fun notifyBle()
    }

    private val binder = LocalBinder()
    lateinit var rxBleClient: RxBleClient
    var bleDevice: RxBleDevice? = null
    var protocolParser = ProtocolParser()
    var serviceCallback: ServiceCallback? = null
    val scanResults = ArrayList<ScanResult>()
    /** Any value ends the current connection. */
    val connectSubject: PublishSubject<Boolean> = PublishSubject.create()
    var connection: RxBleConnection? = null
    private var connectDisposable: Disposable? = null
    private var scanDisposable: Disposable? = null
    private var logFile: File? = null

    override fun onCreate() {
        super.onCreate()
        rxBleClient = clientFactory(this)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        release()
        connectDisposable?.dispose()
        super.onDestroy()
    }

    fun bindActivity(callback: ServiceCallback) {
        serviceCallback = callback
    }

    /** Keeps the latest result of every device found (on the main thread) until a caller clears them. */
    fun scan() {
        scanDisposable?.dispose()
        scanDisposable = rxBleClient.scanBleDevices(ScanSettings.Builder().build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    scanResults.removeAll { it.bleDevice.macAddress == result.bleDevice.macAddress }
                    scanResults.add(result)
                }, { e -> Log.e(TAG, "scan", e) })
    }

    /** Stops scanning. */
    fun release() {
        scanDisposable?.dispose()
        scanDisposable = null
    }

    /** Fresh registers for a new session. */
    fun reset() {
        protocolParser = ProtocolParser()
    }

    /** After a drop the app did not ask for (through connectSubject), connects [device] [again], 2 s apart, until it answers. */
    fun connect(device: RxBleDevice, again: Boolean = false) {
        connectDisposable?.dispose()
        bleDevice = device
        connectDisposable = (if (again) device.establishConnection(false).delaySubscription(2, TimeUnit.SECONDS) else device.establishConnection(false))
                .flatMap { c ->
                    connection = c
                    AKApplication.holder.getBindVM().akStatus.postValue(AKStatus(AKStatus.CONNECT_SUCCESS, System.currentTimeMillis()))
                    Single.zip(read(c, BluetoothConstants.SERIAL_NUMBER_CHARACTERISTIC), read(c, BluetoothConstants.HARDWARE_REVISION_CHARACTERISTIC),
                            read(c, BluetoothConstants.SOFTWARE_REVISION_CHARACTERISTIC), Function3<String, String, String, Unit> { sn, hw, sw ->
                        AKApplication.holder.serialNum = sn
                        AKApplication.holder.hardwareNum = hw
                        AKApplication.holder.softwareNum = sw
                    }).toObservable().flatMap { _: Unit ->
                        AKApplication.holder.getBindVM().bleReadViewModel.postValue(BleReadViewModel(BleReadViewModel.READ_SUCCESS, System.currentTimeMillis()))
                        c.setupNotification(BluetoothConstants.UUID_0002)
                    }
                }
                .flatMap { it }
                .takeUntil(connectSubject)
                .doFinally(ActionInvoker {
                    connection = null
                    AKApplication.holder.setConnState(0)
                })
                .subscribe({ onNotification(it) }, { e ->
                    Log.e(TAG, "connect", e)
                    AKApplication.holder.getBindVM().akStatus.postValue(AKStatus(AKStatus.CONNECT_FAILURE, System.currentTimeMillis()))
                    AKApplication.holder.getBindVM().bleReadViewModel.postValue(BleReadViewModel(BleReadViewModel.READ_FAILURE, System.currentTimeMillis()))
                    if (again || connection != null) connect(device, true)
                })
    }

    private fun read(c: RxBleConnection, uuid: java.util.UUID): Single<String> =
            c.readCharacteristic(uuid).map(MappingFunction<ByteArray, String> { String(it).trim() })

    private fun onNotification(data: ByteArray) {
        protocolParser.parseNotification(data)
        logFile?.appendText(data.joinToString(" ") { String.format("%02X", it) } + "\n")
        // A program running on the oven (mode 192..210) that reports its id (register 89, asked
        // for by writing 89) is recovered by the main screen.
        val progId = protocolParser.getValue(89)
        if (progId > 0 && protocolParser.getValue(45) in 192..210 && AKApplication.holder.getConnState() < 1) {
            AKApplication.holder.setConnState(1)
            AKApplication.holder.getBindVM().recoveryViewMode.postValue(RecoveryViewMode(RecoveryViewMode.IS_RECOVERY, progId))
        }
        serviceCallback?.notifyBle()
    }

    /** Writes address / value pairs to the oven. */
    fun write(bytes: ByteArray) {
        connection?.writeCharacteristic(BluetoothConstants.UUID_0001, bytes.copyOf())?.subscribe({}, { e -> Log.e(TAG, "write", e) })
    }

    /**
     * Sends the logs of earlier cooking sessions (CookingLogCacheRealm) and drops those sent, then
     * logs this session's notifications to the file [name].
     */
    fun startCookingLog(activity: RxAppCompatActivity, name: String, isDebugUnConnect: Boolean) {
        logFile = null
        if (isDebugUnConnect) return
        val dir = File(AKApplication.holder.getRootPath() + "cooking_log/").apply { mkdirs() }
        // The requests live as long as the cooking screen.
        val fragment = LogFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "cooking_log").commitNow()
        val helper = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
        helper.queryAll(CookingLogCacheRealm::class.java).map { it as CookingLogCacheRealm }.forEach { cache ->
            val fileName = cache.fileName ?: return@forEach
            val file = File(dir, fileName)
            AKApplication.holder.controller.cookingLog(cache.oven_no, if (file.exists()) file.readText() else "", cache.recipe_id.toInt(),
                    cache.finished, fragment, object : ControllerCallbackListener<NetResponse<*>>() {
                override fun onSubscribe(d: Disposable) {}
                override fun onSuccess(data: NetResponse<*>) {
                    helper.deleteByField(CookingLogCacheRealm::class.java, "fileName", fileName)
                    file.delete()
                }
                override fun onFailure(strCode: String, msg: String) {}
            })
        }
        val file = File(dir, name)
        logFile = file
        // The log ends with the cooking screen.
        fragment.lifecycle().filter { it == FragmentEvent.DESTROY }.subscribe { if (logFile == file) logFile = null }
    }

    /** Holds the log requests of the cooking screen, which the API binds to a fragment. */
    class LogFragment : RxFragment()

    companion object {
        private const val TAG = "AkBleService"
        /** Makes the service's client; a stand-in client can be given here before the service starts. */
        var clientFactory: (Context) -> RxBleClient = { RxBleClient.create(it) }
    }
}
