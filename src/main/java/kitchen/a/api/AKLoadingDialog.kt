package kitchen.a.api

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import kitchen.a.tasteshop.R

/**
 * A small loading dialog: the circular progress with a message, shown while a request runs.
 */
object AKLoadingDialog {
    fun loadingDialog(context: Context, cancelable: Boolean, msg: String): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.ak_dialog_content_circular_progressbar, null)
        view.setBackgroundResource(R.color.ak_color_ff)
        view.findViewById<TextView>(R.id.dialog_content_message)?.text = msg
        val dialog = Dialog(context, R.style.AKDialogTheme)
        dialog.setContentView(view)
        dialog.setCancelable(cancelable)
        return dialog
    }
}
