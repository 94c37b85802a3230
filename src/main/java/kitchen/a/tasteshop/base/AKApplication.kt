package kitchen.a.tasteshop.base

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.danikula.videocache.HttpProxyCacheServer
import com.lzy.okgo.OkGo
import com.liulishuo.filedownloader.FileDownloader
import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import kitchen.a.core.api.ApiController
import kitchen.a.core.api.ApiControllerImpl
import kitchen.a.realm.SmsModelRealm
import kitchen.a.viewmodel.BindVM
import kitchen.tasteshop.service.AkBleService
import kitchen.tasteshop.utils.AKConfig
import java.io.File

/**
 * The application; its companion `holder` is the one holder of shared state, so
 * `AKApplication.holder.x` and `AKApplication.x` reach the same value.
 */
class AKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        Realm.init(this)
        OkGo.getInstance().init(this)
        FileDownloader.setup(this)
        // RxAndroidBle hands a disconnection to every subscriber; one already gone gets it here, undeliverable.
        // Any other error goes to the thread's uncaught handler, as without this handler.
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException && e.cause is BleException) Log.v("AKApplication", "undeliverable", e)
            else Thread.currentThread().run { uncaughtExceptionHandler.uncaughtException(this, e) }
        }
        controller = ApiControllerImpl()
        // The app folder: the external files dir when there is one, else the internal files dir.
        rootPath = (getExternalFilesDir(null) ?: filesDir).absolutePath + "/"
        val info = packageManager.getPackageInfo(packageName, 0)
        versionName = info.versionName ?: ""
        @Suppress("DEPRECATION")
        versionCode = info.versionCode
    }

    companion object holder {
        private lateinit var app: AKApplication
        private var rootPath = ""
        private var versionName = ""
        private var versionCode = 0
        private var mService: AkBleService? = null
        private lateinit var mBindVM: BindVM
        private var proxy: HttpProxyCacheServer? = null
        private var connState = 0
        private var updateCount = 0
        private var ovenStopped = false

        lateinit var controller: ApiController
        var softwareNum = ""
        var hardwareNum = ""
        var serialNum = ""
        var progId = 0

        fun getContext(): Context = app

        fun getRealm(): Realm = Realm.getDefaultInstance()

        fun getService(): AkBleService? = mService
        fun setService(service: AkBleService?) { mService = service }

        fun getBindVM(): BindVM = mBindVM
        fun setBindVM(bindVM: BindVM) { mBindVM = bindVM }

        /** Set to 1 by the service while it recovers a program already running on the oven, 0 when the connection ends. */
        fun getConnState(): Int = connState
        fun setConnState(state: Int) { connState = state }

        /** Each raised firmware-update flag counts once; a lowered flag clears the count. */
        fun setNeedUpdate(need: Boolean) {
            updateCount = if (need) updateCount + 1 else 0
        }
        fun getUpdateCount(): Int = updateCount

        fun setOvenStopped(stopped: Boolean) { ovenStopped = stopped }

        /** The signed-in user, or null when nobody is signed in. */
        fun getSmsModelRealm(): SmsModelRealm? = getRealm().where(SmsModelRealm::class.java).findFirst()
        fun isLogin(): Boolean = getSmsModelRealm() != null

        fun getVersionName(): String = versionName
        fun getBuildNumber(): Int = versionCode

        fun getRootPath(): String = rootPath
        fun getWebCachePath(): String = rootPath + "webcache"

        fun getAppPreferences(): SharedPreferences = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        fun isFlagSet(key: String): Boolean = getAppPreferences().getBoolean(key, false)
        fun setFlag(key: String) { getAppPreferences().edit().putBoolean(key, true).apply() }
        fun isVoiceEnabled(): Boolean = !isFlagSet(AKConfig.IS_SYSTEM_MUTE) && !isFlagSet(AKConfig.IS_COOKING_MUTE)

        /** Media is served from the downloaded files under the app folder's video-cache/. */
        fun getProxy(context: Context): HttpProxyCacheServer =
                proxy ?: HttpProxyCacheServer.Builder(context).cacheDirectory(File(rootPath + "video-cache")).build().also { proxy = it }

        /** Suffix appended to image URLs (a setting, empty unless set). */
        fun imageSuffix(): String = getAppPreferences().getString(AKConfig.IMAGE_SUFFIX, "") ?: ""
    }
}
