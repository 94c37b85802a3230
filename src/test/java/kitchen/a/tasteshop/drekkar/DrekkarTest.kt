/*
 * Robolectric tests of the bridge between app pages and their web views. Each page loads its URL
 * with a bridgeName query parameter, and an EventBus is exposed to the page's script under that
 * name. postMessage from the script is handed to the main looper and dispatched by message name to
 * callbacks registered through Drekkar.get. The tests drive the navigation messages, the token
 * script run when a page finishes loading, and the removal of a page's interface and web view when
 * it closes.
 */
package kitchen.a.tasteshop.drekkar

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import kitchen.a.api.Api
import kitchen.a.model.WebViewModel
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.ChefDetailFragment
import kitchen.recipe.tasteshop.akfragment.DetailFragment
import kitchen.recipe.tasteshop.akfragment.PanelFragment
import kitchen.recipe.tasteshop.akfragment.RecipeListFragment
import kitchen.store.tasteshop.dialog.SkipTipDialog
import kitchen.tasteshop.utils.RealmOperationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrekkarTest {
    private fun webView(page: Fragment): WebView = page.requireView().findViewById(R.id.webview)

    /** The bridge of a page's web view, reached as the page's script reaches it: by the bridgeName of its URL. */
    private fun bridge(webView: WebView): EventBus {
        // Drekkar.get exposes the interface only once the main looper runs, so the looper is idled
        // before the URL and the interface are read.
        ShadowLooper.idleMainLooper()
        // The name is read back from the loaded URL, so no knowledge of how it is chosen is
        // needed; !! fails the test when the URL lacks it.
        val name = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("bridgeName")!!
        return shadowOf(webView).getJavascriptInterface(name) as EventBus
    }

    /** Tells the page's client that [url] has loaded; gives the script last run on the page (the token's). */
    private fun loaded(webView: WebView, url: String = shadowOf(webView).lastLoadedUrl): String? {
        // Robolectric's web view loads nothing, so the client's onPageFinished is called by hand
        // with the URL to report.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Null while no script has been evaluated on this web view.
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun post(bus: EventBus, message: String, data: String = "") {
        // postMessage only queues work for the main thread, so the looper is idled to let the
        // handler, and any page change it makes, run before the checks.
        bus.postMessage(message, data)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pageMessagesReachTheirHandlers() {
        val activity = startMain()
        // A stored login with token tok1, the value the token script must carry.
        RealmOperationHelper.getInstance(AKApplication.getRealm()).addOrUpdate(SmsModelRealm().apply { mobile = "13800000000"; access_token = "tok1" })
        // The second bottom tab shows the recipe list.
        activity.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        val list = shown(activity) as RecipeListFragment
        val listView = webView(list)
        assertTrue(shadowOf(listView).lastLoadedUrl.startsWith(Api.MOBILE + "recipes?bridgeName="))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, listView.settings.mixedContentMode)
        // A finished load of a URL other than the page's own runs no script, while the page's own
        // URL puts the token into localStorage.
        assertNull(loaded(listView, "https://other.example/"))
        assertEquals("window.localStorage.setItem('token','tok1');", loaded(listView))

        // showArticle opens a DetailFragment on contents.url. Since that URL already has a query,
        // bridgeName is appended with &, as in article/7?x=1&bridgeName=….
        post(bridge(listView), "showArticle", """{"contents":{"id":7,"url":"${Api.MOBILE}article/7?x=1","from":"list"}}""")
        val detail = shown(activity) as DetailFragment
        val detailView = webView(detail)
        assertTrue(shadowOf(detailView).lastLoadedUrl.startsWith(Api.MOBILE + "article/7?x=1&bridgeName="))
        assertNull(loaded(detailView, "https://other.example/"))
        assertEquals("window.localStorage.setItem('token','tok1');", loaded(detailView))
        val detailName = Uri.parse(shadowOf(detailView).lastLoadedUrl).getQueryParameter("bridgeName")!!
        // goBack returns to the list, removes the detail page's interface and destroys its web
        // view, so no later call reaches it.
        post(bridge(detailView), "goBack")
        assertTrue(shown(activity) is RecipeListFragment)
        assertNull(shadowOf(detailView).getJavascriptInterface(detailName))
        assertTrue(shadowOf(detailView).wasDestroyCalled())
        // showChef opens a ChefDetailFragment the same way, and its goBack also destroys its web
        // view.
        post(bridge(listView), "showChef", """{"contents":{"id":2,"url":"${Api.MOBILE}chef/2","from":"list"}}""")
        val chefView = webView(shown(activity) as ChefDetailFragment)
        post(bridge(chefView), "goBack")
        assertTrue(shadowOf(chefView).wasDestroyCalled())

        // showModal opens a SkipTipDialog whose web view loads the URL unchanged, with no
        // bridgeName, and exposes its bus under Drekkar.DEFAULT_NAME.
        post(bridge(listView), "showModal", """{"contents":{"url":"${Api.MOBILE}modal/?type=take&name=a"}}""")
        val dialog = ShadowDialog.getLatestDialog() as SkipTipDialog
        val dialogView = dialog.findViewById<WebView>(R.id.webview)
        assertEquals(Api.MOBILE + "modal/?type=take&name=a", shadowOf(dialogView).lastLoadedUrl)
        // showPanel from the dialog closes it and opens a PanelFragment with a bridgeName of its
        // own.
        post(shadowOf(dialogView).getJavascriptInterface(Drekkar.DEFAULT_NAME) as EventBus, "showPanel")
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(webView(shown(activity) as PanelFragment)).lastLoadedUrl.startsWith(Api.MOBILE + "panel?bridgeName="))
    }

    @Test
    fun privacyLinkAsksForConsentOnce() {
        val activity = startMain()
        activity.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        val list = shown(activity) as RecipeListFragment
        val external = """{"contents":{"type":"privacy","url":"https://privacy.example/"}}"""
        // nextStartedActivity takes the latest start off the list, so earlier starts are cleared
        // to leave only this test's.
        shadowOf(activity).clearNextStartedActivities()
        // The first privacy link opens privacyPopWin and starts nothing until the user agrees.
        post(bridge(webView(list)), "showExternal", external)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Agreeing opens the link as a VIEW intent on its URL and closes the popup; after that a
        // privacy link opens straight away.
        list.privacyPopWin.contentView.findViewById<View>(R.id.bt_agree).performClick()
        assertEquals(Uri.parse("https://privacy.example/"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(list.privacyPopWin.isShowing)
        post(bridge(webView(list)), "showExternal", external)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun sharePutsThePageOnTheShareBoard() {
        // Stops Robolectric echoing logs to standard output; they are still recorded for
        // getLogsForTag.
        ShadowLog.stream = null
        val activity = startMain()
        val page = WebViewModel().apply { url = Api.MOBILE + "article/3" }
        (shown(activity) as AKFragment).addFragment(AKFragment.createFragment(DetailFragment::class.java, page)!!)
        val detail = shown(activity) as DetailFragment
        post(bridge(webView(detail)), "showShare", """{"contents":{"type":"article","title":"Soup","description":"Hot","url":"https://s.example/a/3","tinyPoster":"p.jpg"}}""")
        // showShare shows a list dialog of targets; item 1 is the one logged as WEIXIN_CIRCLE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Idling lets the share run through to its log line and the success toast.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("ShareAction").any { it.msg == "share https://s.example/a/3 to WEIXIN_CIRCLE" })
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun busHandsEachMessageToItsCallbackOnTheMainThread() {
        // A bare web view tied to no page, so only the bus itself is under test.
        val webView = WebView(RuntimeEnvironment.getApplication())
        val got = ArrayList<String>()
        // WhenReady registers a handler for message a that records the name, the data and whether
        // it ran on the main looper.
        val bus = Drekkar.get(this, "b1", webView, WhenReady { it.register("a", Callback { name, args -> got.add("$name:$args:${Looper.myLooper() == Looper.getMainLooper()}") }) })
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(webView).getJavascriptInterface("b1") === bus)
        // The page's script calls in on a thread of its own.
        Thread { bus.postMessage("a", "{\"k\":1}"); bus.postMessage("b", "x"); bus.postMessage("a", null) }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        // Message b has no handler and is dropped, and null data reaches the handler as an empty
        // string, as a::true shows.
        assertEquals(listOf("a:{\"k\":1}:true", "a::true"), got)
        // After unregister the bus dispatches nothing, and the web view no longer exposes it under
        // b1.
        bus.unregister()
        bus.postMessage("a", "y")
        ShadowLooper.idleMainLooper()
        assertEquals(2, got.size)
        assertNull(shadowOf(webView).getJavascriptInterface("b1"))
    }
}
