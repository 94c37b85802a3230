/*
 * Binds LanguageModel rows for the language picker.
 */
package kitchen.a.tasteshop.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kitchen.a.model.LanguageModel
import kitchen.a.tasteshop.R

/**
 * One row per language; the selected one shows its check mark.
 */
class LanguageAdapter(var context: Context, data: List<LanguageModel>) : BaseQuickAdapter<LanguageModel, BaseViewHolder>(R.layout.adapter_item_language, data) {

    /**
     * Each bind reads isSelect, so the check mark moves only after the models are changed and the
     * rows rebound.
     */
    override fun convert(helper: BaseViewHolder, item: LanguageModel) {
        helper.setText(R.id.tv_language, item.name)
                .setVisible(R.id.iv_language_select, item.isSelect())
    }
}
