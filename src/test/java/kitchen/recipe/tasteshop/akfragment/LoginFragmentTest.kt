package kitchen.recipe.tasteshop.akfragment

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.net.URL
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akfragment.ChooseTheCountryFragment
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.idleUntil
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.a.tasteshop.tap
import kitchen.a.tasteshop.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.BackendServer

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    private lateinit var server: BackendServer

    @Before fun start() { server = BackendServer.start() }
    @After fun stop() { server.stop() }

    private fun text(page: androidx.fragment.app.Fragment, id: Int) = page.requireView().findViewById<TextView>(id).text.toString()
    private fun click(page: androidx.fragment.app.Fragment, id: Int) = page.requireView().findViewById<View>(id).performClick()
    private fun type(page: androidx.fragment.app.Fragment, id: Int, s: String) = page.requireView().findViewById<EditText>(id).setText(s)

    private fun openLogin(activity: MainActivity): Pair<MineFragment, LoginFragment> {
        // Checking the third bottom tab shows the Mine page, and tapping the user name there opens
        // login.
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        val mine = shown(activity) as MineFragment
        click(mine, R.id.tv_mine_user)
        return mine to shown(activity) as LoginFragment
    }

    @Test
    fun codeSignsInTheUserAndLogoutSignsOut() {
        val activity = startMain()
        val (mine, login) = openLogin(activity)
        // The region list loads from the server before the country picker can be used.
        idleUntil { login.regionModels != null }
        click(login, R.id.tv_country_code)
        val countries = shown(activity) as ChooseTheCountryFragment
        // The fourth row of the list is the region whose code is +1.
        tap(activity, countries.requireView().findViewById<RecyclerView>(R.id.rv_country).findViewHolderForAdapterPosition(3)!!.itemView)
        // Choosing a region returns to the same login page instance.
        assertSame(login, shown(activity))
        assertEquals("+1", text(login, R.id.tv_country_code))

        type(login, R.id.et_phone, "2025550100")
        click(login, R.id.tv_send_code)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.fragment_login_send_suc) }
        // After a successful send, the button counts down from 60 seconds and the voice code
        // button is disabled.
        assertEquals("60 s", text(login, R.id.tv_send_code))
        assertEquals(false, login.requireView().findViewById<View>(R.id.tv_voice_code).isEnabled)
        // Reading the issued code from the backend keeps the test free of a fixed code.
        val code = JsonParser.parseString(URL(System.getProperty("api.host") + "/sms/last?mobile=2025550100").readText())
                .asJsonObject["data"].asJsonObject["code"].asString
        // Adding one modulo a million gives a different six-digit code: 123456 becomes 123457, and
        // 999999 wraps to 000000.
        type(login, R.id.et_code, "%06d".format((code.toInt() + 1) % 1000000))
        click(login, R.id.tv_login)
        idleUntil { ShadowToast.getTextOfLatestToast() == "wrong verification code" }
        // No session is stored after the refused code.
        assertNull(AKApplication.getSmsModelRealm())

        type(login, R.id.et_code, code)
        click(login, R.id.tv_login)
        idleUntil { AKApplication.getSmsModelRealm() != null }
        assertEquals("2025550100", AKApplication.getSmsModelRealm()!!.mobile)
        assertEquals(AKApplication.getSmsModelRealm()!!.access_token, AKApplication.holder.getBindVM().userViewModel.value!!.access_token)
        // Signing in returns to the same Mine page, which now shows the phone number.
        assertSame(mine, shown(activity))
        assertEquals("2025550100", text(mine, R.id.tv_mine_user))

        click(mine, R.id.tv_mine_logout)
        idleUntil { AKApplication.getSmsModelRealm() == null }
        // Logout restores the sign-in label and hides the logout button.
        assertEquals(activity.getString(R.string.fragment_mine_login), text(mine, R.id.tv_mine_user))
        assertEquals(View.GONE, mine.requireView().findViewById<View>(R.id.tv_mine_logout).visibility)
    }

    @Test
    fun emptyPhoneOrCodeIsRefused() {
        val activity = startMain()
        val login = openLogin(activity).second
        click(login, R.id.tv_send_code)
        // The toast is checked right after the tap with no idling, so an empty phone is refused
        // before any request.
        assertEquals(activity.getString(R.string.fragment_login_phone_empty), ShadowToast.getTextOfLatestToast())
        type(login, R.id.et_phone, "2025550100")
        click(login, R.id.tv_login)
        // Likewise, an empty code is refused at once when a phone is typed.
        assertEquals(activity.getString(R.string.fragment_login_code_empty), ShadowToast.getTextOfLatestToast())
    }
}
