package kitchen.a.tasteshop.drekkar

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap

/**
 * One JS bridge: added to [webView] under [name], it hands each message the page posts
 * (`window[name].postMessage(messageName, jsonText)`) to the Callback registered for that name,
 * on the main thread.
 */
class EventBus(val name: String, private val webView: WebView) {
    private val callbacks = ConcurrentHashMap<String, Callback>()

    fun register(message: String, callback: Callback) {
        callbacks[message] = callback
    }

    @JavascriptInterface
    fun postMessage(message: String, data: String?) {
        val callback = callbacks[message] ?: return
        Handler(Looper.getMainLooper()).post { callback.run(message, data ?: "") }
    }

    fun unregister() {
        callbacks.clear()
        webView.removeJavascriptInterface(name)
    }
}
