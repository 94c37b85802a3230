package kitchen.a.tasteshop.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kitchen.a.model.CookingStepModel
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.tasteshop.utils.AkGlide
import kitchen.tasteshop.utils.DensityUtils

/**
 * The recipe's steps, between a blank first and last row (so the first and last step can be scrolled
 * to the middle). A row shows its step number and image (the downloaded copy when there is one); the
 * current step is shown full, the others faded.
 */
class CookingAdapter(var context: Context) : BaseQuickAdapter<CookingStepModel, BaseViewHolder>(R.layout.adapter_item_cooking) {

    override fun convert(helper: BaseViewHolder, item: CookingStepModel) {
        helper.itemView.visibility = if (item.isEmpty) View.INVISIBLE else View.VISIBLE
        // A blank row is half the list (the screen height minus 330 dp), so the first and last step reach its middle.
        helper.itemView.layoutParams.height = if (item.isEmpty) (DensityUtils.screenHeight - DensityUtils.dp2px(330f)) / 2 else ViewGroup.LayoutParams.WRAP_CONTENT
        if (item.isEmpty) return
        helper.itemView.alpha = if (item.isSelected()) 1f else 0.4f
        helper.setText(R.id.tv_cooking_step, context.getString(R.string.adapter_cooking_step, helper.adapterPosition))
        AkGlide.loadImage(context, AKApplication.getProxy(context).getProxyUrl(item.stepResources.image), helper.getView(R.id.iv_cooking_step))
    }
}
