/*
 * Drives the recipe detail page end to end under Robolectric. A recipe is opened through the list
 * page's JavaScript bridge, and cooking is started on the detail page. The test then pumps the
 * media download service and the main looper until the cooking screen is launched. Finally it
 * checks the cached media, the bytes written to the oven and the intent handed to the cooking
 * screen. Each test first builds an OvenRig with the backend server. close undoes the rig's shared
 * state after every test.
 */
package kitchen.recipe.tasteshop.akfragment

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import java.io.File
import java.util.concurrent.TimeUnit
import kitchen.a.api.Api
import kitchen.a.model.StepModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.drekkar.EventBus
import kitchen.a.tasteshop.shown
import kitchen.a.tasteshop.ui.CookingActivity
import kitchen.a.tasteshop.ui.MainActivity
import kitchen.tasteshop.service.OvenRig
import kitchen.tasteshop.utils.AKConfig
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RecipeDetailFragmentTest {
    /**
     * Assigned as the first step of every test; close relies on it being set.
     */
    private lateinit var rig: OvenRig

    @After
    fun close() {
        // The downloader binds its service while cook runs; unbinding here keeps that binding from
        // outliving the test.
        FileDownloader.getImpl().unBindService()
        rig.close()
    }

    /** Posts a message on a page's bridge as its script does. */
    private fun post(page: AKFragment, message: String, data: String = "") {
        // Runs pending main-thread work first, so the fragment's view exists and its page has been
        // loaded before the URL is read.
        ShadowLooper.idleMainLooper()
        val webView = page.requireView().findViewById<WebView>(R.id.webview)
        // The bridge object is registered under the name carried in the loaded URL's bridgeName
        // parameter; the !! fails the test if the URL lacks it.
        val name = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("bridgeName")!!
        (shadowOf(webView).getJavascriptInterface(name) as EventBus).postMessage(message, data)
        // Idles again so the fragment changes and UI work that the message triggers have run
        // before the caller looks at the shown page.
        ShadowLooper.idleMainLooper()
    }

    /** Opens recipe [id] from the recipe list and cooks it: returns the cooking screen's intent. */
    private fun cook(main: MainActivity, id: Int): Intent {
        // Checking the second bottom tab shows the recipe list page, whose bridge accepts
        // showRecipe.
        main.findViewById<RadioButton>(R.id.rb_home_bottom2).isChecked = true
        // For id 101 the JSON's url is Api.MOBILE + "recipe/101". Once it is handled, the shown
        // page is a RecipeDetailFragment, which the next cast requires.
        post(shown(main) as AKFragment, "showRecipe", """{"contents":{"id":$id,"url":"${Api.MOBILE}recipe/$id","from":"list"}}""")
        post(shown(main) as RecipeDetailFragment, "startCooking")
        // The media downloader's service (in the app's process) is started as the system would start it; it
        // hands its callbacks to the main thread in batches 10 ms apart, so the clock moves on too.
        repeat(500) {
            // peek leaves the intent queued; only once an activity has started is it taken and
            // returned.
            if (shadowOf(main).peekNextStartedActivity() != null) return shadowOf(main).nextStartedActivity
            // Each start request the app made is turned into a created service that receives
            // onStartCommand with flags 0 and start id 1.
            shadowOf(rig.app).nextStartedService?.let { Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, it).create().startCommand(0, 1) }
            // 20 ms of looper time per round covers the 10 ms batch gap; the real sleep lets the
            // downloader's threads move on. 500 rounds take at least 5 s.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // Reached only if no activity started within all 500 rounds.
        throw AssertionError("timed out")
    }

    @Test
    fun cookingDownloadsTheRecipeAndItsMediaSendsTheProgramRowsAndOpensTheCookingScreen() {
        rig = OvenRig(withServer = true)
        val main = rig.main()
        rig.service.connect(rig.oven.device())
        val intent = cook(main, 101)

        // list() returns null if the folder was never made, and the !! then fails the test.
        val media = File(AKApplication.getRootPath() + "video-cache/101").list()!!.toSet()
        assertEquals(13, media.size)
        assertTrue(media.containsAll(listOf("101-1.mp4", "101-1.png", "101-4.mp3", "101-10.mp3")))
        val model = intent.getSerializableExtra(AKConfig.BASE_MODEL) as StepModel
        // bin is a comma-separated list of decimal numbers; toByte keeps the low 8 bits, so 200
        // would become -56. The oven's program must begin with these 40 bytes.
        assertArrayEquals(model.bin.split(",").map { it.toInt().toByte() }.toByteArray(), rig.oven.program().copyOf(40))
        assertEquals(54, rig.oven.program().size)
        assertArrayEquals(byteArrayOf(88, 4), rig.oven.writes().last())
        // The default true makes a missing extra fail, so the extra must be present and false.
        assertFalse(intent.getBooleanExtra(AKConfig.IS_DEBUG_UNCONNECT, true))
        // The cooking screen is built from the very intent MainActivity started, so it reads the
        // same StepModel.
        val cooking = Robolectric.buildActivity(CookingActivity::class.java, intent).setup().get()
        assertEquals(6, cooking.cookingAdapter!!.data.size)
        assertEquals(View.VISIBLE, cooking.findViewById<Button>(R.id.btn_cooking_sure).visibility)
    }

    @Test
    fun aRecipeWithoutAProgramIsCookedByHandWithTheOvenConnected() {
        rig = OvenRig(withServer = true)
        val main = rig.main()
        rig.service.connect(rig.oven.device())
        // With default false only an explicit true passes; although the oven is connected, nothing
        // is written for recipe 103.
        assertTrue(cook(main, 103).getBooleanExtra(AKConfig.IS_DEBUG_UNCONNECT, false))
        assertTrue(rig.oven.writes().isEmpty())
    }

    @Test
    fun withoutAnOvenTheRecipeIsCookedByHand() {
        rig = OvenRig(withServer = true)
        // No connect call is made here, so the oven never joins, yet cook still returns the
        // cooking screen's intent.
        val intent = cook(rig.main(), 102)
        assertTrue(intent.getBooleanExtra(AKConfig.IS_DEBUG_UNCONNECT, false))
        assertTrue(rig.oven.writes().isEmpty())
    }
}
