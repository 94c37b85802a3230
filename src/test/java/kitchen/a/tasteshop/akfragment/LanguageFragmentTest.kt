package kitchen.a.tasteshop.akfragment

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.a.tasteshop.tap
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageFragmentTest {
    private fun open(activity: MainActivity): LanguageFragment {
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        (shown(activity) as MineFragment).requireView().findViewById<View>(R.id.tv_mine_language).performClick()
        return shown(activity) as LanguageFragment
    }

    private fun checked(page: LanguageFragment): List<Boolean> {
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rv_language)
        return (0 until 3).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.iv_language_select).visibility == View.VISIBLE }
    }

    @Test
    fun chosenLanguageIsStoredAndTheMainScreenReopens() {
        val activity = startMain()
        var page = open(activity)
        assertEquals(listOf(true, false, false), checked(page))
        tap(activity, page.requireView().findViewById<RecyclerView>(R.id.rv_language).findViewHolderForAdapterPosition(2)!!.itemView)
        shown(activity)
        assertEquals(listOf(false, false, true), checked(page))
        val save = ArrayList<View>().also { page.requireView().findViewsWithText(it, activity.getString(R.string.toolbar_language_right_title), View.FIND_VIEWS_WITH_TEXT) }
        (save.single() as TextView).performClick()
        assertEquals(LanguageCodes.ENGLISH, LanguageSettings.getInstance().getLanguageType())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(shown(activity) is MineFragment)
        page = open(activity)
        assertEquals(listOf(false, false, true), checked(page))
    }

    @Test
    fun systemChoiceFollowsTheDeviceLanguage() {
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            startMain()
            assertEquals(LanguageCodes.SIMPLIFIED_CHINESE, LanguageSettings.getInstance().language)
            Locale.setDefault(Locale.US)
            assertEquals(LanguageCodes.ENGLISH, LanguageSettings.getInstance().language)
            LanguageSettings.getInstance().setLanguageType(LanguageCodes.SIMPLIFIED_CHINESE)
            assertEquals(LanguageCodes.SIMPLIFIED_CHINESE, LanguageSettings.getInstance().language)
        } finally {
            Locale.setDefault(before)
        }
    }
}
