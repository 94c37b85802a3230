/*
 * A vertical LinearLayout whose first child is a fixed-height white bar holding an optional back
 * icon, a centred title and an optional text button; wrap() adds the page content below it. Each
 * setter changes one part and returns the same view, so calls chain freely. The one exception is
 * setImmersive, which reads whatever setActivity stored at the moment it runs.
 */
package kitchen.libutils.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * A page with a title bar (back icon, title, right text button) above its content. The builder calls
 * return this view, so the page's onCreateView returns the result of wrap(content).
 */
class TopBarContain(context: Context) : LinearLayout(context) {

    private val bar = RelativeLayout(context)
    private val leftView = ImageView(context)
    private val titleView = TextView(context)
    private val rightView = TextView(context)
    private var activity: Activity? = null

    /**
     * Reads back what the right button shows, whether set by setRightText or setRightTextColor.
     */
    val rightText: String
        get() = rightView.text.toString()

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        // Sizes are in dp scaled by density: at density 3, the bar is 132 px high and the side
        // padding is 36 px.
        val barHeight = (44 * density).toInt()
        val padding = (12 * density).toInt()
        bar.setBackgroundColor(Color.WHITE)
        leftView.setPadding(padding, 0, padding, 0)
        // The left icon and the right button stay hidden until setLeftIcon or setRightText gives
        // them content and a listener.
        leftView.visibility = View.GONE
        bar.addView(leftView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, barHeight).apply { addRule(RelativeLayout.ALIGN_PARENT_LEFT) })
        titleView.textSize = 17f
        titleView.setTextColor(Color.BLACK)
        titleView.gravity = Gravity.CENTER
        // The title is centred on the bar, whether or not the side views are shown.
        bar.addView(titleView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, barHeight).apply { addRule(RelativeLayout.CENTER_HORIZONTAL) })
        rightView.textSize = 15f
        rightView.setTextColor(Color.BLACK)
        rightView.gravity = Gravity.CENTER
        rightView.setPadding(padding, 0, padding, 0)
        rightView.visibility = View.GONE
        bar.addView(rightView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, barHeight).apply { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) })
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: String): TopBarContain {
        titleView.text = title
        return this
    }

    fun setLeftIcon(iconRes: Int, listener: View.OnClickListener): TopBarContain {
        leftView.setImageResource(iconRes)
        leftView.setOnClickListener(listener)
        leftView.visibility = View.VISIBLE
        return this
    }

    fun setRightText(text: String, listener: View.OnClickListener): TopBarContain {
        rightView.text = text
        rightView.setOnClickListener(listener)
        rightView.visibility = View.VISIBLE
        return this
    }

    /**
     * This changes text and colour only, so the button stays hidden unless setRightText or
     * setRightVisibility showed it.
     */
    fun setRightTextColor(text: String, color: Int): TopBarContain {
        rightView.text = text
        rightView.setTextColor(color)
        return this
    }

    fun setRightVisibility(visibility: Int): TopBarContain {
        rightView.visibility = visibility
        return this
    }

    fun setActivity(activity: Activity): TopBarContain {
        this.activity = activity
        return this
    }

    /** Immersive: the bar reaches under the (transparent) status bar, its own content kept below it. */
    fun setImmersive(immersive: Boolean): TopBarContain {
        val res = (activity ?: context).resources
        // The height comes from the platform dimen. An id of 0 or immersive false leaves the top
        // padding at 0, so a call with false undoes an earlier true.
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        bar.setPadding(0, if (immersive && id > 0) res.getDimensionPixelSize(id) else 0, 0, 0)
        return this
    }

    /** Puts the page's content below the bar. */
    fun wrap(content: View): TopBarContain {
        // Height 0 with weight 1 gives the content all the height left under the bar.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        return this
    }
}
