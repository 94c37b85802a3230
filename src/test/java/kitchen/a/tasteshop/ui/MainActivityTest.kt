/*
 * Robolectric tests of MainActivity's tabs and page stack. The bottom radio buttons show
 * HomeFragment, RecipeListFragment and MineFragment in R.id.contain, and pages added with
 * addFragment go on the fragment back stack above a tab and hide the bottom bar. Back is offered
 * to the selected fragment first and pops the stack only when that fragment does not keep it. A
 * scan result opens its page over the tab shown when the scan started.
 */
package kitchen.a.tasteshop.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import kitchen.a.api.Api
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.DetailFragment
import kitchen.recipe.tasteshop.akfragment.HomeFragment
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.recipe.tasteshop.akfragment.RecipeDetailFragment
import kitchen.recipe.tasteshop.akfragment.RecipeListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A page that keeps the back press for itself. */
class BackConsumingFragment : AKFragment() {
    override fun onBackPressed() = true
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun tabsShowTheirFragmentsAndBackGoesToTheSelectedFragmentFirst() {
        val activity = startMain()
        // Starting the main screen sets the service on the holder.
        assertTrue(AKApplication.holder.getService() != null)
        val fm = activity.supportFragmentManager
        // Idles the looper so fragment transactions land, then takes the one visible fragment in
        // contain; single fails if none, or more than one, is visible.
        fun shown(): Fragment { ShadowLooper.idleMainLooper(); return fm.fragments.single { it.id == R.id.contain && it.isVisible } }
        assertTrue(shown() is HomeFragment)
        activity.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        assertTrue(shown() is RecipeListFragment)
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        val mine = shown() as MineFragment

        // addFragment pushes one back stack entry.
        mine.addFragment(BackConsumingFragment())
        assertTrue(shown() is BackConsumingFragment)
        // The added page keeps the back press, so the entry stays.
        activity.onBackPressed()
        assertEquals(1, fm.backStackEntryCount)

        // With MineFragment selected instead, back pops the added page.
        activity.setSelectedFragment(mine)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(0, fm.backStackEntryCount)
        assertTrue(shown() is MineFragment)
    }

    @Test
    fun scanResultOpensOverTheShownTabAndTheBarHidesWhileAPageIsOpen() {
        val activity = startMain()
        val bar = activity.findViewById<View>(R.id.ll_bottom_bar)
        // Classes of the visible fragments in contain.
        fun pages() = activity.supportFragmentManager.fragments.filter { it.id == R.id.contain && it.isVisible }.map { it.javaClass }
        // Visits the Mine tab, then Home, so Home is shown when the scan starts.
        for (tab in listOf(R.id.rb_home_bottom3, R.id.rb_home_bottom1)) { activity.findViewById<RadioButton>(tab).isChecked = true; shown(activity) }
        // Starts the scan screen, whose started intent is then answered with a recipe result.
        SkipUIManager.SkipCaptureActivity(activity)
        val result = Intent().putExtra(ScanActivity.FROM_SOURCE, ScanActivity.SKIP_RECIPE).putExtra(ScanActivity.FROM_SOURCE_DATA, WebViewModel().apply { url = Api.MOBILE + "recipe/102" })
        // A SKIP_RECIPE result carrying recipe/102 opens a RecipeDetailFragment.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, result)
        val recipeView = (shown(activity) as RecipeDetailFragment).requireView().findViewById<WebView>(R.id.webview)
        // Back closes the recipe page and destroys its web view, leaving only Home visible with
        // the bar shown.
        activity.onBackPressed()
        shown(activity)
        assertEquals(listOf(HomeFragment::class.java), pages())
        assertTrue(shadowOf(recipeView).wasDestroyCalled())
        assertEquals(View.VISIBLE, bar.visibility)

        // A page that the Recipes tab's bridge opens (addFragment) hides the bar until back.
        activity.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        (shown(activity) as AKFragment).addFragment(AKFragment.createFragment(DetailFragment::class.java, WebViewModel().apply { url = Api.MOBILE + "article/7" })!!)
        assertTrue(shown(activity) is DetailFragment)
        assertEquals(View.GONE, bar.visibility)
        activity.onBackPressed()
        shown(activity)
        // Back leaves only the list visible and shows the bar again.
        assertEquals(listOf(RecipeListFragment::class.java), pages())
        assertEquals(View.VISIBLE, bar.visibility)
    }
}
