/*
 * Builds a dialog, 75% of the display wide, that shows a web page in a NestedScrollWebView and
 * acts on two named calls registered for that page. Callers fill the Builder with setDialogData
 * and, optionally, setDialogLeftLayout, then call create. create reads url and the listener, and
 * the handlers later use fragmentManager, so those setters must run first. "showPanel" pushes a
 * PanelFragment onto the back stack and "showKitchenware" opens a link from the call's data in an
 * outside viewer; both then dismiss the dialog.
 */
package kitchen.store.tasteshop.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import kitchen.a.model.WebViewBaseModel
import kitchen.a.tasteshop.R
import kitchen.recipe.tasteshop.akfragment.AKFragment
import kitchen.recipe.tasteshop.akfragment.PanelFragment
import kitchen.a.tasteshop.drekkar.Drekkar
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.NestedScrollWebView

class SkipTipDialog : Dialog {

    public constructor(context: Context) : super(context)

    public constructor(context: Context, theme: Int) : super(context, theme)


    /**
     * Helper class for creating a custom dialog
     */
    class Builder(val context: Context) {

        lateinit var dialog: SkipTipDialog
        private var dialogLeftLayoutClickListener: DialogInterface.OnClickListener? = null
        lateinit var webview: NestedScrollWebView
        lateinit var rlLeftBtn: RelativeLayout
        var fragment: AKFragment? = null
        var fragmentManager: FragmentManager? = null
        var url = ""

        fun setDialogLeftLayout(dialogLeftLayoutClickListener: DialogInterface.OnClickListener?): Builder {
            this.dialogLeftLayoutClickListener = dialogLeftLayoutClickListener
            return this
        }

        // fragmentManager may be null here, but addFragment then throws a NullPointerException
        // when showPanel is called.
        fun setDialogData(url:String, fragmentManager: FragmentManager?, fragment: AKFragment): Builder{
            this.url = url
            this.fragmentManager = fragmentManager
            this.fragment = fragment
            return this
        }

        fun addFragment(fragment: Fragment) {
            // The fragment goes into R.id.contain, tagged with its class name and put on the back
            // stack, so Back removes it again.
            fragmentManager!!.beginTransaction()?.add(R.id.contain, fragment, fragment.javaClass.name)
                    ?.addToBackStack(null)
                    ?.commit()
        }

        // Only valid after create; before that the lateinit field throws
        // UninitializedPropertyAccessException.
        fun getDialogWebView(): NestedScrollWebView {
            return webview
        }

        fun create(): SkipTipDialog {
            val inflater = context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // instantiate the dialog with the custom Theme
            dialog = SkipTipDialog(context, R.style.AKRechargeDialogTheme)
            // A tap outside the dialog window does not cancel it.
            dialog.setCanceledOnTouchOutside(false)
            val layout = inflater.inflate(R.layout.ak_dialog_skip_tip, null)
            dialog.addContentView(layout,
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
            webview = layout.findViewById(R.id.webview)
            rlLeftBtn = layout.findViewById(R.id.rl_left_btn)

            // Remote inspection of page contents is on only for debuggable builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            val webSettings = webview.settings
            webSettings?.javaScriptEnabled = true
            webSettings?.blockNetworkImage = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            webview.settings.javaScriptEnabled = true
            webview.settings.domStorageEnabled = true
            // url is read at this point, so a url set after create is never loaded.
            webview.loadUrl(url)

            //定义前端需要调取的方法
            Drekkar.getDefault(this, webview) { bus ->
                bus.register("showPanel") { _, _ ->
                    val bundle = Bundle()
                    bundle.putString(AKConfig.SKIP_TYPE, AKConfig.SKIP_TYPE)
                    addFragment(AKFragment.createFragment(PanelFragment::class.java, bundle)!!)
                    // commit only schedules the transaction, so the fragment is added after this
                    // dismiss has run.
                    dialog.dismiss()
                }
                bus.register("showKitchenware") { s: String?, data ->
                    val gson = com.google.gson.Gson()
                    // The call's data is turned into text and parsed by Gson as WebViewBaseModel,
                    // and contents.url gives the link to open.
                    val urls = gson.fromJson(data.toString(), WebViewBaseModelToken().type) as WebViewBaseModel
                    val url = urls.contents?.url
                    val content_url = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, content_url)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector leaves only the action, category and URI to
                    // decide which activity opens the link.
                    intent.component = null
                    intent.selector = null
                    context.startActivity(intent)
                    dialog.dismiss()
                }
            }


            dialogLeftLayoutClickListener?.let {
                // A click reports BUTTON_POSITIVE with this dialog; with no listener the button is
                // GONE and takes no layout space.
                rlLeftBtn.setOnClickListener { dialogLeftLayoutClickListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE) }
            } ?: let {
                rlLeftBtn.visibility = View.GONE
            }

            //set dialog width
            val defaultDisplay = dialog.window!!.windowManager.defaultDisplay
            val lp = dialog.window!!.attributes
            // For example, a display 1080 px wide gives a dialog width of 810 px.
            lp.width = (defaultDisplay.width * 0.75).toInt()
            dialog.window!!.attributes = lp

            dialog.setContentView(layout)
            return dialog
        }
    }
}
