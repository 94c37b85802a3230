/*
 * Builds a white dialog with optional left and right action areas. Builder only stores the click
 * listeners. create then does everything in one pass: it inflates the layout, wires each area to
 * its listener or hides it, and sizes the window to part of the screen width. Setters must be
 * called before create, because the listeners are read only there.
 */
package kitchen.a.tasteshop.promptbox

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import kitchen.a.tasteshop.R

class AKWhiteDialog : Dialog {

    /**
     * create uses this theme constructor to apply AKDialogTheme.
     */
    constructor(context: Context, theme: Int) : super(context, theme) {}

    constructor(context: Context) : super(context) {}

    /**
     * Helper class for creating a custom dialog
     */
    class Builder(private val context: Context) {
        private var dialogLeftLayoutClickListener: DialogInterface.OnClickListener? = null
        private var dialogRightLayoutClickListener: DialogInterface.OnClickListener? = null
        /**
         * These are set by create and reading them earlier throws; each create call replaces them
         * with a new dialog and views.
         */
        lateinit var dialog: AKWhiteDialog
        lateinit var dialogLeftLayoutView: LinearLayout
        lateinit var dialogRightLayoutView: RelativeLayout

        /**
         * Set the Dialog button layout
         */
        fun setDialogLeftLayout(listener: DialogInterface.OnClickListener?): Builder {
            // Passing null here makes create hide the left area.
            this.dialogLeftLayoutClickListener = listener
            return this
        }


        /**
         * Set the Dialog button layout
         */
        fun setDialogRightLayout(listener: DialogInterface.OnClickListener): Builder {
            this.dialogRightLayoutClickListener = listener
            return this
        }

        /**
         * Create the custom dialog
         */
        fun create(): AKWhiteDialog {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // instantiate the dialog with the custom Theme
            dialog = AKWhiteDialog(context, R.style.AKDialogTheme)
            // Outside touches do not close the dialog, but the back key still can unless
            // cancelable is changed.
            dialog.setCanceledOnTouchOutside(false)
            val layout = inflater.inflate(R.layout.ak_white_dialog, null)
            dialog.addContentView(
                layout, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            dialogLeftLayoutView = layout.findViewById(R.id.dialog_left_layout)
            dialogRightLayoutView = layout.findViewById(R.id.dialog_right_layout)
            // The left area reports BUTTON_POSITIVE and the right reports BUTTON_NEGATIVE. Neither
            // click dismisses the dialog, so the listener must do that itself.
            if (dialogLeftLayoutClickListener != null) {
                dialogLeftLayoutView.setOnClickListener { view: View? ->
                    dialogLeftLayoutClickListener!!.onClick(
                        dialog,
                        DialogInterface.BUTTON_POSITIVE
                    )
                }
            } else {
                // With no listener, the area is removed from the layout and takes no space.
                dialogLeftLayoutView.visibility = View.GONE
            }
            if (dialogRightLayoutClickListener != null) {
                dialogRightLayoutView.setOnClickListener { view: View? ->
                    dialogRightLayoutClickListener!!.onClick(
                        dialog,
                        DialogInterface.BUTTON_NEGATIVE
                    )
                }
            } else {
                dialogRightLayoutView.visibility = View.GONE
            }
            val d = dialog.window!!.windowManager.defaultDisplay  //为获取屏幕宽、高
            val p = dialog.window!!.attributes  //获取对话框当前的参数值
            // For example, a display 1080 px wide gives a dialog 810 px wide.
            p.width = (d.width * 0.75).toInt() //宽度设置为屏幕的0.75
            // The changed attributes take effect only once they are written back to the window.
            dialog.window!!.attributes = p
            dialog.setContentView(layout)
            return dialog
        }
    }
}
