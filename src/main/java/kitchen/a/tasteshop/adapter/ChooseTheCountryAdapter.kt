package kitchen.a.tasteshop.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kitchen.a.model.CountryModel
import kitchen.a.tasteshop.R
import kitchen.tasteshop.utils.LanguageCodes
import kitchen.tasteshop.utils.LanguageSettings

/**
 * One row per country: its name (Chinese when that is the language in use, else English) and its calling code.
 * A tap on the row goes to the fragment's child click listener.
 */
class ChooseTheCountryAdapter(data: List<CountryModel>) : BaseQuickAdapter<CountryModel, BaseViewHolder>(R.layout.adapter_item_country, data) {

    override fun convert(helper: BaseViewHolder, item: CountryModel) {
        helper.setText(R.id.tv_country_name, if (LanguageSettings.getInstance().language == LanguageCodes.SIMPLIFIED_CHINESE) item.cn else item.en)
                .setText(R.id.tv_country_tel, "+" + item.tel)
                .addOnClickListener(R.id.rl_country)
    }
}
