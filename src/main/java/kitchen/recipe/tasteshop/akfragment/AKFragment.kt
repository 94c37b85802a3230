/*
 * Serves as the abstract base for the app's fragments. It binds each fragment to a host
 * BaseActivity that must also implement BackHandledInterface, and reports the fragment as selected
 * whenever it becomes visible. Navigation goes through the single container R.id.contain:
 * addFragment hides the current page and pushes the new one onto the back stack, and backStack
 * pops it or finishes the activity. drekkarInit maps named messages from a drekkar EventBus to
 * page pushes, browser intents, toasts, analytics events and a modal dialog. initWebSettings
 * configures a WebView and writes the access token into same-origin pages, using the model the
 * companion object stores under "WebViewModel".
 */
package kitchen.recipe.tasteshop.akfragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gyf.barlibrary.ImmersionBar
import com.trello.rxlifecycle3.components.support.RxFragment
import com.umeng.analytics.MobclickAgent
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import kitchen.libutils.toast.ToastHelper
import kitchen.a.model.RegionModel
import kitchen.a.model.WebViewBaseModel
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BackHandledInterface
import kitchen.a.tasteshop.base.BaseActivity
import kitchen.a.tasteshop.base.RuntimeTypeMarker
import kitchen.a.tasteshop.drekkar.Callback
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.store.tasteshop.dialog.SkipTipDialog
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.MenuPopWin
import kitchen.tasteshop.utils.NetworkUtils

/**
 * Fragment基类
 */
abstract class AKFragment : RxFragment() {
    /**
     * Created in onViewCreated by akImmersionBar and released in onDestroyView; onHiddenChanged
     * and the initImmersionBar methods use !! on it, so they need the view to exist.
     */
    protected var mImmersionBar: ImmersionBar? = null
    /**
     * Cast from the host activity in onCreate; it receives setSelectedFragment calls so the host
     * knows which fragment is shown.
     */
    protected var mBackHandledInterface: BackHandledInterface? = null
    var activityContext: Context? = null
    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var akActivity: BaseActivity
    val mainActivity : MainActivity
        get() {
            // The cast runs on every access and throws if the fragment is detached or hosted by
            // another activity type.
            return activity as MainActivity
        }
    /**
     * Each showPopFormBottom call replaces it, and the click listener dismisses whichever window
     * was created last.
     */
    lateinit var privacyPopWin: MenuPopWin
    /**
     * Built once in onCreate and reused by the showModal handler; each use replaces its
     * left-button listener.
     */
    var akDialogSkipTip: SkipTipDialog.Builder? = null
    /**
     * 初始化沉浸式状态栏
     */
    protected fun akImmersionBar() {
        // Passing both the activity and this fragment sets the bar up for this fragment inside its
        // host.
        mImmersionBar = ImmersionBar.with(akActivity, this)
        mImmersionBar!!.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activityContext and akActivity refer to the same activity, and the BaseActivity cast
        // throws ClassCastException for any other host.
        activityContext = getActivity()
        akActivity = getActivity() as BaseActivity
        // Checked here so a wrong host fails when the fragment is created rather than at the first
        // selection call.
        if (activity !is BackHandledInterface) {
            throw ClassCastException("Activity must implement BackHandledInterface")
        } else {
            this.mBackHandledInterface = activity as BackHandledInterface?
        }
        // Needs akActivity, so this line must stay after the cast above.
        akDialogSkipTip = SkipTipDialog.Builder(akActivity)
    }

