package kitchen.recipe.tasteshop.akfragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kitchen.a.api.Api
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.idleUntil
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.a.tasteshop.ui.ScanActivity
import kitchen.a.viewmodel.SearchViewModel.Companion.ARTICLES
import kitchen.a.viewmodel.SearchViewModel.Companion.RECIPE
import kitchen.a.viewmodel.SearchViewModel.Companion.SEARCH_HEAD
import kitchen.a.viewmodel.SearchViewModel.Companion.SEARCH_TIP
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.BackendServer

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * Nullable so the second test can stop the server and start a new one; the After hook stops
     * whichever is current.
     */
    private var server: BackendServer? = null

    @Before fun start() { server = BackendServer.start() }
    @After fun stop() { server?.stop() }

    private fun rows(home: HomeFragment) = home.homeAdapter.data.map { it.itemType to it.title }

    private fun tapRow(home: HomeFragment, position: Int) {
        // shown is called first, so the page is laid out and the row holders exist before the
        // lookup.
        shown(home.requireActivity())
        home.requireView().findViewById<RecyclerView>(R.id.rv_search).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rl_search).performClick()
    }

    @Test
    fun hotSearchRunsItsSearchAndATappedResultOpensItsPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION) // asked at start
        val activity = startMain()
        val home = shown(activity) as HomeFragment
        // The scan entry asks for the camera; refused, no scan screen opens.
        val scanEntry = home.requireView().findViewById<View>(R.id.iv_scan)
        scanEntry.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // A denial shows permission_msg and opens nothing.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_msg), ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        scanEntry.performClick()
        // With the grant in place the tap starts ScanActivity; the intent is kept to answer it at
        // the end.
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, scan.component!!.className)
        idleUntil { home.homeAdapter.data.isNotEmpty() }
        // Row 0 is the hot search header, and the tips follow in the server's order.
        assertEquals(listOf(SEARCH_HEAD to activity.getString(R.string.fragment_home_hot_search)) + listOf("chicken", "bread", "cake", "roast").map { SEARCH_TIP to it }, rows(home))

        // Position 1 is the first tip, because 0 is the header.
        tapRow(home, 1)
        assertEquals("chicken", home.requireView().findViewById<EditText>(R.id.et_search).text.toString())
        idleUntil { home.homeAdapter.data.isNotEmpty() }
        assertEquals(listOf(RECIPE to "Roast chicken", ARTICLES to "How to roast a chicken evenly"), rows(home))
        shown(activity)
        val row = home.requireView().findViewById<RecyclerView>(R.id.rv_search).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Roast chicken", row.findViewById<TextView>(R.id.tv_name).text.toString())

        tapRow(home, 0)
        val recipe = shown(activity) as RecipeDetailFragment
        // The recipe page loads the recipe URL with a bridgeName query, and the bottom bar is
        // hidden while it shows.
        assertTrue(shadowOf(recipe.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl.startsWith(Api.MOBILE + "recipe/101?bridgeName="))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_bottom_bar).visibility)

        // The scan screen's answer: a web page to show.
        val result = Intent().putExtra(ScanActivity.FROM_SOURCE, ScanActivity.SKIP_WEBVIEW).putExtra(ScanActivity.FROM_SOURCE_DATA, WebViewModel().apply { url = Api.MOBILE + "view/5" })
        // The answer is delivered as the reply to the scan intent kept earlier.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result)
        assertEquals(Api.MOBILE + "view/5", shadowOf((shown(activity) as WebViewFragment).requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun noResultShowsTheEmptyViewAndAFailedSearchOffersAReload() {
        val activity = startMain()
        val home = shown(activity) as HomeFragment
        // Waiting for the hot search first keeps its rows from replacing the search result later.
        idleUntil { home.homeAdapter.data.isNotEmpty() }
        home.search("nothing like this")
        // A plain text empty view means no results, unlike the view with a reload button that a
        // failed request shows.
        idleUntil { home.homeAdapter.emptyView?.findViewById<View>(R.id.tv_net_error_reload) == null && home.homeAdapter.emptyView is TextView }
        assertTrue(home.homeAdapter.data.isEmpty())

        // With the server down, the next search fails.
        server!!.stop()
        home.requireView().findViewById<EditText>(R.id.et_search).setText("bread & honey") // sent URL-encoded
        home.requireView().findViewById<View>(R.id.tv_search).performClick()
        idleUntil { home.homeAdapter.emptyView?.findViewById<View>(R.id.tv_net_error_reload) != null }
        server = BackendServer.start()
        // The reload repeats the last search, now "bread & honey", against the restarted server.
        home.homeAdapter.emptyView.findViewById<View>(R.id.tv_net_error_reload).performClick()
        idleUntil { home.homeAdapter.data.isNotEmpty() }
        assertEquals(listOf(RECIPE to "Honey bread"), rows(home))
    }
}
