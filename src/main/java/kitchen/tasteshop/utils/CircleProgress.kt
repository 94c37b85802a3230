/*
 * Draws a looping spinner: a ring of filled dots that shrink, or grow when counter-clockwise,
 * around the view's centre. The constructor reads the styled attributes once, falling back to
 * defaults. Each onDraw rotates the canvas one more step and draws the dots. It then posts an
 * invalidate after rotateSpeedInMillis, so every frame schedules the next one.
 */
package kitchen.tasteshop.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kitchen.a.tasteshop.R

class CircleProgress : View {

    private val numOfCircles: Int
    private val maxRadius: Int
    private val minRadius: Int
    private val rotateSpeedInMillis: Int
    private val isClockwise: Boolean
    private val circleColor: Int

    private val paint: Paint
    private val rotateDegrees: Float
    /**
     * Frame counter, from 0 to numOfCircles - 1, giving the current rotation step.
     */
    private var numOfRotate: Int = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // With null attrs every value below falls back to its default.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress)
        this.numOfCircles = typedArray.getInt(R.styleable.CircleProgress_numOfCircles, 9)
        this.maxRadius = typedArray.getDimensionPixelSize(R.styleable.CircleProgress_maxRadius, dp2px(4))
        this.minRadius = typedArray.getDimensionPixelSize(R.styleable.CircleProgress_minRadius, dp2px(1))
        this.rotateSpeedInMillis = typedArray.getInt(R.styleable.CircleProgress_rotateSpeedInMillis, 100)
        this.isClockwise = typedArray.getBoolean(R.styleable.CircleProgress_clockwise, true)
        this.circleColor = typedArray.getColor(R.styleable.CircleProgress_circleColor, Color.parseColor("#707070"))
        typedArray.recycle()

        this.paint = Paint()
        this.paint.style = Paint.Style.FILL
        this.paint.isAntiAlias = true
        this.paint.color = this.circleColor
        // Integer division gives the step angle; with the default 9 circles it is 40 degrees.
        this.rotateDegrees = (360 / this.numOfCircles).toFloat()
        this.numOfRotate = 0
    }

    override fun onDraw(canvas: Canvas) {
        // Wraps the counter after a full cycle, so the angle stays below one turn.
        if (this.numOfRotate == this.numOfCircles)
            this.numOfRotate = 0
        if (this.isClockwise)
            canvas.rotate(this.rotateDegrees * this.numOfRotate, width / 2f, height / 2f)
        else
            canvas.rotate(-this.rotateDegrees * this.numOfRotate, width / 2f, height / 2f)
        this.numOfRotate++
        val radius = (if (width > height) height else width) / 2 - this.maxRadius
        // Size step between neighbouring dots. With defaults at density 1 it is (4 - 1) / 9, about
        // 0.33 px.
        val delta = (this.maxRadius - this.minRadius).toFloat() / this.numOfCircles
        val rad = Math.PI * 2 / this.numOfCircles
        if (this.isClockwise)
            for (i in 0 until this.numOfCircles) {
                val cx = (width / 2 + Math.cos(rad * i) * radius).toFloat()
                // The sine is subtracted because screen y grows downward. Dot 0 sits at the right,
                // and higher indices go counter-clockwise on screen.
                val cy = (height / 2 - Math.sin(rad * i) * radius).toFloat()
                // Dot i shrinks from maxRadius. With defaults at density 1, dot 0 is 4 px and dot
                // 8 is about 1.33 px.
                canvas.drawCircle(cx, cy, (this.maxRadius - i * delta).toFloat(), this.paint)
            }
        else
        //逆时针
            for (i in 0 until this.numOfCircles) {
                val cx = (width / 2 + Math.cos(rad * i) * radius).toFloat()
                val cy = (height / 2 - Math.sin(rad * i) * radius).toFloat()
                // Mirrors the clockwise case: dots grow from minRadius as i rises.
                canvas.drawCircle(cx, cy, (this.minRadius + i * delta).toFloat(), this.paint)
            }
        // Self-scheduling redraw that keeps the animation running while the view draws.
        postDelayed({ invalidate() }, this.rotateSpeedInMillis.toLong())
    }

    private fun dp2px(dp: Int): Int {
        // Truncates to whole pixels; at density 2.0, 4 dp becomes 8 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

}
