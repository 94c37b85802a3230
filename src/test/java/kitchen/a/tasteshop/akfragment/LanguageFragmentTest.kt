/*
 * Drives the language page, reached from the Mine tab, together with LanguageSettings. The first
 * test picks the second row and saves. It then checks the stored type, the MainActivity restart
 * and that the row is still ticked on reopening. The second test swaps the default Locale to check
 * the system choice. The third stores English on a zh device and checks the country names.
 */
package kitchen.a.tasteshop.akfragment

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kitchen.a.model.CountryModel
import kitchen.a.model.RegionModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.a.tasteshop.tap
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LanguageFragmentTest {
    private fun open(activity: MainActivity): LanguageFragment {
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        (shown(activity) as MineFragment).requireView().findViewById<View>(R.id.tv_mine_language).performClick()
        return shown(activity) as LanguageFragment
    }

    /**
     * Reads which of the three rows shows its tick. The rows must be laid out for their view
     * holders to exist, which is why shown is called before each read.
     */
    private fun checked(page: LanguageFragment): List<Boolean> {
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rv_language)
        return (0 until 3).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.iv_language_select).visibility == View.VISIBLE }
    }

    @Test
    fun chosenLanguageIsStoredAndTheReopenedMainScreenShowsIt() {
        val activity = startMain()
        var page = open(activity)
        // The same page with its view made again still lists the three languages once.
        with(activity.supportFragmentManager) { beginTransaction().detach(page).commitNow(); beginTransaction().attach(page).commitNow() }
        assertEquals(3, page.requireView().findViewById<RecyclerView>(R.id.rv_language).adapter!!.itemCount)
        shown(activity)
        assertEquals(listOf(true, false, false), checked(page))
        // tap sends a real down and up through the window, so the row's touch handling runs rather
        // than just performClick.
        tap(activity, page.requireView().findViewById<RecyclerView>(R.id.rv_language).findViewHolderForAdapterPosition(1)!!.itemView)
        shown(activity)
        assertEquals(listOf(false, true, false), checked(page))
        // The save action is found by its text, the toolbar's right title, and exactly one view
        // may carry it.
        val save = ArrayList<View>().also { page.requireView().findViewsWithText(it, activity.getString(R.string.toolbar_language_right_title), View.FIND_VIEWS_WITH_TEXT) }
        (save.single() as TextView).performClick()
        // Row 1 must store SIMPLIFIED_CHINESE, and commit writes it before returning, so it reads
        // back at once.
        assertEquals(LanguageCodes.SIMPLIFIED_CHINESE, LanguageSettings.getInstance().getLanguageType())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The restart intent is built into a new MainActivity, whose bottom tabs must show the
        // Chinese labels; the old activity stays on MineFragment.
        val reopened = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(listOf("首页", "菜谱", "我的"), listOf(R.id.rb_home_bottom1, R.id.rb_home_bottom2, R.id.rb_home_bottom3).map { reopened.findViewById<TextView>(it).text.toString() })
        assertTrue(shown(activity) is MineFragment)
        page = open(activity)
        assertEquals(listOf(false, true, false), checked(page))
    }

    @Test
    fun systemChoiceFollowsTheDeviceLanguage() {
        // Locale.getDefault is process-wide, so it is restored in finally to keep later tests on
        // the old locale.
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            startMain()
            // With the type left at its default SYSTEM, language follows the default locale.
            // Chinese gives SIMPLIFIED_CHINESE, and US, read on the next call with no restart,
            // gives ENGLISH.
            assertEquals(LanguageCodes.SIMPLIFIED_CHINESE, LanguageSettings.getInstance().language)
            Locale.setDefault(Locale.US)
            assertEquals(LanguageCodes.ENGLISH, LanguageSettings.getInstance().language)
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    @Config(qualifiers = "zh")
    fun englishOnAChineseDeviceNamesTheCountriesInEnglish() {
        // The type is stored before startMain, so the screen is built for English while resources
        // use the zh qualifier. The row must then show the model's English name rather than its
        // Chinese one.
        LanguageSettings.getInstance().setLanguageType(LanguageCodes.ENGLISH)
        val activity = startMain()
        val groups = arrayListOf(RegionModel().apply { grouping = "C"; region.add(CountryModel("中国", "CN", "China", "86")) })
        (shown(activity) as AKFragment).addFragment(AKFragment.createFragmentDataList(ChooseTheCountryFragment::class.java, groups)!!)
        val rv = (shown(activity) as ChooseTheCountryFragment).requireView().findViewById<RecyclerView>(R.id.rv_country)
        assertEquals("China", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_country_name).text.toString())
    }
}
