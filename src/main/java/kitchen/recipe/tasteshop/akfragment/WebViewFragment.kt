/*
 * Shows a web page in a fragment whose root is the inflated layout wrapped by a TopBarContain with
 * a back button. The URL and optional title come from a serialized WebViewModel argument.
 * onViewCreated sets up the WebView client, loads the URL and subscribes to user data from an
 * activity-scoped BindVM so the page reloads when that data changes. After each load, same-origin
 * pages get writeData, the title is set and the progress and error views are updated.
 * onDestroyView and onDestroy detach the clients and destroy the WebView.
 */
package kitchen.recipe.tasteshop.akfragment

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kitchen.libutils.view.TopBarContain
import kitchen.a.model.WebViewModel
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.tasteshop.utils.NetworkUtils
import kitchen.a.viewmodel.BindVM

class WebViewFragment : AKFragment() {

    lateinit var webViewModel: WebViewModel


    var webSettings: WebSettings? = null

    /**
     * Root view returned from onCreateView; onPageFinished sets the title on it, and onDestroy
     * finds the WebView through it.
     */
    var topBarContain: TopBarContain? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var contentView = inflater.inflate(R.layout.fragment_more, container, false)


        // The akActivity!! calls throw if the fragment has no activity, so this must run while the
        // fragment is attached; the back icon calls backStack.
        topBarContain = TopBarContain(akActivity)
            .setActivity(akActivity!!)
            .setLeftIcon(
                R.mipmap.icon_titlebar_back,
                object : View.OnClickListener {

                    override fun onClick(v: View?) {

                        backStack()


                    }
                }).setImmersive(true).wrap(contentView)
        return topBarContain
    }

    var TAG = WebViewFragment::class.java.simpleName


    override fun onBackPressed(): Boolean {

        return false

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()
        // The cast is non-null, so a missing or differently typed "WebViewModel" argument throws
        // here.
        var model = arguments?.getSerializable("WebViewModel") as WebViewModel
        webSettings = requireView().findViewById<WebView>(R.id.webview).settings


        initWebSettings(
            webSettings,
            requireView().findViewById<WebView>(R.id.webview),
            requireView().findViewById<View>(R.id.view_progress),
            requireView().findViewById<View>(R.id.net_error_view)
        )
        //加载完成之后才进行修改apptoken

        //设置Web视图

        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {

                // writeData runs only when isSameOrigin accepts the finished URL against
                // model.url.
                if (isSameOrigin(url, model.url)) {
                    writeData(requireView().findViewById(R.id.webview))
                }


                if (topBarContain != null) {
                    // A non-empty model title wins; if the model title is null or empty, the
                    // page's own document title is shown.
                    topBarContain!!.setTitle(if (!TextUtils.isEmpty(model?.title)) model?.title!! else view.title)
                }

                requireView().findViewById<View>(R.id.view_progress).visibility = View.GONE
                // The error view is re-evaluated after every page load and shown when
                // getNetworkState returns less than 1.
                requireView().findViewById<View>(R.id.net_error_view).visibility =
                    if (NetworkUtils.getNetworkState(akActivity!!) < 1) View.VISIBLE else View.GONE

            }
        }

        requireView().findViewById<WebView>(R.id.webview).setVerticalScrollBarEnabled(true)
        // The flags test masks FLAG_DEBUGGABLE. The debugging switch is static, so it applies to
        // every WebView in the process.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        loadURL(model!!.url)
        // BindVM comes from the activity scope and is stored in the holder before getBindVM reads
        // it. Observing with viewLifecycleOwner stops callbacks once this view is destroyed.
        AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity!!).get(BindVM::class.java))
        // Reload the page whenever the user data changes
        AKApplication.holder.getBindVM().userViewModel.observe(viewLifecycleOwner,
            Observer<SmsModelRealm> { requireView().findViewById<WebView>(R.id.webview).reload() })
    }


    fun loadURL(url: String) {
        // JavaScript is enabled before loadUrl, so scripts already run on the first page.
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true


        requireView().findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy runs after the view is released, so the WebView is looked up through the
        // wrapper this fragment keeps.
        val webView = topBarContain?.findViewById<WebView>(R.id.webview)
        if (webView != null) {
            // The content is replaced, history is cleared and both clients are detached before
            // destroy, so no callback from the old page runs afterward.
            webView.loadDataWithBaseURL(
                null, "",
                "text/html", "utf-8", null
            )
            webView.clearHistory()
            webView.webChromeClient = null
            webView.webViewClient = null
            webView.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the client while the view still exists keeps onPageFinished, which calls
        // requireView, from running after the view is gone.
        requireView().findViewById<WebView>(R.id.webview).webViewClient = null
    }
}
