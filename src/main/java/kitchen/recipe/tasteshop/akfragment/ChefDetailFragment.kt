/*
 * Shows a chef detail web page in a web view and lets the page start native sharing. onViewCreated
 * sets up the web view, opens a JS bridge named by a timestamp and registers a "showShare" handler
 * on it. That handler copies the share fields from the page's JSON into webViewModel and then
 * opens the share board. The fragment then loads the model's URL with the bridge name appended.
 * The board opens only from that handler, after the fields are written, and its click callback
 * reads them back to build the share. Any change to the observed user model reloads the page, and
 * onDestroy unregisters the bridge and tears down the kept web view.
 */
package kitchen.recipe.tasteshop.akfragment

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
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
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.a.ShareListener
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.drekkar.Callback
import kitchen.a.tasteshop.drekkar.Drekkar
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.drekkar.WhenReady
import kitchen.tasteshop.utils.NestedScrollWebView
import kitchen.a.viewmodel.BindVM

class ChefDetailFragment : AKFragment() {
  lateinit var webViewModel: WebViewModel
  var webSettings: WebSettings? = null
  var mShareAction: ShareAction? = null
  var mShareListener: UMShareListener? = null
  var shareBoardConfig: ShareBoardConfig? = null
  var drekkarBus: EventBus? = null
  /** The page's web view, kept for onDestroy, which runs after the view is released. */
  private var pageWebView: NestedScrollWebView? = null
  val TAG = ChefDetailFragment::class.java.simpleName

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_detail_chef, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initImmersionBarWhiteBG()
    pageWebView = requireView().findViewById(R.id.webview)
    webSettings = requireView().findViewById<NestedScrollWebView>(R.id.webview).getSettings()
    initWebSettings(
            webSettings,
            requireView().findViewById<NestedScrollWebView>(R.id.webview),
            requireView().findViewById<View>(R.id.view_progress),
            requireView().findViewById<View>(R.id.net_error_view)
    )
    // The fragment needs a WebViewModel argument, because the non-null cast throws when it is
    // missing or of another type.
    webViewModel =
            arguments?.getSerializable("WebViewModel") as WebViewModel

    requireView().findViewById<NestedScrollWebView>(R.id.webview).setVerticalScrollBarEnabled(true)
    // Remote debugging of web contents is switched on only for debuggable builds on API 19 and
    // above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (view.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true)
    }
    // The timestamp names the JS bridge; the page gets it through the bridgeName query parameter.
    val bridgeName = System.currentTimeMillis().toString()
    // Handlers are registered on drekkarBus, the value returned by this call, and not on the bus
    // passed to run.
    drekkarBus =
            Drekkar.get(
                    this,
                    bridgeName,
                    requireView().findViewById<NestedScrollWebView>(R.id.webview),
                    object : WhenReady {
                      override fun run(bus: EventBus) {
                        drekkarInit(bus)

                        // The page sends the share contents as JSON and asks for the share board.
                        drekkarBus?.register(
                                "showShare",
                                object : Callback {
                                  override fun run(name: String?, args: Any?) {
                                    // args comes in as JSON text, which Gson parses with the type
                                    // token, so contents and each copied field may be null.
                                    val webViewBaseModel: WebViewBaseModel =
                                            Gson().fromJson(
                                                    args.toString(),
                                                    WebViewBaseModelTypeToken().type
                                            )
                                    val contents = webViewBaseModel.contents
                                    // Only shares of type "chef" are counted, as the v2_share_chef
                                    // analytics event.
                                    if (contents?.type == "chef") {
                                      MobclickAgent.onEvent(akActivity, "v2_share_chef")
                                    }
                                    webViewModel.description = contents?.description
                                    webViewModel.title = contents?.title
                                    webViewModel.shareUrl = contents?.url
                                    webViewModel.tinyPoster = contents?.tinyPoster
                                    // Opening the share board is UI work, so it is posted through
                                    // runOnUiThread.
                                    akActivity.runOnUiThread {
                                      mShareAction?.open(shareBoardConfig)
                                    }
                                  }
                                }
                        )
                      }
                    }
            )
    // The check looks for "?" anywhere in the URL. For example, page?id=3 gets
    // &bridgeName=<millis> appended, and a URL with no "?" gets ?bridgeName=<millis>.
    loadURL(
            webViewModel.url +
                    if (webViewModel.url.contains("?")) {
                      "&bridgeName=$bridgeName"
                    } else {
                      "?bridgeName=$bridgeName"
                    }
    )

    shareBoardConfig = ShareBoardConfig()
    shareBoardConfig?.setIndicatorVisibility(false)

    mShareListener = ShareListener(akActivity)
    // The board lists four targets. Tapping one builds a new ShareAction for that platform alone,
    // with the listener set just above.
    mShareAction =
            ShareAction(akActivity)
                    .setDisplayList(
                            SHARE_MEDIA.WEIXIN,
                            SHARE_MEDIA.WEIXIN_CIRCLE,
                            SHARE_MEDIA.SINA,
                            SHARE_MEDIA.QQ
                    )
                    .setShareboardclickCallback(
                            object : ShareBoardlistener {
                              override fun onclick(snsPlatform: SnsPlatform, share_media: SHARE_MEDIA) {
                                // The fields are read at tap time, so they hold the values from
                                // the most recent showShare call.
                                val web = UMWeb(webViewModel.shareUrl)
                                web.setTitle(webViewModel.title)
                                web.setDescription(webViewModel.description)
                                web.setThumb(UMImage(akActivity, webViewModel.tinyPoster))
                                ShareAction(akActivity)
                                        .withMedia(web)
                                        .setPlatform(share_media)
                                        .setCallback(mShareListener)
                                        .share()
                              }
                            }
                    )
    // The BindVM is scoped to the activity and stored on the application holder. Each emission
    // observed for this fragment's lifecycle reloads the page.
    AKApplication.holder.setBindVM(ViewModelProviders.of(akActivity).get(BindVM::class.java))
    AKApplication.holder.getBindVM().userViewModel.observe(
            this,
            Observer<SmsModelRealm> {
              requireView().findViewById<NestedScrollWebView>(R.id.webview).reload()
            }
    )
  }

  /**
   * JavaScript is enabled before every load, because the page reaches the bridge through scripts.
   */
  fun loadURL(url: String) {
    val webView: WebView = requireView().findViewById(R.id.webview)
    webView.apply {
      settings.javaScriptEnabled = true
    }
    requireView().findViewById<NestedScrollWebView>(R.id.webview).loadUrl(url)
  }

  override fun onBackPressed(): Boolean {
    return false
  }

  /**
   * Only the client is detached here. The web view itself is destroyed later in onDestroy through
   * pageWebView.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    requireView().findViewById<NestedScrollWebView>(R.id.webview).setWebViewClient(null)
  }

  override fun onDestroy() {
    super.onDestroy()

    // The bridge is unregistered before its web view is destroyed.
    drekkarBus?.unregister()
    // pageWebView outlives the view. Here it is cleared, blanked, paused and cut off from both
    // clients, and destroy comes last, after every other call on it.
    if (pageWebView != null) {
      pageWebView?.clearHistory()
      pageWebView?.clearCache(true)
      pageWebView?.loadUrl("about:blank")
      pageWebView?.freeMemory()
      pageWebView?.onPause()
      pageWebView?.setWebChromeClient(null)
      pageWebView?.setWebViewClient(null)
      pageWebView?.destroy()
    }
  }
}
