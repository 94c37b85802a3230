/*
 * Hosts a web page in a WebView and connects it to the app through a Drekkar event bus. The bus
 * name is a millisecond timestamp that is also sent to the page as the bridgeName query parameter.
 * Page messages write into the WebViewModel taken from the arguments, and the share board reads
 * those fields when a platform is picked, so a share carries whatever the last "showShare" message
 * set. A change of user in the shared BindVM reloads the page. onDestroy unregisters the bus and
 * tears down the WebView saved in pageWebView.
 */
package kitchen.recipe.tasteshop.akfragment

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import com.umeng.socialize.shareboard.SnsPlatform
import com.umeng.socialize.utils.ShareBoardlistener
import kitchen.a.model.WebViewBaseModel
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.a.ShareListener
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.drekkar.Callback
import kitchen.a.tasteshop.drekkar.Drekkar
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.drekkar.WhenReady
import kitchen.a.viewmodel.BindVM

/**
 * Shows a web page and handles the "showShare" and "showRecipeDetail"
 * messages sent by the page through its JS bridge.
 */
class DetailFragment : AKFragment() {

    var webSettings: WebSettings? = null
    var rxPermissions: RxPermissions? = null

    var mShareAction: ShareAction? = null
    var mShareListener: UMShareListener? = null
    var shareBoardConfig: ShareBoardConfig? = null
    var drekkarBus: EventBus? = null

    var TAG = DetailFragment::class.java.simpleName
    /**
     * Looks the view up on every access through requireView(), which throws IllegalStateException
     * when the fragment has no view, so it cannot be used from onDestroy.
     */
    private val webview: WebView get() = requireView().findViewById(R.id.webview)
    /** The page's web view, kept for onDestroy, which runs after the view is released. */
    private var pageWebView: WebView? = null
    private val view_progress: View get() = requireView().findViewById(R.id.view_progress)
    private val net_error_view: View get() = requireView().findViewById(R.id.net_error_view)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarWhiteBG()
        rxPermissions = RxPermissions(akActivity)
        pageWebView = webview
        webSettings = webview.settings
        initWebSettings(webSettings, webview, view_progress, net_error_view)
        // The cast throws if the argument is missing or has another type. This one object is
        // captured by both bridge callbacks and by the share board listener, which share its
        // fields.
        val webViewModel = arguments?.getSerializable("WebViewModel") as WebViewModel
        webview.isVerticalScrollBarEnabled = true
        // Remote debugging of web contents is turned on only on KitKat or later and only when the
        // app is built debuggable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val bridgeName = System.currentTimeMillis().toString()
        // Drekkar.get returns a bus that is stored at once. WhenReady later replaces it with the
        // bus it is given, and the handlers are registered only at that point.
        drekkarBus = Drekkar.get(this, bridgeName, webview, object : WhenReady {
            override fun run(bus: EventBus) {

                drekkarBus = bus
                drekkarInit(bus)
                drekkarBus?.register("showShare", object : Callback {
                    override fun run(name: String, args: Any) {
                        // The payload is turned into a string and parsed with Gson. If contents is
                        // absent, every copied field below becomes null.
                        val webViewBaseModel: WebViewBaseModel = Gson().fromJson(args.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                        if (webViewBaseModel.contents?.type == "article")
                            MobclickAgent.onEvent(akActivity, "v2_share_article")

                        webViewModel.description = webViewBaseModel.contents?.description
                        webViewModel.title = webViewBaseModel.contents?.title
                        webViewModel.shareUrl = webViewBaseModel.contents?.url


                        webViewModel.tinyPoster = webViewBaseModel.contents?.tinyPoster
                        // Opening the board is a UI action, so it is posted to the UI thread. If
                        // mShareAction is not yet assigned, the safe call does nothing.
                        akActivity.runOnUiThread {
                            mShareAction?.open(shareBoardConfig)
                        }


                    }
                })

                drekkarBus?.register("showRecipeDetail", object : Callback {
                    override fun run(name: String, args: Any) {
                        val recipeBaseModel: WebViewBaseModel = Gson().fromJson(args.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                        // The !! throws NullPointerException when contents or id is missing, and
                        // title and poster are then left unchanged.
                        webViewModel.id = recipeBaseModel.contents?.id!!
                        webViewModel.title = recipeBaseModel.contents?.title
                        webViewModel.poster = recipeBaseModel.contents?.poster
                    }
                })
            }
        })
        loadURL(webViewModel.url + if (webViewModel.url.contains("?")) "&bridgeName=" + bridgeName else "?bridgeName=" + bridgeName)

        shareBoardConfig = ShareBoardConfig()
        shareBoardConfig?.setIndicatorVisibility(false)
        mShareListener = ShareListener(akActivity)
        mShareAction = ShareAction(akActivity)
                .setDisplayList(
                        SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ)
                .setShareboardclickCallback(object : ShareBoardlistener {
                    override fun onclick(snsPlatform: SnsPlatform, share_media: SHARE_MEDIA) {
                        // The fields are read when the platform is clicked, not when the board is
                        // built, so they hold the values from the latest "showShare".
                        val web = UMWeb(webViewModel.shareUrl)
                        web.setTitle(webViewModel.title)//标题
                        web.setDescription(webViewModel.description)//描述
                        val image = UMImage(akActivity, webViewModel.tinyPoster)
                        web.setThumb(image)  //缩略图
                        ShareAction(akActivity).withMedia(web)
                                .setPlatform(share_media)
                                .setCallback(mShareListener)
                                .share()
                    }
                })

        // set up view model observe
        val bindVM = ViewModelProviders.of(akActivity).get(BindVM::class.java)
        // Publishes the activity-scoped BindVM through the application holder. Every change to the
        // user view model then reloads the page.
        AKApplication.holder.setBindVM(bindVM)
        AKApplication.holder.getBindVM().getUserViewModel().observe(this, Observer { userViewModel ->
            webview.reload()
        })
    }

    fun loadURL(url: String) {
        // JavaScript is enabled before every load because the bridge depends on it.
        webview.settings.javaScriptEnabled = true
        webview.loadUrl(url)
    }


    override fun onBackPressed(): Boolean {
        // Returning false leaves the back press unconsumed by this fragment.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the client here stops page events from reaching this fragment once its view is
        // gone.
        webview.webViewClient = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bus is unregistered before the WebView is destroyed.
        drekkarBus?.unregister()
        val gWebView = pageWebView
        if (gWebView != null) {
            gWebView.clearHistory()
            gWebView.clearCache(true)
            // Replacing the page with about:blank stops the old content before the view is
            // released.
            gWebView.loadUrl("about:blank")
            gWebView.freeMemory()
            // onPause pauses this WebView only; pauseTimers would pause the JavaScript timers of
            // every WebView in the process.
            gWebView.onPause()
            gWebView.webChromeClient = null
            gWebView.webViewClient = null
            // Destroy comes last because the WebView cannot be used after this call.
            gWebView.destroy()
        }
    }

}
