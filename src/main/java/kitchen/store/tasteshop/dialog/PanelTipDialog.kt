/*
 * Builds a tip dialog from the ak_panel_tip layout with one optional button, sized to three
 * quarters of the screen width and not closed by touches outside it. Callers chain
 * setDialogLeftLayout on the Builder and then call create, which inflates the layout, wires the
 * button to the stored listener or hides it, and returns a new dialog. The listener must be set
 * before create, because create reads it only once, while wiring the button.
 */
package kitchen.store.tasteshop.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Build
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.RelativeLayout
import kitchen.a.tasteshop.R

class PanelTipDialog : Dialog{
    /**
     * Builder.create uses this form with the recharge dialog theme, while the one-argument form
     * keeps the platform default theme.
     */
    constructor(context: Context,themeResId: Int) : super(context, themeResId)
    constructor(context: Context) : super(context)

    class Builder(val context: Context){//构造参数

        // When this is null, create hides the button instead of wiring it.
        private var leftClickListener: DialogInterface.OnClickListener? = null

        // Assigned anew on each create call; reading it before the first create throws, since it
        // is lateinit.
        lateinit var dialog: PanelTipDialog
        lateinit var leftButton:RelativeLayout

        //设置dialog按钮点击事件
        fun setDialogLeftLayout(listener: DialogInterface.OnClickListener?):Builder{
            this.leftClickListener = listener
            return this
        }


        fun create(): PanelTipDialog{
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // instantiate the dialog with the custom Theme
            dialog = PanelTipDialog(context, R.style.AKRechargeDialogTheme)
            dialog.setCanceledOnTouchOutside(false)
            val layout = inflater.inflate(R.layout.ak_panel_tip, null)

            dialog.addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            leftButton = layout.findViewById(R.id.rl_left_btn)

            // Remote inspection of page contents is on only for debuggable builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }


            if (leftClickListener != null) {
                leftButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The left button is reported as BUTTON_POSITIVE together with the dialog.
                        // Nothing here dismisses the dialog, so the listener must close it if
                        // needed.
                        leftClickListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    }
                })
            } else {
                // GONE removes the button from layout, so it also takes no space.
                leftButton.visibility = View.GONE}


            //设置当前Dialog的宽度
            val mDisplay: Display = dialog.window!!.windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams = dialog.window!!.attributes
            //getWidth 已废弃
            lp.width = (mDisplay.width * 0.75).toInt()
            // Assigning the attributes back applies the changed width to the window.
            dialog.window!!.attributes=lp
            dialog.setContentView(layout)
            return dialog
        }
    }
}
