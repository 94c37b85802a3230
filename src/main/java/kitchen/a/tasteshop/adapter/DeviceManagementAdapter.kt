/*
 * Fills a list row for each DeviceModelRealm with a section header, the device name, an update
 * badge, a delete button and the connection status. editMode picks normal view (badge when needed,
 * delete hidden) or edit view (delete shown, badge hidden). Every bind sets each view again,
 * because rows are reused.
 */
package kitchen.a.tasteshop.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.tasteshop.R

class DeviceManagementAdapter(@LayoutRes layoutResId: Int, var context: Context) : BaseQuickAdapter<DeviceModelRealm, BaseViewHolder>(layoutResId) {

    /**
     * 0 means normal view and any other value means edit view; rows show a change only when they
     * are bound again.
     */
    var editMode: Int = 0

    override fun convert(helper: BaseViewHolder, item: DeviceModelRealm) {
        bindDevice(helper, item)
    }

    protected fun bindDevice(helper: BaseViewHolder, item: DeviceModelRealm) {
        val titleView = helper.getView<LinearLayout>(R.id.ll_device_title)
        // Registering these ids makes taps on the icons reach the adapter's child-click listener
        // instead of the row click.
        helper.addOnClickListener(R.id.iv_delete).addOnClickListener(R.id.iv_need_update)
        // Each type's header appears only on the first row of that type (the row above is of
        // another type), however often rows are bound again, so rows of one type must be adjacent.
        val above = data.getOrNull(helper.layoutPosition - 1)
        // A negative deviceType matches neither branch, so the header stays as a previous bind
        // left it; for types [0,0,1], rows 0 and 2 show headers and row 1 hides its header.
        if (item.deviceType > 0) {
            if (above == null || above.deviceType <= 0) {
                helper.setVisible(R.id.ll_device_title, true)
                helper.setText(R.id.tv_device_title, context.getString(R.string.fragment_device_management_kitchenware_tip))
            } else {
                titleView.visibility = View.GONE
            }
        } else if (item.deviceType == 0) {
            if (above == null || above.deviceType != 0) {
                helper.setVisible(R.id.ll_device_title, true)
                helper.setText(R.id.tv_device_title, context.getString(R.string.fragment_device_management_cooking_tip))
            } else {
                titleView.visibility = View.GONE
            }
        }

        helper.setText(R.id.tv_device_name, item.deviceName)
        val tvDeviceName = helper.getView<TextView>(R.id.tv_device_name)
        // The badge is only for cooking devices (deviceType below 1) and only outside edit mode.
        if (editMode == 0 && item.getOvensModel().need_update && item.deviceType < 1) {
            helper.setVisible(R.id.iv_need_update, true)
        } else {
            helper.setVisible(R.id.iv_need_update, false)
        }
        if (editMode == 0) {
            helper.setVisible(R.id.iv_delete, false)
        } else {
            helper.setVisible(R.id.iv_delete, true)
        }

        if (item.deviceType == 0) {
            // An isConn value other than 0, 1 or 2 leaves the status view and name colour as they
            // were.
            when (item.isConn) {
                0 -> {
                    helper.setVisible(R.id.iv_device_conn_status, false)
                    tvDeviceName.setTextColor(Color.parseColor("#a4a4b3"))
                }
                1 -> {
                    helper.setVisible(R.id.iv_device_conn_status, true).setText(R.id.iv_device_conn_status, context.getString(R.string.fragment_device_management_status2)).setTextColor(R.id.iv_device_conn_status, Color.parseColor("#3c3c3c"))
                    tvDeviceName.setTextColor(Color.parseColor("#3c3c3c"))
                }
                2 -> {
                    // State 2 uses the same dark name colour as state 1 but shows a different
                    // status text in red.
                    helper.setVisible(R.id.iv_device_conn_status, true).setText(R.id.iv_device_conn_status, context.getString(R.string.fragment_device_management_status1)).setTextColor(R.id.iv_device_conn_status, Color.parseColor("#ff3b30"))
                    tvDeviceName.setTextColor(Color.parseColor("#3c3c3c"))
                }
            }
        } else {
            // Kitchenware never shows a connection status and always uses the dark name colour.
            helper.setVisible(R.id.iv_device_conn_status, false)
            tvDeviceName.setTextColor(Color.parseColor("#3c3c3c"))
        }
    }
}
