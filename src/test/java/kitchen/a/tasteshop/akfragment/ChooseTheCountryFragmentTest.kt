/*
 * Opens ChooseTheCountryFragment on the main screen with three groups of 3, 2 and 1 countries. It
 * checks the flattened row order and which rows get header space. The h900dp qualifier makes the
 * screen tall enough to lay out all six rows, since findViewHolderForAdapterPosition returns null
 * for rows that are not bound.
 */
package kitchen.a.tasteshop.akfragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kitchen.a.model.CountryModel
import kitchen.a.model.RegionModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.recipe.tasteshop.akfragment.AKFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChooseTheCountryFragmentTest {
    @Test
    @Config(qualifiers = "h900dp")
    fun groupsFollowEachOtherWithAHeaderOverEachGroupsFirstCountry() {
        val activity = startMain()
        val groups = arrayListOf(3 to "A", 2 to "B", 1 to "C").mapTo(ArrayList()) { (size, letter) ->
            RegionModel().apply { grouping = letter; (0 until size).mapTo(region) { CountryModel("国$letter$it", letter, "$letter$it", "$it") } }
        }
        (shown(activity) as AKFragment).addFragment(AKFragment.createFragmentDataList(ChooseTheCountryFragment::class.java, groups)!!)
        val rv = (shown(activity) as ChooseTheCountryFragment).requireView().findViewById<RecyclerView>(R.id.rv_country)
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("A0", "A1", "A2", "B0", "B1", "C0"), rows.map { it.findViewById<TextView>(R.id.tv_country_name).text.toString() })
        // Groups start at position 0, at 3 after A's three rows, and at 5 after B's two. Only
        // those rows may have a top decoration height above zero.
        assertEquals(listOf(0, 3, 5), rows.indices.filter { rv.layoutManager!!.getTopDecorationHeight(rows[it]) > 0 })
    }
}
