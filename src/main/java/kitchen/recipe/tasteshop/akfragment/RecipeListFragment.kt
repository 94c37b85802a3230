package kitchen.recipe.tasteshop.akfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kitchen.a.api.Api
import kitchen.a.model.WebViewModel
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.drekkar.Drekkar
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.drekkar.WhenReady
import kitchen.a.viewmodel.BindVM

/**
 * The recipe list page: the Recipes tab (no arguments: [defaultUrl]) or the list a page asks for
 * with showMore / showRecipeList. The page gets its bridge name as the bridgeName query parameter
 * and is reloaded when the user changes.
 */
open class RecipeListFragment : AKFragment() {
    var drekkarBus: EventBus? = null
    lateinit var webViewModel: WebViewModel

    open fun defaultUrl(): String = Api.MOBILE + "recipes"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha0()
        val webView = view.findViewById<WebView>(R.id.webview)
        initWebSettings(webView.settings, webView, view.findViewById(R.id.view_progress), view.findViewById(R.id.net_error_view))
        webViewModel = arguments?.getSerializable("WebViewModel") as WebViewModel? ?: WebViewModel().also { it.url = defaultUrl() }
        val bridgeName = System.currentTimeMillis().toString()
        drekkarBus = Drekkar.get(this, bridgeName, webView, WhenReady { bus -> onBridgeReady(bus) })
        webView.loadUrl(webViewModel.url + (if (webViewModel.url.contains("?")) "&bridgeName=" else "?bridgeName=") + bridgeName)
        AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity).get(BindVM::class.java))
        AKApplication.holder.getBindVM().userViewModel.observe(this, Observer<SmsModelRealm> { webView.reload() })
    }

    /** Registers the page's messages on its bridge. */
    open fun onBridgeReady(bus: EventBus) {
        drekkarInit(bus)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onDestroyView() {
        drekkarBus?.unregister()
        view?.findViewById<WebView>(R.id.webview)?.apply {
            webViewClient = null
            destroy()
        }
        super.onDestroyView()
    }
}
