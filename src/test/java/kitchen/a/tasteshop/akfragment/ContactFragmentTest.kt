/*
 * Opens the contact page from the Mine tab and checks, one control at a time, the version text,
 * the clipboard copy with its toast, the mail and dial intents, and the shop page. Each click is
 * read back from the shadow activity's next started intent or from the shown fragment.
 * nextStartedActivity hands out started intents in order, so each click must be followed by its
 * own read.
 */
package kitchen.a.tasteshop.akfragment

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.startMain
import kitchen.recipe.tasteshop.akfragment.MineFragment
import kitchen.recipe.tasteshop.akfragment.WebViewFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactFragmentTest {
    @Test
    fun contactShowsTheVersionAndReachesUs() {
        val activity = startMain()
        // Checking the third bottom button switches the container to MineFragment; shown then lays
        // it out before its view is used.
        activity.findViewById<RadioButton>(R.id.rb_home_bottom3).isChecked = true
        (shown(activity) as MineFragment).requireView().findViewById<View>(R.id.tv_mine_contact).performClick()
        val page = shown(activity) as ContactFragment
        fun click(id: Int) = page.requireView().findViewById<View>(id).performClick()
        assertEquals("Version 1.0  (Build 1)", page.requireView().findViewById<TextView>(R.id.tv_about_version).text.toString())

        click(R.id.icon_about_wechat)
        assertEquals("tasteshop", (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.fragment_contact_copy_suc), ShadowToast.getTextOfLatestToast())

        click(R.id.tv_about_email)
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does. The same
        // address must be both the mailto target and the only CC entry.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:service@shop.example"), mail.data)
        assertArrayEquals(arrayOf("service@shop.example"), mail.getStringArrayExtra(Intent.EXTRA_CC))

        click(R.id.tv_about_phone)
        val dial = shadowOf(activity).nextStartedActivity
        // Action and data are paired so that one assertion checks both.
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:4000000000"), dial.action to dial.data)

        click(R.id.tv_about_1)
        val shop = (shown(activity) as WebViewFragment).requireView().findViewById<WebView>(R.id.webview)
        assertEquals("http://m.shop.example/", shadowOf(shop).lastLoadedUrl)
        // Going back must return to ContactFragment and destroy the shop page's WebView.
        activity.onBackPressed()
        assertTrue(shown(activity) is ContactFragment && shadowOf(shop).wasDestroyCalled())
    }
}
