/*
 * Shows the account tab. onViewCreated writes the version line and wires each row to open a page
 * or to log out. It also subscribes showUser to userViewModel, so a login or logout anywhere
 * refreshes the user row. showUser reads the stored user from the application holder, not the
 * LiveData value. logout clears the store only after the server succeeds, then sets userViewModel
 * to null, which triggers showUser.
 */
package kitchen.recipe.tasteshop.akfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import io.reactivex.disposables.Disposable
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.realm.SmsModelRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.akfragment.ContactFragment
import kitchen.a.tasteshop.akfragment.LanguageFragment
import kitchen.a.tasteshop.base.AKApplication
import kitchen.libutils.toast.ToastHelper
import kitchen.tasteshop.utils.RealmOperationHelper

/**
 * Third tab: the signed-in user (a tap signs in when nobody is), devices, language, contact, sign out
 * and the app version.
 */
class MineFragment : AKFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()
        // For example, version name 1.2 and build 34 give "Version 1.2  (Build 34)".
        view.findViewById<TextView>(R.id.tv_mine_version).text = "Version ${AKApplication.holder.getVersionName()}  (Build ${AKApplication.holder.getBuildNumber()})"
        // While signed in, tapping the user row does nothing.
        view.findViewById<View>(R.id.tv_mine_user).setOnClickListener { if (!AKApplication.holder.isLogin()) open(LoginFragment::class.java) }
        view.findViewById<View>(R.id.tv_mine_device).setOnClickListener { open(DeviceManagementFragment::class.java) }
        view.findViewById<View>(R.id.tv_mine_language).setOnClickListener { open(LanguageFragment::class.java) }
        view.findViewById<View>(R.id.tv_mine_contact).setOnClickListener { open(ContactFragment::class.java) }
        view.findViewById<View>(R.id.tv_mine_logout).setOnClickListener { logout() }
        // The emitted value is ignored; showUser re-reads the stored user.
        AKApplication.holder.getBindVM().userViewModel.observe(this, Observer<SmsModelRealm> { showUser() })
        showUser()
    }

    fun showUser() {
        val user = AKApplication.holder.getSmsModelRealm()
        // With no stored user, the row shows the sign-in prompt instead of a number.
        requireView().findViewById<TextView>(R.id.tv_mine_user).text = user?.mobile ?: getString(R.string.fragment_mine_login)
        // Sign out is hidden when no one is signed in.
        requireView().findViewById<View>(R.id.tv_mine_logout).visibility = if (user != null) View.VISIBLE else View.GONE
    }

    /** The server ends the session; then the stored user is removed and the pages are told. */
    fun logout() {
        AKApplication.holder.controller.logout(this, object : ControllerCallbackListener<NetResponse<*>>() {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(data: NetResponse<*>) {
                // On failure nothing is deleted; the message is toasted and the user stays signed
                // in.
                RealmOperationHelper.getInstance(AKApplication.holder.getRealm()).deleteAll(SmsModelRealm::class.java)
                AKApplication.holder.getBindVM().userViewModel.value = null
            }

            override fun onFailure(strCode: String, msg: String) {
                ToastHelper.showToast(akActivity, msg)
            }
        })
    }

    /** Opens a page over this tab, without the bottom bar. */
    fun open(c: Class<out Fragment>) {
        // No data is passed, so the page opens without arguments.
        addFragment(createFragment(c, null)!!)
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
