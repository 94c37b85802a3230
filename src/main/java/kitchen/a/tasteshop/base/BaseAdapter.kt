/*
 * Adds reusable placeholder states to a multi-item quick adapter: network error, loading and
 * empty. Each state inflates its layout on first use, caches it in a private field and installs it
 * as the adapter's empty view. A tap on the error view's reload text is passed to whatever
 * ReloadCallback was registered through setReloadCallback.
 */
package kitchen.a.tasteshop.base

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import java.util.ArrayList
import kitchen.a.tasteshop.R

/**
 * BaseAdapter 基类
 */
abstract class BaseAdapter<T: MultiItemEntity, K : BaseViewHolder?> (data:List<T>): BaseMultiItemQuickAdapter<T, K>(data) {

    /**
     * This is read when the reload text is tapped, not when the view is built, so the callback can
     * be set before or after onAdapterNetError.
     */
    private var reloadCallback: ReloadCallback? = null
    private var viewNetError: View? = null
    private var viewProgress: View? = null
    private var viewEmpty: View? = null

    /**
     * These are assigned only inside onAdapterNetError, so reading them before that call throws.
     */
    lateinit var tvNetErrorReload: TextView
    lateinit var netErrorViewHolder: NetErrorViewHolder

    constructor() : this(ArrayList())

    fun setReloadCallback(reloadCallback: ReloadCallback) {
        this.reloadCallback = reloadCallback
    }

    fun onAdapterNetError(context: Context) {
        // The view is inflated once and kept, so repeated error calls reuse the same view and
        // listener.
        if (viewNetError == null) {
            viewNetError = View.inflate(context, R.layout.layout_net_error_view, null)
            tvNetErrorReload = viewNetError!!.findViewById(R.id.tv_net_error_reload)
            netErrorViewHolder = NetErrorViewHolder(viewNetError!!)

            tvNetErrorReload.setOnClickListener {
                reloadCallback?.onReload()
            }
        }
        emptyView = viewNetError
        // The error view is forced visible each time it is installed.
        getEmptyView().visibility = View.VISIBLE
    }

    fun onAdapterProgress(context: Context) {
        if (viewProgress == null) {
            viewProgress = View.inflate(context, R.layout.layout_net_progress_view, null)
        }
        emptyView = viewProgress
    }

    fun onAdapterProgressDark(context: Context) {
        if (viewProgress == null) {
            viewProgress = View.inflate(context, R.layout.layout_net_progress_view, null)
        }
        emptyView = viewProgress
    }

    fun onAdapterEmpty(context: Context) {
        if (viewEmpty == null) {
            viewEmpty = View.inflate(context, R.layout.layout_empty_view, null)
        }
        getEmptyView()?.run {
            //可以进行一些UI修改
        }
        emptyView = viewEmpty
    }

    interface ReloadCallback {
        fun onReload()
    }

    class NetErrorViewHolder(view: View)
}
