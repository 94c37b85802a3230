/*
 * Draws a vertical column of text labels and reports which label a touch is over. setNavigators
 * supplies the labels, and measuring reads them to size the view from the longest label and the
 * label count, also setting the baseline offset. onDraw splits the current height into equal slots
 * and draws each label centred in its slot, the one at focusIndex with focusPaint.
 * dispatchTouchEvent maps the touch y to a slot through calculateOnClickItemNum, moves focusIndex
 * and calls the listener.
 */
package kitchen.tasteshop.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kitchen.a.tasteshop.R

class IndexBar : View {

    /**
     * Start fires on a down event, changed fires when the slot under the finger differs from the
     * highlighted one, and end fires on up or cancel.
     */
    interface OnTouchingLetterChangeListener {
        fun onTouchingLetterChanged(s: String)
        fun onTouchingStart(s: String)
        fun onTouchingEnd(s: String)
    }

    private var touchListener: OnTouchingLetterChangeListener? = null
    private var navigators: List<String>? = null
    /**
     * A value of -1 means no label is highlighted; initSetting sets it and up or cancel restores
     * it.
     */
    private var focusIndex: Int = 0

    private lateinit var paint: Paint
    private lateinit var focusPaint: Paint

    /**
     * Subtracted from each slot's bottom edge when drawing; only measureHeight sets it, and only
     * when the height spec is not EXACTLY, so otherwise it stays 0.
     */
    private var baseLineHeight: Float = 0f
    private var letterSpacing: Float = 0.toFloat()

    private val suggestedMinWidth: Int
        get() {
            // Picks the label with the most characters, not the widest in pixels, then rounds its
            // measured width, so 7.6 px gives 8.
            var longestText = ""
            for (text in navigators!!) {
                if (longestText.length < text.length) {
                    longestText = text
                }
            }
            return (paint.measureText(longestText) + 0.5).toInt()
        }

    /**
     * The getter builds a new no-op object on each read; initSetting installs one so touch
     * handling can call the listener before a real one is set.
     */
    private val dummyListener: OnTouchingLetterChangeListener
        get() = object : OnTouchingLetterChangeListener {
            override fun onTouchingLetterChanged(s: String) {}
            override fun onTouchingStart(s: String) {}
            override fun onTouchingEnd(s: String) {}
        }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initSetting(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSetting(context, attrs)
    }

    constructor(context: Context) : super(context) {
        initSetting(context, null)
    }

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangeListener: OnTouchingLetterChangeListener) {
        this.touchListener = onTouchingLetterChangeListener
    }

    fun setNavigators(navigators: List<String>) {
        this.navigators = navigators
    }

    /**
     * Attribute defaults are text size 8, white text and focus colours, and spacing 1.4; both
     * paints share typeface and size, and focusPaint adds fake bold and the focus colour.
     */
    private fun initSetting(context: Context, set: AttributeSet?) {
        this.touchListener = dummyListener
        this.navigators = ArrayList(0)
        focusIndex = -1

        val array = context.obtainStyledAttributes(set, R.styleable.IndexBar)
        val textSize = array.getDimension(R.styleable.IndexBar_textSize, 8f)
        val textColor = array.getColor(R.styleable.IndexBar_textColor, ContextCompat.getColor(getContext(), android.R.color.white))
        letterSpacing = array.getFloat(R.styleable.IndexBar_textSpacing, 1.4f)
        val focusColor = array.getColor(R.styleable.IndexBar_focusColor, ContextCompat.getColor(getContext(), android.R.color.white))
        array.recycle()

        paint = Paint()
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.isAntiAlias = true
        paint.color = textColor
        paint.textSize = textSize

        focusPaint = Paint()
        focusPaint.typeface = Typeface.DEFAULT_BOLD
        focusPaint.isAntiAlias = true
        focusPaint.isFakeBoldText = true
        focusPaint.textSize = textSize
        focusPaint.color = focusColor
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    /**
     * EXACTLY keeps the given size; otherwise the longest label's width is used, capped by the
     * spec size under AT_MOST.
     */
    private fun measureWidth(widthMeasureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(widthMeasureSpec)
        val specSize = MeasureSpec.getSize(widthMeasureSpec)
        var result = specSize
        if (specMode != MeasureSpec.EXACTLY) {
            result = suggestedMinWidth
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)
        var result = specSize
        if (specMode != MeasureSpec.EXACTLY) {
            val metrics = paint.fontMetrics
            val textSize = metrics.bottom - metrics.top
            // Line height is bottom minus top of the font metrics; with line height 10, 26 labels
            // and spacing 1.4 the height is 364 before any AT_MOST cap.
            baseLineHeight = metrics.bottom * letterSpacing
            result = (textSize * navigators!!.size.toFloat() * letterSpacing).toInt()
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn without height or labels, which also avoids dividing by zero below.
        if (height == 0 || navigators!!.isEmpty()) {
            return
        }

        // Integer division: height 364 with 26 labels gives 14, so label i sits on a baseline at
        // 14 × (i + 1) minus baseLineHeight.
        val singleHeight = height / navigators!!.size

        for (i in navigators!!.indices) {
            val xPos = (width / 2).toFloat() - paint.measureText(navigators!![i]) / 2
            val yPos = (singleHeight * (i + 1)).toFloat()

            if (i == focusIndex) {
                canvas.drawText(navigators!![i], xPos, yPos - baseLineHeight, focusPaint)
            } else {
                canvas.drawText(navigators!![i], xPos, yPos - baseLineHeight, paint)
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With no entries there is no letter to report.
        if (navigators!!.isEmpty()) {
            return true
        }
        val y = event.y
        val oldFocusIndex = focusIndex
        val listener = touchListener
        // The slot is already clamped into range, so indexing with it below cannot overflow.
        val focusItemNum = calculateOnClickItemNum(y)

        when (event.action) {
            // Clears the highlight and reports end with the label under the final position.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                focusIndex = -1
                invalidate()
                listener!!.onTouchingEnd(navigators!![focusItemNum])
            }
            MotionEvent.ACTION_DOWN -> {
                // Start is always reported; change follows only if the slot differs from the
                // current focus.
                listener!!.onTouchingStart(navigators!![focusItemNum])
                if (oldFocusIndex != focusItemNum && focusItemNum >= 0 && focusItemNum < navigators!!.size) {
                    listener.onTouchingLetterChanged(navigators!![focusItemNum])
                    focusIndex = focusItemNum
                    invalidate()
                }
            }
            else -> if (oldFocusIndex != focusItemNum && focusItemNum >= 0 && focusItemNum < navigators!!.size) {
                listener!!.onTouchingLetterChanged(navigators!![focusItemNum])
                focusIndex = focusItemNum
                invalidate()
            }
        }
        return true
    }

    private fun calculateOnClickItemNum(y: Float): Int {
        // Scales y to a slot: y 100 of height 364 with 26 labels gives 7.14, truncated to 7;
        // touches below the view clamp to the last slot and above it to slot 0.
        var clickItemNum = (y / getHeight() * navigators!!.size).toInt()
        if (clickItemNum >= navigators!!.size) {
            clickItemNum = navigators!!.size - 1
        } else if (clickItemNum < 0) {
            clickItemNum = 0
        }
        return clickItemNum
    }
}
