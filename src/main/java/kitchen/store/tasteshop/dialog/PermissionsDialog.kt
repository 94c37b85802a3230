/*
 * Builds a permission prompt from the ak_permissions_dialog layout with a message text and up to
 * two clickable areas, sized to three quarters of the screen width and not closed by outside
 * touches. Callers chain the Builder setters to store the message and listeners, then call create.
 * Create reads those stored values once to fill the text, wire or hide each area and return a new
 * dialog. Setters called after create do not change a dialog that was already built.
 */
package kitchen.store.tasteshop.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kitchen.a.tasteshop.R

class PermissionsDialog : Dialog {
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context) : super(context)

    class Builder(private val context: Context) {//构造参数
        // When a listener is null at create time, the matching area is hidden rather than wired.
        private var leftClickListener: DialogInterface.OnClickListener? = null
        private var rightClickListener: DialogInterface.OnClickListener? = null
        lateinit var dialog: PermissionsDialog

        lateinit var leftLayoutView: LinearLayout
        lateinit var rightLayoutView: RelativeLayout
        // Nullable so that create can skip the text when the layout lacks dialog_content_tv.
        var contentTextView: TextView? = null

        // This is the default when setDialogContent is never called; create copies it into the
        // content text view.
        var contentMessage = ""
        lateinit var contentString :String
        //设置dialog按钮点击事件
        fun setDialogLeftLayout(listener: DialogInterface.OnClickListener?): Builder {
            this.leftClickListener = listener
            return this
        }


        // This setter accepts only a non-null listener, so the right area is hidden only when this
        // is never called.
        fun setDialogRightLayout(listener: DialogInterface.OnClickListener): Builder {
            this.rightClickListener = listener
            return this
        }

        fun setContentMsg(contentString: String): Builder {
            this.contentString = contentString
            return this
        }

        fun setDialogContent(cont: String): Builder {
            this.contentMessage = cont
            return this
        }

        fun create(): PermissionsDialog {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // instantiate the dialog with the custom Theme
            dialog = PermissionsDialog(context, R.style.AKDialogTheme)
            dialog.setCanceledOnTouchOutside(false)
            val layout = inflater.inflate(R.layout.ak_permissions_dialog, null)
            dialog.addContentView(
                layout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            leftLayoutView = layout.findViewById(R.id.dialog_left_layout)
            rightLayoutView = layout.findViewById(R.id.dialog_right_layout)

            contentTextView = layout.findViewById(R.id.dialog_content_tv)
            // The check skips setting text when the view is missing, instead of failing.
            if (contentTextView != null)
                contentTextView?.text = contentMessage


            if (leftClickListener != null) {
                leftLayoutView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The left area reports BUTTON_POSITIVE and passes the built dialog.
                        // Nothing here dismisses it, so the listener decides whether to close it.
                        leftClickListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    }
                })
            } else {
                leftLayoutView.visibility = View.GONE
            }


            if (rightClickListener != null) {
                rightLayoutView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The right area reports BUTTON_NEGATIVE, so a single listener used for
                        // both areas can tell them apart by its which argument.
                        rightClickListener!!.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                    }
                })
            } else {
                // GONE removes the area from layout, so the remaining area can take the freed
                // space.
                rightLayoutView.visibility = View.GONE
            }


            //设置当前Dialog的宽度
            val mDisplay: Display = dialog.window!!.windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams = dialog.window!!.attributes
            //getWidth 已废弃
            lp.width = (mDisplay.width * 0.75).toInt()
            // Assigning the attributes back is what applies the new width to the window.
            dialog.window!!.attributes = lp
            dialog.setContentView(layout)
            return dialog
        }
    }
}
