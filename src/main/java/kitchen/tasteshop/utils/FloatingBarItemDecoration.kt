package kitchen.tasteshop.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kitchen.a.tasteshop.R

/**
 * Group headers for a list: headerList maps the position of each group's first item to its title. A bar
 * is drawn above each such item, and the current group's bar floats at the top, pushed up by the next one.
 */
class FloatingBarItemDecoration(context: Context, private val headerList: LinkedHashMap<Int, String>) : RecyclerView.ItemDecoration() {

    private val barHeight = DensityUtils.dp2px(28f)
    private val textOffset = DensityUtils.dp2px(16f)
    private val barPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.color_app_fragment_bg) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ak_color_80)
        textSize = 14 * context.resources.displayMetrics.scaledDensity
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, if (headerList.containsKey(parent.getChildAdapterPosition(view))) barHeight else 0, 0, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val title = headerList[parent.getChildAdapterPosition(child)] ?: continue
            drawBar(c, parent, child.top - barHeight, title)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val first = parent.getChildAt(0) ?: return
        val position = parent.getChildAdapterPosition(first)
        if (position == RecyclerView.NO_POSITION) return
        val title = headerList.filterKeys { it <= position }.maxByOrNull { it.key }?.value ?: return
        // The next group's first item pushes the floating bar up as it reaches the top.
        val next = parent.getChildAt(1)
        val top = if (next != null && headerList.containsKey(position + 1) && next.top - barHeight < barHeight) next.top - 2 * barHeight else 0
        drawBar(c, parent, top, title)
    }

    private fun drawBar(c: Canvas, parent: RecyclerView, top: Int, title: String) {
        c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), (top + barHeight).toFloat(), barPaint)
        val fm = textPaint.fontMetrics
        c.drawText(title, (parent.paddingLeft + textOffset).toFloat(), top + (barHeight - fm.ascent - fm.descent) / 2, textPaint)
    }
}
