/*
 * Checks the app's dialog builders under Robolectric. Each dialog is shown, and its theme is read
 * back from its ContextThemeWrapper. Chosen views are then clicked, and the DialogInterface button
 * codes given to one shared listener are collected. open clears that record before clicking, so
 * each call returns only its own clicks. back sends a full back key press and reports whether the
 * dialog still shows, which tells the dialogs that stay from those that close. The second test
 * covers ProgressDialog's rules: a button shows only with text, and the divider shows while any
 * button does.
 */
package kitchen.store.tasteshop.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import kitchen.a.api.AKLoadingDialog
import kitchen.a.model.VoucherModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akzxing.dialog.CaptureDialog
import kitchen.a.tasteshop.akzxing.dialog.RechargeDialog
import kitchen.a.tasteshop.akzxing.dialog.RecipeDialog
import kitchen.a.tasteshop.promptbox.AKWhiteDialog
import kitchen.tasteshop.utils.RoundProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit makes a new test instance per method, so this activity and pressed are never shared
     * between the two tests.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val pressed = mutableListOf<Int>()
    /**
     * Records each which argument. A left click reporting BUTTON_POSITIVE and a right click
     * reporting BUTTON_NEGATIVE give [-1, -2].
     */
    private val listener = DialogInterface.OnClickListener { _, which -> pressed += which }

    /** Shows the dialog, checks its theme, clicks the given views and returns the buttons reported. */
    private fun open(dialog: Dialog, theme: Int, vararg ids: Int): List<Int> {
        dialog.show()
        assertTrue(dialog.isShowing)
        // The cast fails unless the dialog's context is a ContextThemeWrapper; themeResId is the
        // style that wrapper was made with.
        assertEquals(theme, (dialog.context as ContextThemeWrapper).themeResId)
        pressed.clear()
        // Clicks run in the order given, so the returned list follows it; with no ids the list is
        // empty and open only shows and checks the theme.
        ids.forEach { dialog.findViewById<View>(it).performClick() }
        return pressed.toList()
    }

    private fun back(dialog: Dialog): Boolean {
        ShadowLooper.idleMainLooper() // the shown window attaches, so back is tracked from down to up
        // Both down and up are sent, since a back press acts on the release that follows a tracked
        // down.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return dialog.isShowing
    }

    /**
     * Both helpers expect the id to exist in the dialog; findViewById returns null otherwise and
     * the call throws.
     */
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()
    private fun shown(dialog: Dialog, id: Int) = dialog.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun dialogsOpenWithTheirLayoutsAndReportTheirButtons() {
        // Most two-button dialogs report BUTTON_POSITIVE for the left layout and BUTTON_NEGATIVE
        // for the right, as the asserts below expect.
        val lr = intArrayOf(R.id.dialog_left_layout, R.id.dialog_right_layout)
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE), open(AKWhiteDialog.Builder(activity)
            .setDialogLeftLayout(listener).setDialogRightLayout(listener).create(), R.style.AKDialogTheme, *lr))
        // Only a left listener is set, and the right layout is asserted hidden.
        val permissions = PermissionsDialog.Builder(activity).setDialogLeftLayout(listener).setDialogContent("storage").create()
        assertEquals(listOf(BUTTON_POSITIVE), open(permissions, R.style.AKDialogTheme, R.id.dialog_left_layout))
        assertEquals("storage", text(permissions, R.id.dialog_content_tv))
        assertFalse(shown(permissions, R.id.dialog_right_layout))
        // PanelTipDialog uses rl_left_btn rather than the shared left layout, with the recharge
        // theme.
        assertEquals(listOf(BUTTON_POSITIVE), open(PanelTipDialog.Builder(activity).setDialogLeftLayout(listener).create(),
            R.style.AKRechargeDialogTheme, R.id.rl_left_btn))
        // Built with create(true), the update dialog still stays showing after back.
        val update = UpdateAppDialog.Builder(activity).setMessage("v2").setLeftButton("later", listener).setRightButton("now", listener).create(true)
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE), open(update, R.style.AKDialogTheme, *lr))
        assertEquals("now", text(update, R.id.dialog_right_text))
        assertTrue(back(update))
        // Unlike the others, CaptureDialog's left button reports BUTTON_NEGATIVE, and back closes
        // it.
        val capture = CaptureDialog.Builder(activity).setMessage("no code").setLeftButton("ok", listener).create()
        assertEquals(listOf(BUTTON_NEGATIVE), open(capture, R.style.AKDialogTheme, R.id.dialog_left_layout))
        assertEquals("no code", text(capture, R.id.dialog_content_message))
        assertFalse(back(capture))
        // With status 2 both buttons are clickable; status 1 is tried next.
        val voucher = VoucherModel().apply { amount = 1205; status = 2 }
        val recharge = RechargeDialog.Builder(activity).setVoucher(voucher).setLeftListener(listener).setRightListener(listener).create()
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE), open(recharge, R.style.AKScanDialogTheme, *lr))
        voucher.status = 1 // already used: the left button is disabled
        // A second dialog is built from the changed voucher and checked without being shown.
        assertFalse(RechargeDialog.Builder(activity).setVoucher(voucher).setLeftListener(listener).create()
            .findViewById<View>(R.id.dialog_left_layout).isEnabled)
        val recipe = RecipeDialog.Builder(activity).setRecipeName("Bread").setUserName("Chef").setLeftListener(listener).setRightListener(listener).create()
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE), open(recipe, R.style.AKScanDialogTheme, *lr))
        assertEquals("Bread", text(recipe, R.id.tv_recipe_name))
        // Left, centre and right report positive, neutral and negative in that order, on
        // ll_left_btn, ll_center_btn and rl_right_btn.
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE), open(WareDialog.Builder(activity).setWareName("Tray")
            .setLeftButton("buy", listener).setCenterButton("add", listener).setRightButton(listener).create(),
            R.style.AKRechargeDialogTheme, R.id.ll_left_btn, R.id.ll_center_btn, R.id.rl_right_btn))
        // The builder is kept because tip.dialog gives the dialog from its latest create call,
        // here the one made with true.
        val tip = CookingTipDialog.Builder(activity).setMessage("preheat")
        // open with no ids only shows it and checks the theme. The create(true) dialog stays on
        // back, while the create(false) one below closes.
        assertTrue(back(tip.create(true).also { open(it, R.style.AKRechargeDialogTheme) }))
        assertEquals("preheat", text(tip.dialog, R.id.tv_message))
        assertFalse(back(tip.create(false).also { it.show() }))
        val pause = PauseVideoDialog.Builder(activity).setClickListener(listener).create()
        assertEquals(listOf(BUTTON_POSITIVE), open(pause, R.style.AKScanDialogTheme, R.id.ll_left_btn))
        assertTrue(back(pause))
        val skip = SkipTipDialog.Builder(activity).setDialogLeftLayout(listener).create()
        assertEquals(listOf(BUTTON_POSITIVE), open(skip, R.style.AKRechargeDialogTheme, R.id.rl_left_btn))
        // Skip-tip's web view is required to refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, skip.findViewById<WebView>(R.id.webview).settings.mixedContentMode)
        // The loading dialog made with false and "loading" shows that text and stays on back.
        val loading = AKLoadingDialog.loadingDialog(activity, false, "loading")
        open(loading, R.style.AKDialogTheme)
        assertEquals("loading", text(loading, R.id.dialog_content_message))
        assertTrue(back(loading))
    }

    @Test
    fun progressDialogShowsAButtonOnlyWithTextAndTheDividerWhileAnyButtonShows() {
        // No content type is set, and with that the image view is asserted hidden.
        val both = ProgressDialog.Builder(activity).setTitle("Title").setMessage("msg")
            .setLeftButton("cancel", listener).setRightButton("ok", listener).create(false)
        assertEquals(listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE), open(both, R.style.AKDialogTheme, R.id.dialog_left_layout, R.id.dialog_right_layout))
        assertEquals("Title", text(both, R.id.dialog_content_message))
        assertEquals("msg", text(both, R.id.dialog_content_sub_message))
        assertFalse(shown(both, R.id.dialog_content_img))
        assertTrue(back(both)) // not cancelable: back keeps it
        // a listener without text: hidden; text without a listener: shown, reports nothing
        val right = ProgressDialog.Builder(activity).setContentType(ProgressDialog.TYPE_CIRCULAR).setTitle("Wait")
            .setLeftButton(null as String?, listener).setRightButton("ok", null).create(true)
        // The right button is clicked, but with no listener nothing is recorded.
        assertEquals(listOf<Int>(), open(right, R.style.AKDialogTheme, R.id.dialog_right_layout))
        assertFalse(shown(right, R.id.dialog_left_layout))
        assertTrue(shown(right, R.id.dialog_right_layout) && shown(right, R.id.dialog_bottom_v))
        assertEquals("Wait", text(right, R.id.dialog_content_message))
        assertFalse(back(right)) // cancelable: back closes it
        // No buttons are set, so both layouts and the divider stay hidden. The max progress is
        // passed on to the rpb_download ring.
        val download = ProgressDialog.Builder(activity).setContentType(ProgressDialog.TYPE_DOWNLOAD).setMaxProgress(250).create(true)
        assertFalse(shown(download, R.id.dialog_left_layout) || shown(download, R.id.dialog_right_layout) || shown(download, R.id.dialog_bottom_v))
        assertEquals(250, download.findViewById<RoundProgressBar>(R.id.rpb_download).max)
    }
}
