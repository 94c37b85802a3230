package kitchen.a.tasteshop.base

import android.os.Bundle
import com.gyf.barlibrary.ImmersionBar
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kitchen.app.tasteshop.manager.ActivityManager

/**
 * Base of every screen: immersive bars, tracking in ActivityManager, and the bound state of the BLE service.
 */
open class BaseActivity : RxAppCompatActivity() {

    @JvmField
    var immersionBar: ImmersionBar? = null
    private var bound = false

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
        ActivityManager.activityStack?.removeAll { it.get() == null || it.get() === this }
    }
}
