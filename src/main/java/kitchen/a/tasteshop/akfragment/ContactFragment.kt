/*
 * Builds a contact screen that wraps its layout in a top bar with a back icon and shows the app's
 * version and build number. Four rows each start one action built from string resources. The first
 * copies a fixed text to the clipboard and shows a toast. The second opens an email composer
 * through a chooser, and the third opens the dialer with a number filled in. The fourth pushes a
 * WebViewFragment for a fixed address. No state is kept between clicks; each handler builds its
 * intent or fragment anew.
 */
package kitchen.a.tasteshop.akfragment

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kitchen.libutils.toast.ToastHelper
import kitchen.libutils.view.TopBarContain
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.WebViewFragment

class ContactFragment : AKFragment() {
    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        val contentView = inflater.inflate(R.layout.fragment_contact, container, false)
        val topBarContain = TopBarContain(akActivity).setLeftIcon(R.mipmap.icon_titlebar_back, View.OnClickListener {
            backStack()
        })
        val topBar = topBarContain.setTitle(getString(R.string.ak_bar_title_contact_us))
            .setActivity(akActivity).setImmersive(true)
        return topBar.wrap(contentView)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initImmersionBarAlpha()

        val tv_about_version = requireView().findViewById<TextView>(R.id.tv_about_version)
        // With version name 1.2 and build number 34 this reads "Version 1.2  (Build 34)", with two
        // spaces before the bracket.
        tv_about_version.text = "Version ${AKApplication.holder.getVersionName()}  (Build ${AKApplication.holder.getBuildNumber()})"

        requireView().findViewById<TextView>(R.id.icon_about_wechat).setOnClickListener {
            val cmb = akActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.text = getString(R.string.fragment_contact_text2) // 将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
            ToastHelper.showToast(akActivity, getString(R.string.fragment_contact_copy_suc))
        }

        requireView().findViewById<TextView>(R.id.tv_about_email).setOnClickListener {
            // A mailto URI makes the text resource the recipient; with ACTION_SENDTO, only apps
            // that handle mailto are offered.
            val uri = Uri.parse("mailto:${getString(R.string.fragment_contact_text4)}")
            val ccAddresses = arrayOf("${getString(R.string.fragment_contact_text4)}")
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            intent.putExtra(Intent.EXTRA_CC, ccAddresses)  // 抄送人
            intent.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分") // 主题
            intent.putExtra(Intent.EXTRA_TEXT, "这是邮件的正文部分") // 正文
            // The chooser lets the user pick a mail app on each click instead of using a saved
            // default.
            startActivity(Intent.createChooser(intent, "请选择邮件类应用"))
        }
        requireView().findViewById<TextView>(R.id.tv_about_phone).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call
            // itself.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${getString(R.string.fragment_contact_text6)}"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.tv_about_1).setOnClickListener {
            // The address is carried in a WebViewModel, which createFragment takes as the new
            // fragment's data.
            val webViewModel = WebViewModel()
            webViewModel.url = "http://m.shop.example/"
            val webViewFragment = createFragment(WebViewFragment::class.java, webViewModel)
            // createFragment returns a nullable fragment, and a null result throws here.
            addFragment(webViewFragment!!)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed() : Boolean {
        return false
    }

}
