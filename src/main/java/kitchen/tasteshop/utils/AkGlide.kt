/*
 * Loads an image from a URL that may be null into an ImageView using Glide, center-cropped and
 * without animation, showing the same placeholder while loading and on error.
 */
package kitchen.tasteshop.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import kitchen.a.tasteshop.R

object AkGlide {
    fun loadImage(context: Context, url: String?, mImageView: ImageView) {
        Glide.with(context)
            .load(url)
            .dontAnimate()
            .placeholder(R.mipmap.icon_img_placeholder)
            .centerCrop()
            .error(R.mipmap.icon_img_placeholder)
            .into(mImageView)
    }
}
