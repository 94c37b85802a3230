package kitchen.a.tasteshop.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.concurrent.TimeUnit
import kitchen.a.model.VoucherModel
import kitchen.a.model.WebViewModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.base.AKApplication
import kitchen.store.tasteshop.dialog.WareDialog
import kitchen.tasteshop.utils.RealmOperationHelper
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akzxing.QRCodeView
import kitchen.a.tasteshop.startMain
import kitchen.a.tasteshop.akzxing.dialog.CaptureDialog
import kitchen.a.tasteshop.akzxing.dialog.RechargeDialog
import kitchen.a.tasteshop.akzxing.dialog.RecipeDialog
import kitchen.recipe.tasteshop.akfragment.RecipeDetailFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.BackendServer

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private lateinit var server: BackendServer
    /**
     * Looked up on each use, so it gives the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { server = BackendServer.start() }
    @After fun stop() = server.stop()

    /** Runs the main looper until [get] gives a value (network and decoding run on other threads). */
    private fun <T> await(get: () -> T?): T {
        // At most 400 rounds with a 25 ms sleep each, so a probe that never yields fails after
        // roughly ten seconds plus looper time; the looper is idled before each probe so posted
        // callbacks can produce the value.
        repeat(400) { ShadowLooper.idleMainLooper(); get()?.let { return it }; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    /**
     * Yields the newest dialog only when it is of type T and showing; any other dialog, or a T not
     * yet shown, keeps await waiting.
     */
    private inline fun <reified T : Dialog> awaitDialog(): T = await { (ShadowDialog.getLatestDialog() as? T)?.takeIf { it.isShowing } }

    /**
     * Waits until the screen has set a result intent carrying a WebViewModel under
     * FROM_SOURCE_DATA.
     */
    private fun awaitResult(scan: ScanActivity): WebViewModel =
        await { shadowOf(scan).resultIntent?.getSerializableExtra(ScanActivity.FROM_SOURCE_DATA) as WebViewModel? }

    /**
     * Starts a fresh screen and hands it a QR result as if the camera had decoded the text,
     * skipping the decoder; raw bytes and result points are null.
     */
    private fun scanCode(text: String): ScanActivity =
        Robolectric.buildActivity(ScanActivity::class.java).setup().get().also { it.onScanQRCodeSuccess(Result(text, null, null, BarcodeFormat.QR_CODE)) }

    @Test
    fun galleryPictureWithQrCodeOpensTheRecipeInMain() {
        val main = startMain()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.iv_scan).performClick()
        // The scan screen was started for a result, so this intent is the one whose answer main
        // expects.
        val scanIntent = shadowOf(main).nextStartedActivityForResult
        // Building the screen from that intent lets its result be sent back to main later.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent.intent).setup().get()
        // the picture picker returns a content Uri whose DATA column is a QR picture in the app folder
        val matrix = QRCodeWriter().encode("AK-PKG-101", BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Each set matrix cell becomes a black pixel and the rest white, so the bitmap is a
        // readable QR picture of the text.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // A var because the cursor below reads file on every getString call: reassigning it later
        // points the same content Uri at another file without a new cursor.
        var file = File(app.filesDir, "note.txt").apply { writeText("no picture") }
        val uri = Uri.parse("content://gallery/images/1")
        // Every column lookup answers index 0 and getString gives the current file path, so
        // whatever column the screen asks for resolves to that path.
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndexOrThrow(columnName: String) = 0
            override fun getString(columnIndex: Int) = file.path
            override fun close() {}
        })
        // Taps the gallery entry, then answers the picker it started with RESULT_OK and the
        // content Uri.
        fun pick() {
            scan.findViewById<View>(R.id.switch_selected_image).performClick()
            shadowOf(scan).receiveResult(shadowOf(scan).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // a file that is no picture decodes to null, as on a device: not found, and the screen stays
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pick()
        // The toast is compared with the resource string, so an earlier or unrelated toast does
        // not end the wait.
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.activity_scan_qr_code) } }
        // The second pick reuses the same Uri; only the file behind it changes, now a PNG of the
        // QR code.
        file = File(app.filesDir, "qr.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        pick()

        val recipeDialog = awaitDialog<RecipeDialog>()
        assertEquals("Roast chicken", recipeDialog.findViewById<TextView>(R.id.tv_recipe_name).text.toString())
        // The left button closes the scan screen with its result already set.
        recipeDialog.findViewById<View>(R.id.dialog_left_layout).performClick()
        assertTrue(scan.isFinishing)
        // Main started the scan for a result, so the scan's code and intent are forwarded the way
        // the system would deliver them.
        shadowOf(main).receiveResult(scanIntent.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        ShadowLooper.idleMainLooper()
        // The newest fragment is the one just opened from the forwarded result.
        val detail = main.supportFragmentManager.fragments.last()
        assertTrue(detail is RecipeDetailFragment)
        val model = detail.arguments!!.getSerializable("WebViewModel") as WebViewModel
        assertEquals(101, model.id)
        assertEquals(System.getProperty("api.mobile") + "recipe/101", model.url)
    }

    @Test
    fun voucherRedeemSuccessEndsTheScanAndFailureScansOn() {
        // two screens hold one voucher: the first redeem succeeds, the second fails
        val first = scanCode("AKV-0010")
        val firstDialog = awaitDialog<RechargeDialog>()
        val second = scanCode("AKV-0010")
        val secondDialog = awaitDialog<RechargeDialog>()
        // Both screens show the same voucher before either is redeemed.
        assertEquals("10.00", secondDialog.findViewById<TextView>(R.id.tv_amont).text.toString())

        firstDialog.findViewById<View>(R.id.dialog_left_layout).performClick()
        assertEquals("Redeemed", awaitDialog<CaptureDialog>().findViewById<TextView>(R.id.dialog_content_message).text.toString())
        // Advances the clock two seconds so the delayed close after a success can run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(first.isFinishing)

        secondDialog.findViewById<View>(R.id.dialog_left_layout).performClick()
        assertEquals("Redeem failed", awaitDialog<CaptureDialog>().findViewById<TextView>(R.id.dialog_content_message).text.toString())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // After a failure the screen stays open and isScan reports that scanning resumed.
        assertFalse(second.isFinishing)
        assertTrue(second.isScan)
    }

    @Test
    fun viewRecipeWareAndUnknownCodes() {
        val mobile = System.getProperty("api.mobile")
        val view = scanCode("AK-VIEW-201")
        // A view code resolves to an article URL tagged SKIP_WEBVIEW; a recipe code resolves to a
        // recipe URL tagged SKIP_RECIPE. The tag tells the receiver which page to open.
        assertEquals(mobile + "article/201", awaitResult(view).url)
        assertEquals(ScanActivity.SKIP_WEBVIEW, shadowOf(view).resultIntent.getStringExtra(ScanActivity.FROM_SOURCE))
        val recipe = scanCode("AK-RCP-102")
        assertEquals(mobile + "recipe/102", awaitResult(recipe).url)
        assertEquals(ScanActivity.SKIP_RECIPE, shadowOf(recipe).resultIntent.getStringExtra(ScanActivity.FROM_SOURCE))

        // A thirteen-digit code is looked up as a ware and shown in WareDialog.
        val ware = scanCode("6901234567892")
        assertEquals("Acme·Baking tray", awaitDialog<WareDialog>().findViewById<TextView>(R.id.tv_ware_name).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_left_btn).performClick()
        // Confirming stores the ware as a DeviceModelRealm under the address cooking_ware_7, with
        // device type 1 and the ware's name, and then closes the screen.
        val device = RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).queryByFieldFirst(DeviceModelRealm::class.java, "address", "cooking_ware_7") as DeviceModelRealm
        assertEquals(1, device.deviceType)
        assertEquals("Baking tray", device.name)
        assertTrue(ware.isFinishing)

        // a code the server does not know is shown as text, and scanning goes on
        val unknown = scanCode("hello")
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "hello" } }
        assertFalse(unknown.isFinishing)
        // so is a link code without a link; a code of a type the screen does not know scans on
        val noLink = scanCode("AK-VIEW-202")
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "AK-VIEW-202" } }
        assertFalse(noLink.isFinishing)
        // scanning is private in QRCodeView, so it is read by reflection.
        val scanning = QRCodeView::class.java.getDeclaredField("scanning").apply { isAccessible = true }
        val gift = scanCode("AK-GIFT-301")
        // The screen handles no gift type, so the test waits for the view to start scanning again.
        await { scanning.getBoolean(gift.findViewById(R.id.zxingview)).takeIf { it } }
    }

    @Test
    fun codeTypeAndHttpUrlRules() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // QR_CODE maps to "qr_code", and the one other format tried, EAN_13, maps to "barcode".
        assertEquals("qr_code", scan.codeType(BarcodeFormat.QR_CODE))
        assertEquals("barcode", scan.codeType(BarcodeFormat.EAN_13))
        assertTrue(scan.isHttpUrl("http://127.0.0.1:8765/article/201"))
        // Spaces around the text and a query string are accepted; a plain code and a URL ending in
        // a dot are not.
        assertTrue(scan.isHttpUrl(" https://example.com/a?b=1 "))
        assertFalse(scan.isHttpUrl("AK-VIEW-201"))
        assertFalse(scan.isHttpUrl("https://example.com/a."))
    }

    @Test
    fun voucherAmountAndValidityText() {
        // Builds the dialog straight from a VoucherModel with no server involved; valid_before
        // gives the start date and valid_after the end, and zero leaves either one unset.
        fun dialog(amount: Int, before: Long, after: Long): RechargeDialog = RechargeDialog.Builder(app)
            .setVoucher(VoucherModel().apply { this.amount = amount; valid_before = before; valid_after = after; status = 2 }).create()
        fun RechargeDialog.text(id: Int) = findViewById<TextView>(id).text.toString()
        val forever = dialog(1205, 0, 0)
        // The amount is in hundredths with two decimals: 1205 shows as 12.05 and 7 as 0.07.
        assertEquals("12.05", forever.text(R.id.tv_amont))
        // Both times zero give the unlimited text.
        assertEquals("Valid forever", forever.text(R.id.tv_time))
        // noon UTC, so the dates read the same in any time zone within eleven hours
        val until = dialog(7, 0, 4102488000)
        assertEquals("0.07", until.text(R.id.tv_amont))
        // With only the end set, the start reads Now.
        assertEquals("Now-2100.01.01", until.text(R.id.tv_time))
        val range = dialog(1250, 1704110400, 4102488000)
        assertEquals("12.50", range.text(R.id.tv_amont))
        // With both set, the label switches to Valid period and the text joins the start and end
        // dates with a dash.
        assertEquals("Valid period", range.text(R.id.tv_qx))
        assertEquals("2024.01.01-2100.01.01", range.text(R.id.tv_time))
    }
}
