/*
 * Builds a full-width bottom pop-up from the ak_menu_pop layout, whose two buttons both call the
 * one listener, so that listener must tell them apart by view id. The height is measured up front
 * rather than left to the window, so the pop-up fits its content.
 */
package kitchen.tasteshop.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import kitchen.a.tasteshop.R

/**
 * A bottom pop-up asking to agree (bt_agree) or cancel (bt_cancel); both buttons report to itemsOnClick.
 */
class MenuPopWin(context: Context, itemsOnClick: View.OnClickListener) : PopupWindow(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.ak_menu_pop, null)
        view.findViewById<View>(R.id.bt_agree).setOnClickListener(itemsOnClick)
        view.findViewById<View>(R.id.bt_cancel).setOnClickListener(itemsOnClick)
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // The width spec is exactly the screen width and the height spec is unbounded, so
        // measuredHeight is the content's natural height at full width.
        view.measure(View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        height = view.measuredHeight
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(0))
    }
}
