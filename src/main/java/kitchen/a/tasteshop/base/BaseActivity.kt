/*
 * Every screen built on this class gets a context whose configuration carries the chosen locale
 * before any resource is read. It sets up the bar helper and registers itself with ActivityManager
 * on creation, then releases both on destruction.
 */
package kitchen.a.tasteshop.base

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.gyf.barlibrary.ImmersionBar
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import java.util.Locale
import kitchen.app.tasteshop.manager.ActivityManager
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings

/**
 * Base of every screen: resources in the language in use, immersive bars, tracking in ActivityManager, and the bound state of the BLE service.
 */
open class BaseActivity : RxAppCompatActivity() {

    @JvmField
    var immersionBar: ImmersionBar? = null
    private var bound = false

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        // Only the simplified-Chinese language code gives Locale.SIMPLIFIED_CHINESE; any other
        // stored value, including none, gives English.
        config.setLocale(if (LanguageSettings.getInstance().language == LanguageCodes.SIMPLIFIED_CHINESE) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immersionBar = ImmersionBar.with(this)
        ActivityManager.appManager?.addActivity(this)
    }

    fun getImmersionBar(): ImmersionBar? = immersionBar

    fun isBound(): Boolean = bound

    fun setBound(bound: Boolean) {
        this.bound = bound
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar?.destroy()
        // Entries are read with get(): cleared ones and those pointing at this screen are removed
        // in the same pass.
        ActivityManager.activityStack?.removeAll { it.get() == null || it.get() === this }
    }
}