    override fun onStart() {
        super.onStart()
        // Only the page on screen is the selected one; a hidden page is selected when it is shown again.
        if (isHidden) return
        mBackHandledInterface?.setSelectedFragment(this);
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the page pushed over this one is popped, the back stack reverses its hide and this
        // runs with hidden false; the bar settings are reapplied and this fragment is selected
        // again, as onStart does.
        if (!hidden) {
            mImmersionBar!!.init()
            mBackHandledInterface?.setSelectedFragment(this)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The default view is a plain view with the app background, and subclasses can override
        // this method to inflate a real layout.
        val view = View(activityContext)
        view.isClickable = true
        view.setBackgroundResource(R.color.color_app_fragment_bg)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        akImmersionBar()
        // Repeated here so a subclass layout also gets it: an added page sits over the hidden one
        // in the same container, and a clickable root keeps taps from reaching the views below.
        view.isClickable = true
        view.setBackgroundResource(R.color.color_app_fragment_bg)
        // Only subclasses annotated with RuntimeTypeMarker subscribe to the greenrobot EventBus,
        // and the same check in onDestroyView unregisters them, so the subscription lasts as long
        // as the view.
        if (javaClass.isAnnotationPresent(RuntimeTypeMarker::class.java)) {
            register(this)
        }
    }

    /**
     * Subclasses return whether they consumed the back press.
     */
    abstract fun onBackPressed(): Boolean;

    fun register(subscriber: Any) {
        val eventBus = org.greenrobot.eventbus.EventBus.getDefault()
        // The check makes a repeated call harmless, because greenrobot EventBus throws when an
        // already registered subscriber registers again.
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        val eventBus = org.greenrobot.eventbus.EventBus.getDefault()
        // The check makes the call do nothing for a subscriber that never registered.
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber)
        }
    }

    /**
     * Looks up the argument stored under the class's fully qualified name; it returns null when
     * there are no arguments or no such key. createIntent stores its model under "WebViewModel"
     * instead.
     */
    fun <T : Serializable> getSerializableExtra(c: Class<T>): Serializable? {
        return if (arguments == null) null else arguments?.getSerializable(c.name)
    }

    fun addFragment(fragment: Fragment) {
        // The current page is hidden rather than replaced, so its view and state survive; popping
        // the back-stack entry removes the new page and shows this one again. The tag is the new
        // fragment's class name.
        fragmentManager
                ?.beginTransaction()
                ?.add(R.id.contain, fragment, fragment.javaClass.name)
                ?.addToBackStack(null)?.hide(this)?.show(fragment)?.commit()
    }
    fun replaceFragment(fragment: Fragment) {
        // No back-stack entry is added, so Back cannot return to the replaced fragment.
        fragmentManager?.beginTransaction()?.replace(R.id.contain, fragment, fragment.javaClass.name)?.commit()
    }

    fun addFragment(ft: FragmentTransaction, fragment: Fragment) {
        // Only adds the fragment to the caller's transaction; the caller must hide the other pages
        // and commit.
        ft.add(R.id.contain, fragment,fragment::class.java.name).addToBackStack(null)
    }

    /**
     * Pops the back stack of the host activity, or finishes it when nothing could be popped.
     */
    fun backStack() {
        val hostContext = this.activityContext
        if (hostContext is FragmentActivity) {
            // popBackStackImmediate returns false when nothing can be popped, for example on the
            // first page, and then the activity closes instead.
            if (!hostContext.supportFragmentManager.popBackStackImmediate()) {
                hostContext.finish()
            }
        } else if (hostContext is Activity) {
            hostContext.finish()
        }

    }
    /**
     * Shows the privacy popup at v's screen position. Agreeing stores the consent flag and opens
     * url through an ACTION_VIEW intent.
     */
    fun showPopFormBottom(v: View,url:String) {
        val itemsOnClick = View.OnClickListener { v ->
            when (v.id) {
                R.id.bt_agree -> {
                    // commit writes the flag synchronously, so it is stored before the intent
                    // starts; the showExternal handler reads this flag to skip the popup next
                    // time.
                    AKApplication.getAppPreferences().edit().putString(AKConfig.AGREE, AKConfig.AGREE).commit()
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }
            // Runs for every click, not only for bt_agree.
            privacyPopWin.dismiss()
        }
        //create
        privacyPopWin = MenuPopWin(akActivity,itemsOnClick)
        var location = IntArray(2)
        v.getLocationOnScreen(location)
        // The top edge is v's screen y minus the popup height: with v at y=1500 and a height of
        // 400, the popup's top is at y=1100, so the popup sits above v.
        privacyPopWin.showAtLocation(v,Gravity.START,location[0],location[1]-privacyPopWin.height)
    }
    /**
     * Each register call maps a message name to a callback. Every payload is value.toString()
     * parsed by Gson into WebViewBaseModel, whose contents carry type, url and from.
     */
    fun drekkarInit(drekkarBus: EventBus){
        drekkarBus.register("showRecipe",
            Callback { key, value ->

                var dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                // contents is the Serializable handed to createFragment, so the detail page reads
                // it back under "WebViewModel"; !! throws when the payload has no contents.
                addFragment(createFragment(RecipeDetailFragment::class.java, dataModel.contents!!)!!)
                val map = HashMap<String, String>()
                // The from field becomes the event's "type" attribute, so analytics can split
                // these events by source.
                map["type"] = dataModel.contents!!.from
                MobclickAgent.onEvent(context, "v2_into_recipe_detail", map)
            })
        drekkarBus.register("goBack",
            Callback { key, value ->
                akActivity.runOnUiThread {
                    // backStack uses the fragment manager, so it is posted to the UI thread.
                    backStack()
                }
            })
        drekkarBus.register("showExternal",Callback { key, value ->
            val dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
            // Any other type, or a null contents, does nothing.
            when (dataModel.contents?.type) {
                "privacy" -> {
                    val agreeStr = AKApplication.getAppPreferences().getString(AKConfig.AGREE, "")
                    // The popup keeps appearing until the stored value equals AKConfig.AGREE;
                    // after that the link opens directly.
                    if (agreeStr.isNullOrEmpty() || agreeStr!= AKConfig.AGREE ){
                        akActivity.runOnUiThread {
                            // The popup is anchored to this fragment's root view.
                            showPopFormBottom(view!!,dataModel.contents?.url?:"")
                        }
                    } else{
                        val uri = Uri.parse(dataModel.contents?.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                }
                "normal" -> {
                    val uri = Uri.parse(dataModel.contents?.url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }
        })
        drekkarBus.register("loginPage",
            Callback { key, value ->
                addFragment(createFragment(LoginFragment::class.java,null)!!)
            })
        drekkarBus.register("addIngredient",
            Callback { key, value ->
                MobclickAgent.onEvent(akActivity, "add_shoppinglist_btn")
                akActivity.runOnUiThread {
                    ToastHelper.showToast(akActivity,akActivity.getString(R.string.fragment_recipe_detail_add_suc))
                }

            })
        drekkarBus.register("showKitchenware",
            Callback { key, value ->
                val dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                // An empty or missing url skips the intent, but the analytics event below still
                // fires.
                if (!TextUtils.isEmpty(dataModel.contents?.url)) {
                    val uri = Uri.parse(dataModel.contents?.url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    akActivity.startActivity(intent)
                }
                MobclickAgent.onEvent(context, "v2_into_kitchenware")
            })
        drekkarBus.register("showMore",
            Callback { key, value ->
                val dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                // showMore and showRecipeList both open RecipeListFragment with the same contents.
                addFragment(createFragment(RecipeListFragment::class.java,dataModel.contents!!)!!)
            })
        drekkarBus.register("showRecipeList",
            Callback { key, value ->
                val dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                addFragment(createFragment(RecipeListFragment::class.java,dataModel.contents!!)!!)
            })
        drekkarBus.register("showArticle",
            Callback { key, value ->

                var dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                addFragment(createFragment(DetailFragment::class.java, dataModel.contents!!)!!)
                val map = HashMap<String, String>()
                map["type"] = dataModel.contents!!.from
                MobclickAgent.onEvent(context, "v2_into_article_detail", map)
            })
        drekkarBus.register("showChef",
            Callback { key, value ->
                var dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                addFragment(createFragment(ChefDetailFragment::class.java, dataModel.contents!!)!!)
                val map = HashMap<String, String>()
                map["type"] = dataModel.contents!!.from
                MobclickAgent.onEvent(context, "v2_into_chef_detail", map)
            })
        drekkarBus.register("clickFavourite",
            Callback { key, value ->
                val dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                // Any other type records nothing.
                when (dataModel.contents?.type) {
                    "recipe" -> MobclickAgent.onEvent(akActivity, "v2_favorite_recipe")
                    "article" -> MobclickAgent.onEvent(akActivity, "v2_favorite_article")
                    "chef" -> MobclickAgent.onEvent(akActivity, "v2_favorite_chef")
                }
            })
        drekkarBus.register("showModal",
            Callback { key, value ->
                MobclickAgent.onEvent(akActivity, "v2_tag_intelli")
                var dataModel: WebViewBaseModel = Gson().fromJson(value.toString(), object : TypeToken<WebViewBaseModel>() {}.type)
                akActivity.runOnUiThread {
                    // The left button blanks the dialog's WebView, clears its history and clients
                    // and destroys it, then dismisses the dialog.
                    akDialogSkipTip!!.setDialogLeftLayout(DialogInterface.OnClickListener { dialog, which ->
                        val webView = akDialogSkipTip?.webview
                        if (webView != null ) {
                            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
                            webView.clearHistory()
                            webView.webChromeClient = null
                            webView.webViewClient = null
                            webView.destroy()
                        }
                        dialog.dismiss()
                    }).setDialogData(dataModel.contents?.url!!, fragmentManager, this@AKFragment).create()
                        .show()
                }
            })
    }
    override fun onResume() {
        super.onResume()
        // onPageStart and onPageEnd are both keyed by getPageName, so each subclass counts as its
        // own page.
        MobclickAgent.onPageStart(getPageName())
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(this.getPageName())
    }
    fun getPageName(): String {
        // Uses the runtime subclass name, e.g.
        // "kitchen.recipe.tasteshop.akfragment.RecipeDetailFragment".
        return javaClass.name
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the init in onViewCreated.
        mImmersionBar?.destroy()
        if (javaClass.isAnnotationPresent(RuntimeTypeMarker::class.java)) {
            unregister(this)
        }
    }

    /**
     * Each setting is applied only when webSettings is non-null; the WebViewClient and the retry
     * listener are installed regardless.
     */
    fun initWebSettings(webSettings: WebSettings?, webView: WebView, viewProgress: View, netError: View) {

        if (webSettings != null) {
            webSettings.domStorageEnabled = true
        }
        if (webSettings != null) {
            // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache.
            webSettings.setAppCacheMaxSize(1024 * 1024 * 8.toLong())
        }
        if (webSettings != null) {
            webSettings.setAppCacheEnabled(true)
        }
        if (webSettings != null) {
            webSettings.allowContentAccess = true
        }
        if (webSettings != null) {

            // A network state below 1, the same test that shows netError, makes the WebView serve
            // cached pages even when stale; otherwise the normal cache rules apply.
            webSettings.cacheMode = if (NetworkUtils.getNetworkState(akActivity) < 1) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
        }
        if (webSettings != null) {
            webSettings.databaseEnabled = true
        }
        if (webSettings != null) {
            // The database and the app cache share the application's web cache directory.
            webSettings.setDatabasePath(AKApplication.getWebCachePath())
        }
        if (webSettings != null) {
            webSettings.setAppCachePath(AKApplication.getWebCachePath())
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The token goes only to pages of the same origin as the fragment's page, as in WebViewFragment.
                if (isSameOrigin(url, (arguments?.getSerializable("WebViewModel") as? WebViewModel)?.url)) {
                    writeData(webView)
                }
                viewProgress.visibility = View.GONE
                // The error view is re-evaluated after every finished load.
                netError.visibility = if (NetworkUtils.getNetworkState(akActivity) < 1) View.VISIBLE else View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                viewProgress.visibility = View.VISIBLE
            }
        }
        // Tapping the error view reloads the current page.
        netError.setOnClickListener { webView.reload() }



        if (webSettings != null) {
            webSettings.loadWithOverviewMode = true
        }
        if (webSettings != null) {
            webSettings.javaScriptEnabled = true
        }
        if (webSettings != null) {
            webSettings.blockNetworkImage = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webSettings != null) {
            // On API 21 and above, an https page may not load http subresources.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }

    protected fun isSameOrigin(url: String?, base: String?): Boolean {
        if (url == null || base == null) return false
        val target = Uri.parse(url)
        val origin = Uri.parse(base)
        val scheme = target.scheme ?: return false
        val host = target.host ?: return false
        return scheme.equals(origin.scheme, ignoreCase = true) &&
            host.equals(origin.host, ignoreCase = true) &&
            target.port == origin.port
    }

    /**
     * Stores the current access token in the page's localStorage (empty when nobody is signed in).
     */
    fun writeData(webView: WebView) {
        val smsModelRealm = AKApplication.getSmsModelRealm()
        val token = smsModelRealm?.access_token
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The token goes between single quotes, so a missing session writes ''.
            // evaluateJavascript needs API 19, and older versions use a javascript: URL instead.
            webView.evaluateJavascript("window.localStorage.setItem('token','${token ?: ""}');", null)
        } else {
            webView.loadUrl("javascript:localStorage.setItem('token','${token ?: ""}');")
        }

    }

    companion object {
        /**
         * Instantiates [c] with [bundle] as its arguments; returns null when instantiation fails.
         */
        fun createFragment(c: Class<out Fragment>, bundle: Bundle?): Fragment? {
            try {
                // newInstance needs a public no-argument constructor; any exception is swallowed
                // and null is returned, and the drekkarInit callers apply !! to that result.
                val f = c.newInstance()
                f.arguments = bundle
                return f
            } catch (e: Exception) {

            }

            return null
        }

        fun createFragment(c: Class<out Fragment>, ss: Serializable): Fragment? {
            // The Intent is used only to build a Bundle that holds ss under "WebViewModel".
            val intent = createIntent(ss)
            return createFragment(c, intent.extras)
        }

        fun createFragmentDataList(c: Class<out Fragment>, ss: ArrayList<RegionModel>): Fragment? {
            val intent = createIntentDataList(ss)
            return createFragment(c, intent.extras)
        }

        fun createIntentDataList(ss: ArrayList<RegionModel>): Intent {
            val intent = Intent()
            // The list is stored under AKConfig.DATA_LIST rather than "WebViewModel".
            intent.putExtra(AKConfig.DATA_LIST, ss)
            return intent
        }

        fun createIntent(ss: Serializable): Intent {
            val intent = Intent()
            intent.putExtra("WebViewModel", ss)
            return intent
        }

        fun createBundle(vararg ss: Serializable): Bundle? {
            val intent = createIntent(ss as Serializable)
            return intent.extras
        }
    }


    fun initImmersionBarAlpha() {
        // fitsSystemWindows(true) keeps content below the status bar, while initImmersionBarAlpha0
        // uses the same colours but lets content draw beneath it. Each of these methods
        // reconfigures the same instance, so the latest call wins.
        mImmersionBar!!.fitsSystemWindows(true).statusBarDarkFont(true).statusBarColor(R.color.color_status_bar_bg).navigationBarColor(R.color.color_navigation_bar_bg).init()
    }
    fun initImmersionBarAlpha0() {
        mImmersionBar!!.fitsSystemWindows(false).statusBarDarkFont(true).statusBarColor(R.color.color_status_bar_bg).navigationBarColor(R.color.color_navigation_bar_bg).init()
    }
    fun initImmersionBarBlackBG() {
        // Dark font off gives light status-bar icons over the navigation-bar colour at 0.05 alpha.
        mImmersionBar!!.statusBarAlpha(.05f).fitsSystemWindows(false).statusBarDarkFont(false).statusBarColor(R.color.color_navigation_bar_bg).navigationBarColor(R.color.color_navigation_bar_bg).init()
    }
    fun initImmersionBarWhiteBG() {
        // The safe calls make this do nothing before the bar exists; it leaves the font and
        // status-bar colour from earlier calls unchanged.
        mImmersionBar?.statusBarAlpha(.05f)?.fitsSystemWindows(false)?.navigationBarColor(R.color.ak_color_1a)?.init()
    }
}
