package kitchen.a.core.api

import com.google.gson.Gson
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import io.reactivex.disposables.Disposable
import kitchen.a.api.Api
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.core.ThrowableUtil
import kitchen.a.model.FirmwareCheckModel
import kitchen.a.model.ScanModel
import kitchen.a.model.SearchModel
import kitchen.a.model.StepModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.base.BaseActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.BackendServer

/** The fragment the requests are bound to. */
class HostFragment : RxFragment()

/** The requests ApiControllerImpl builds from its arguments, its parsing into the app's models, its failure and cache paths. */
@RunWith(RobolectricTestRunner::class)
class ApiControllerImplTest {
    private val api = ApiControllerImpl()
    private lateinit var server: BackendServer
    private lateinit var activity: RxAppCompatActivity
    private val fragment = HostFragment()
    private val SERVER_ERROR = ThrowableUtil.RESPONSE_NET_SUCCESS_ERROR

    class Result : ControllerCallbackListener<NetResponse<*>>() {
        var data: Any? = null
        var failure: Pair<String, String>? = null
        var done = false
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(data: NetResponse<*>) { this.data = data.data; done = true }
        override fun onFailure(strCode: String, msg: String) { failure = strCode to msg; done = true }
    }

    private fun await(r: Result): Result {
        val end = System.currentTimeMillis() + 10000
        while (!r.done && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
        return r
    }

    private fun call(request: (Result) -> Unit) = await(Result().also(request))

    @Before
    fun setUp() {
        server = BackendServer.start()
        activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun searchSendsTextPageAndTypeAndParsesTheResults() {
        assertEquals(listOf("chicken", "bread", "cake", "roast"), call { api.getHotSearch(fragment, it) }.data)
        fun search(q: String, page: Int, type: String?) =
                Gson().fromJson(Gson().toJson(call { api.searchV2(q, page, type, fragment, it) }.data), SearchModel::class.java)
        val chicken = search("chicken", 1, null)
        assertEquals(listOf(101), chicken.recipes!!.map { it.id })
        assertEquals("Wang Fang", chicken.recipes!![0].chef!!.name)
        assertEquals(listOf(201), chicken.articles!!.map { it.id })
        val page2 = search("a", 2, "recipe")
        assertEquals(listOf(103), page2.recipes!!.map { it.id })
        assertEquals(null, page2.chefs)
    }

    @Test
    fun smsSignInSendsThePhoneAndCodeAndParsesTheUser() {
        val sent = Result()
        api.sendSms(fragment, "CN", "86", "13800000000", sent)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(await(sent).failure == null)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // the development channel: the server tells the code it sent
        val last = OkHttpClient().newCall(Request.Builder().url(Api.HOST + "/sms/last?mobile=13800000000").build()).execute().body()!!.string()
        val code = (Gson().fromJson(last, NetResponse::class.java).data as Map<*, *>)["code"] as String
        assertEquals(SERVER_ERROR to "wrong verification code", call { api.loginSms(fragment, "CN", "86", "13800000000", if (code == "000000") "111111" else "000000", it) }.failure)
        val user = call { api.loginSms(fragment, "CN", "86", "13800000000", code, it) }.data as SmsModelRealm
        assertEquals("13800000000", user.mobile)
        assertFalse(user.access_token.isNullOrEmpty())
    }

    @Test
    fun scanAndRedeemSendTheCodeAndParseTheScanModel() {
        val voucher = (call { api.scan("qr_code", "AKV-0010", activity, it) }.data as ScanModel)
        assertEquals("recharge", voucher.type)
        assertEquals(1000, voucher.content!!.amount)
        assertEquals(2, voucher.content!!.status)
        assertEquals(null, call { api.getWalletRedeem("AKV-0010", activity, it) }.failure)
        assertEquals(SERVER_ERROR to "unknown code", call { api.scan("qr_code", "nope", activity, it) }.failure)
    }

    @Test
    fun recipeDownloadParsesTheStepsAndTheRecipeCallsCarryTheirIds() {
        val step = call { api.download(101, fragment, it) }.data as StepModel
        assertEquals(listOf(1, 2, 3, 4), step.resources.map { it.prompt })
        assertEquals(40, step.bin.split(",").size)
        assertTrue(step.hasBin)
        assertEquals(null, call { api.addRecipeCooked(101, activity, it) }.failure)
        assertEquals(1.0, (call { api.cookingLog("SN0001", "log", 101, true, fragment, it) }.data as Map<*, *>)["id"])
        assertEquals("SN0001", (call { api.oven_activate("SN0001", "2", "62", fragment, it) }.data as Map<*, *>)["serial_number"])
    }

    @Test
    fun firmwareCheckSendsTheOvensAndParsesTheirUpdates() {
        val oven = DeviceModelRealm().apply { serial_num = "SN0"; hardware_num = "2"; software_num = "62" }
        val check = call { api.firmwareUpdate(listOf(oven), activity, it) }.data as FirmwareCheckModel
        assertTrue(check.ovens.single().need_update)
        assertEquals("SN0 63", check.ovens[0].sn + " " + check.ovens[0].version)
        assertTrue(check.ovens[0].url!!.endsWith(".cyacd"))
    }

    @Test
    fun networkFailureReachesTheListenerAndGeoFallsBackToItsCache() {
        val regions = Gson().toJson(call { api.getGeo(fragment, it) }.data)
        assertTrue(regions.contains("\"tel\":\"86\""))
        server.stop()
        assertEquals(regions, Gson().toJson(call { api.getGeo(fragment, it) }.data))
        assertEquals(ThrowableUtil.RESPONSE_NET_ERROR, call { api.logout(fragment, it) }.failure!!.first)
        assertEquals(ThrowableUtil.RESPONSE_NET_ERROR, call { api.scan("qr_code", "AKV-0010", activity, it) }.failure!!.first)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
