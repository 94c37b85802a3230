package kitchen.tasteshop.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * A WebView that takes part in nested scrolling: vertical drags are offered to the scrolling parent
 * first, and what the page does not use is passed on to it.
 */
class NestedScrollWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private var lastY = 0
    private val consumed = IntArray(2)
    private val offset = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                var dy = lastY - y
                lastY = y
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) dy -= consumed[1]
                val before = scrollY
                val handled = super.onTouchEvent(event)
                val used = scrollY - before
                dispatchNestedScroll(0, used, 0, dy - used, offset)
                return handled
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        return super.onTouchEvent(event)
    }
}
