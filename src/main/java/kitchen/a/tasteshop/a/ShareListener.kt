package kitchen.a.tasteshop.a

import android.app.Activity
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import kitchen.a.tasteshop.R
import kitchen.libutils.toast.ToastHelper

/**
 * Hears how a page share went and tells the user once it is done.
 */
class ShareListener(val activity: Activity) : UMShareListener {
    override fun onStart(platform: SHARE_MEDIA?) {
    }

    override fun onResult(platform: SHARE_MEDIA?) {
        activity.runOnUiThread { ToastHelper.showToast(activity, activity.getString(R.string.share_success)) }
    }
}
