package kitchen.tasteshop.utils

import android.content.res.Resources

/**
 * dp to pixel conversion and screen size, from the system display metrics.
 */
object DensityUtils {

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun dp2px(dpValue: Float): Int = (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
