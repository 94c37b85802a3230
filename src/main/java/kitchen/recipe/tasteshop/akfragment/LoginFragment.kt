/*
 * Runs sign-in by SMS. onViewCreated shows the default country code, observes the shared
 * countryViewModel for the picker's choice, and fetches the region list that the picker needs.
 * sendCode and login check the phone field, then call the controller with the selected country's
 * code and tel. A sent code starts a countdown that re-posts itself through handler once a second.
 * A successful login replaces the stored user and publishes it. countryModel and countDown are
 * shared by these methods, and pending ticks are removed in onDestroyView.
 */
package kitchen.recipe.tasteshop.akfragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.Disposable
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.model.CountryModel
import kitchen.a.model.RegionModel
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akfragment.ChooseTheCountryFragment
import kitchen.a.tasteshop.base.AKApplication
import kitchen.libutils.toast.ToastHelper
import kitchen.libutils.view.TopBarContain
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.RealmOperationHelper

/**
 * Sign-in by SMS: the country code (chosen from the getGeo regions), the phone number, a text or voice
 * code, then login; the user is stored and BindVM.userViewModel tells the pages.
 */
class LoginFragment : AKFragment() {
    /**
     * Stays null until getGeo succeeds; until then, or after a failure, tapping the country code
     * does nothing.
     */
    var regionModels: ArrayList<RegionModel>? = null
    /**
     * Used until a country is picked; its tel "86" is shown as "+86".
     */
    var countryModel = CountryModel("中国", "CN", "China", "86")
    /** Seconds left before a code can be asked for again. */
    var countDown = 0
    /**
     * Runs on the main looper, so showCountDown touches views on the UI thread; messages with any
     * other what are consumed and ignored.
     */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == AKConfig.MSG_TIMER) showCountDown()
        true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_login, container, false)
        // Wraps the inflated layout in a title bar whose back icon pops this page.
        return TopBarContain(akActivity).setTitle(getString(R.string.fragment_login_title))
            .setLeftIcon(R.mipmap.icon_titlebar_back, View.OnClickListener { backStack() })
            .setActivity(akActivity).setImmersive(true)
            .wrap(contentView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()
        showCountry()
        // Only non-null choices replace countryModel and redraw the code.
        AKApplication.holder.getBindVM().countryViewModel.observe(this, Observer<CountryModel> {
            if (it != null) {
                countryModel = it
                showCountry()
            }
        })
        AKApplication.holder.controller.getGeo(this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                // On failure nothing is set, so the picker never opens.
                regionModels = Gson().fromJson(Gson().toJson(data.data), object : TypeToken<ArrayList<RegionModel>>() {}.type)
            }

            override fun onFailure(strCode: String, msg: String) {}
        })
        view.findViewById<View>(R.id.tv_country_code).setOnClickListener {
            regionModels?.let { addFragment(createFragmentDataList(ChooseTheCountryFragment::class.java, it)!!) }
        }
        view.findViewById<View>(R.id.tv_send_code).setOnClickListener { sendCode(false) }
        view.findViewById<View>(R.id.tv_voice_code).setOnClickListener { sendCode(true) }
        view.findViewById<View>(R.id.tv_login).setOnClickListener { login() }
    }

    fun showCountry() {
        requireView().findViewById<TextView>(R.id.tv_country_code).text = "+" + countryModel.tel
    }

    /**
     * Read fresh on every call, so edits made after sending a code are used.
     */
    fun phone(): String = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()

    /** Asks for a code by text, or by a voice call, then counts down before the next one. */
    fun sendCode(voice: Boolean) {
        // Only emptiness is checked; the number's format is left to the server.
        if (phone().isEmpty()) {
            ToastHelper.showToast(akActivity, getString(R.string.fragment_login_phone_empty))
            return
        }
        val listener = object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                ToastHelper.showToast(akActivity, getString(R.string.fragment_login_send_suc))
                // For example, 60 shows the resend text with 60, drops to 59 and posts the next
                // tick.
                countDown = 60
                showCountDown()
            }

            override fun onFailure(strCode: String, msg: String) {
                ToastHelper.showToast(akActivity, msg)
            }
        }
        // Both kinds send the country code (e.g. "CN"), its tel (e.g. "86") and the number.
        if (voice) AKApplication.holder.controller.voiceSms(this, countryModel.code, countryModel.tel, phone(), listener)
        else AKApplication.holder.controller.sendSms(this, countryModel.code, countryModel.tel, phone(), listener)
    }

    fun showCountDown() {
        // A tick that arrives after the view is gone returns here and posts no further tick.
        val view = view ?: return
        val tvSend = view.findViewById<TextView>(R.id.tv_send_code)
        // Trace from 2: the button shows 2 and becomes 1, then shows 1 and becomes 0, and the next
        // tick shows the send text with no repost.
        tvSend.text = if (countDown > 0) getString(R.string.fragment_login_resend, countDown) else getString(R.string.fragment_login_send_code)
        tvSend.isEnabled = countDown == 0
        // Both send buttons stay disabled while any countdown remains.
        view.findViewById<View>(R.id.tv_voice_code).isEnabled = countDown == 0
        if (countDown > 0) {
            countDown--
            handler.sendEmptyMessageDelayed(AKConfig.MSG_TIMER, AKConfig.TIME_INTERVAL)
        }
    }

    fun login() {
        val code = requireView().findViewById<EditText>(R.id.et_code).text.toString().trim()
        if (phone().isEmpty()) {
            ToastHelper.showToast(akActivity, getString(R.string.fragment_login_phone_empty))
            return
        }
        if (code.isEmpty()) {
            ToastHelper.showToast(akActivity, getString(R.string.fragment_login_code_empty))
            return
        }
        AKApplication.holder.controller.loginSms(this, countryModel.code, countryModel.tel, phone(), code, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                val user = Gson().fromJson(Gson().toJson(data.data), SmsModelRealm::class.java)
                val helper = RealmOperationHelper.getInstance(AKApplication.holder.getRealm())
                // Clearing first leaves exactly one stored user.
                helper.deleteAll(SmsModelRealm::class.java)
                helper.addOrUpdate(user)
                // Observers, such as the Mine tab, refresh from this value.
                AKApplication.holder.getBindVM().userViewModel.value = user
                ToastHelper.showToast(akActivity, getString(R.string.fragment_login_suc))
                backStack()
            }

            override fun onFailure(strCode: String, msg: String) {
                ToastHelper.showToast(akActivity, msg)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending ticks so no countdown step runs after the view is destroyed.
        handler.removeMessages(AKConfig.MSG_TIMER)
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
