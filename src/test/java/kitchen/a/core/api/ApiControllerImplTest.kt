/*
 * Starts BackendServer and a BaseActivity holding HostFragment before each test, makes real
 * ApiControllerImpl calls bound to them, and waits for each answer by running the main looper. The
 * test first fetches the region list while the server is up, then stops it. It then checks that
 * getGeo still returns the same data from its cache, while logout and scan report
 * RESPONSE_NET_ERROR.
 */
package kitchen.a.core.api

import com.google.gson.Gson
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import io.reactivex.disposables.Disposable
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.core.ThrowableUtil
import kitchen.a.tasteshop.base.BaseActivity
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

/** ApiControllerImpl's network failure and cache paths (the screen tests take its requests and parsing). */
@RunWith(RobolectricTestRunner::class)
class ApiControllerImplTest {
    private val api = ApiControllerImpl()
    private lateinit var server: BackendServer
    private lateinit var activity: RxAppCompatActivity
    private val fragment = HostFragment()

    /**
     * Keeps the success payload or the failure code and message; done tells await to stop polling.
     */
    class Result : ControllerCallbackListener<NetResponse<*>>() {
        var data: Any? = null
        var failure: Pair<String, String>? = null
        var done = false
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(data: NetResponse<*>) { this.data = data.data; done = true }
        override fun onFailure(strCode: String, msg: String) { failure = strCode to msg; done = true }
    }

    /**
     * Polls the main looper for up to 10000 ms. The extra 50 ms sleep and the last idle let work
     * posted after the callback still run, such as closing the dialog checked at the end. On
     * timeout the Result comes back with done false, and the test's !! on failure throws.
     */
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
        // commitNow attaches the fragment at once, so the calls bound to it find it added.
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun networkFailureReachesTheListenerAndGeoFallsBackToItsCache() {
        // The data are compared as Gson JSON, so equality does not rest on the model classes'
        // equals.
        val regions = Gson().toJson(call { api.getGeo(fragment, it) }.data)
        assertTrue(regions.contains("\"tel\":\"86\""))
        server.stop()
        assertEquals(regions, Gson().toJson(call { api.getGeo(fragment, it) }.data))
        assertEquals(ThrowableUtil.RESPONSE_NET_ERROR, call { api.logout(fragment, it) }.failure!!.first)
        assertEquals(ThrowableUtil.RESPONSE_NET_ERROR, call { api.scan("qr_code", "AKV-0010", activity, it) }.failure!!.first)
        // The scan call is bound to the activity, and the last dialog shown must be closed once
        // that call has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
