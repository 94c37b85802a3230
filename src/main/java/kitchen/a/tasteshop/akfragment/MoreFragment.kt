/*
 * Shows a web page in a WebView. The page's address comes from a WebViewModel passed in the
 * arguments. A bridge is opened under a name made from the current time, and that name is added to
 * the address as a query parameter. When a page finishes loading, data is written into it only if
 * it shares the model URL's origin, and the progress and error views are updated. The page reloads
 * on every change of the activity-scoped user view model. onDestroy unregisters the bridge and
 * tears down the web view kept in pageWebView.
 */
package kitchen.a.tasteshop.akfragment

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kitchen.a.model.WebViewModel
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.drekkar.Drekkar
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.drekkar.WhenReady
import kitchen.a.viewmodel.BindVM
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.tasteshop.utils.NetworkUtils

open class MoreFragment : AKFragment() {
    /**
     * These settings belong to the page's web view and are passed to initWebSettings.
     */
    var webSettings: WebSettings? = null
    /**
     * Drekkar.get returns this bus, and onDestroy unregisters it.
     */
    var drekkarBus: EventBus? = null
    /** The page's web view, kept for onDestroy, which runs after the view is released. */
    private var pageWebView: WebView? = null
    var TAG = MoreFragment::class.java.simpleName
    lateinit var webViewModel: WebViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha0()
        pageWebView = requireView().findViewById(R.id.webview)
        webSettings = requireView().findViewById<WebView>(R.id.webview).settings
        initWebSettings(
            webSettings,
            requireView().findViewById<WebView>(R.id.webview),
            requireView().findViewById(R.id.view_progress),
            requireView().findViewById(R.id.net_error_view)
        )
        // The arguments must hold a WebViewModel under the key "WebViewModel". Without it, the
        // cast throws.
        val webViewModel: WebViewModel = arguments?.getSerializable("WebViewModel") as WebViewModel
        requireView().findViewById<WebView>(R.id.webview).isVerticalScrollBarEnabled = true
        // Web content debugging is turned on only on API 19 or later and only in debuggable
        // builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Pages reached at another origin get no data written into them.
                if (isSameOrigin(url, webViewModel.url)) {
                    writeData(view)
                }
                requireView().findViewById<View>(R.id.view_progress).visibility = View.GONE
                // The error view shows when getNetworkState returns less than 1.
                requireView().findViewById<View>(R.id.net_error_view).visibility =
                    if (NetworkUtils.getNetworkState(akActivity) >= 1) View.GONE else View.VISIBLE
            }
        }
        // Each view creation gets a new name. The page address is "page?a=1&bridgeName=<name>" or
        // "page?bridgeName=<name>", depending on whether the URL already has a "?".
        val bridgeName: String = System.currentTimeMillis().toString()
        // The bridge is tied to this name and this web view, and drekkarInit receives the bus once
        // it is ready.
        drekkarBus = Drekkar.get(
            this, bridgeName, requireView().findViewById<WebView>(R.id.webview),
            object : WhenReady {
                override fun run(bus: EventBus) {
                    drekkarInit(bus)
                }
            })
        // The page receives the bridge name as a query parameter
        loadURL(webViewModel.url + (if (webViewModel.url.contains("?")) "&bridgeName=" else "?bridgeName=") + bridgeName)
        // BindVM is scoped to the hosting activity and stored in the application holder, so other
        // users of the holder see the same instance.
        AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity).get(BindVM::class.java))
        AKApplication.holder.getBindVM().getUserViewModel().observe(
            this,
            object : Observer<SmsModelRealm> {
                override fun onChanged(realm: SmsModelRealm?) {
                    requireView().findViewById<WebView>(R.id.webview).reload()
                }
            })
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    fun loadURL(url: String) {
        // JavaScript is turned on before every load made through this method.
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bridge is released before the web view is torn down.
        if (drekkarBus != null) {
            drekkarBus!!.unregister()
        }
        // The kept reference is used because the fragment's view is already gone when onDestroy
        // runs.
        val webView: WebView? = pageWebView
        if (webView != null) {
            webView.clearHistory()
            webView.clearCache(true)
            // The web view is cleared, blanked, paused and detached from its clients, and destroy
            // comes last so no call reaches a destroyed view.
            webView.loadUrl("about:blank")
            webView.freeMemory()
            webView.onPause()
            webView.webChromeClient = null
            webView.webViewClient = null
            webView.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the client stops onPageFinished, which calls requireView, from running for
        // this view.
        requireView().findViewById<WebView>(R.id.webview).webViewClient = null
    }
}
