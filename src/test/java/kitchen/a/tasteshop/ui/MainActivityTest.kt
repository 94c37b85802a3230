package kitchen.a.tasteshop.ui

import android.content.ComponentName
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.tasteshop.service.AkBleService
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.HomeFragment
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.recipe.tasteshop.akfragment.RecipeListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        AKApplication.holder.setService(null) // the holder outlives each test's application
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AkBleService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AkBleService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(service, AKApplication.holder.getService())
        val fm = activity.supportFragmentManager
        fun shown(): Fragment { ShadowLooper.idleMainLooper(); return fm.fragments.single { it.id == R.id.contain && it.isVisible } }
        assertTrue(shown() is HomeFragment)
        activity.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        assertTrue(shown() is RecipeListFragment)
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        val mine = shown() as MineFragment

        mine.addFragment(BackConsumingFragment())
        assertTrue(shown() is BackConsumingFragment)
        activity.onBackPressed()
        assertEquals(1, fm.backStackEntryCount)

        activity.setSelectedFragment(mine)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(0, fm.backStackEntryCount)
        assertTrue(shown() is MineFragment)
    }
}
