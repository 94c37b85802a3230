package kitchen.libutils.toast

import android.content.Context
import android.widget.Toast

object ToastHelper {

    private var toast: Toast? = null

    fun showToast(context: Context, content: String) {
        // One toast is reused, so a new message replaces the visible text.
        if (toast == null) {
            // The application context: the kept toast holds no screen that may close.
            toast = Toast.makeText(context.applicationContext, content, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(content)
        }
        toast!!.show()
    }
}
