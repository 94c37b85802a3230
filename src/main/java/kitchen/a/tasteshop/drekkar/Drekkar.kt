package kitchen.a.tasteshop.drekkar

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

/**
 * Makes the JS bridge of a web view: the page reaches it under the bridge name (passed to the page
 * as its bridgeName query parameter); the handlers are registered when [WhenReady] runs, right after
 * the bus is returned. [owner] is the page or dialog the bridge belongs to.
 */
object Drekkar {
    const val DEFAULT_NAME = "drekkar"

    fun get(owner: Any, name: String, webView: WebView, whenReady: WhenReady): EventBus {
        val bus = EventBus(name, webView)
        webView.addJavascriptInterface(bus, name)
        Handler(Looper.getMainLooper()).post { whenReady.run(bus) }
        return bus
    }

    fun getDefault(owner: Any, webView: WebView, whenReady: WhenReady): EventBus =
            get(owner, DEFAULT_NAME, webView, whenReady)
}
