/*
 * Binds a mixed list of search results to rows, with one layout per result kind. The constructor
 * maps each kind constant to a layout, and convert hands every row to bindItem, which branches on
 * the row's view type. Recipe, chef and article rows fill an image, name, subtitle and type label,
 * and listen for clicks on rl_search.
 */
package kitchen.a.tasteshop.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseAdapter
import kitchen.tasteshop.utils.AkGlide
import kitchen.a.viewmodel.SearchViewModel

class HomeAdapter(var context: Context) : BaseAdapter<SearchViewModel, BaseViewHolder>() {

    /**
     * Each kind constant maps to one layout, and bindItem branches on the same constants, so a new
     * kind needs an entry in both places.
     */
    init {
        addItemType(SearchViewModel.SEARCH_HEAD, R.layout.adapter_item_search_title)
        addItemType(SearchViewModel.SEARCH_TIP, R.layout.adapter_item_search_content)
        addItemType(SearchViewModel.CHEF, R.layout.adapter_item_search_chef)
        addItemType(SearchViewModel.RECIPE, R.layout.adapter_item_search_recipe)
        addItemType(SearchViewModel.ARTICLES, R.layout.adapter_item_search_articles)
    }

    override fun convert(holder: BaseViewHolder, item: SearchViewModel) {
        bindItem(holder, item)
    }

    protected fun bindItem(helper: BaseViewHolder, item: SearchViewModel) {
        // The branch follows the view type the row was built with rather than the item itself, and
        // a type that matches no branch leaves the row unbound.
        val type = helper!!.itemViewType
        if (type == SearchViewModel.SEARCH_HEAD) {
            helper!!.setText(R.id.tv_search_title,item?.title)
        } else if (type == SearchViewModel.SEARCH_TIP) {
            helper!!.setText(R.id.tv_search_content,item?.title)
                    .addOnClickListener(R.id.rl_search)
        } else if (type == SearchViewModel.RECIPE){
            // image urls get the application's suffix appended
            AkGlide.loadImage(context,item?.content?.image_url + AKApplication.holder.imageSuffix(),helper.getView<ImageView>(R.id.iv_head))
            // The first label shows only when has_bin is exactly true; false, or a missing content
            // or has_bin, gives the second label.
            helper!!.setText(R.id.tv_name,item?.content?.title)
                    .setText(R.id.tv_introduction,item?.content?.chef?.name)
                    .setText(R.id.tv_type,if (item?.content?.has_bin == true) context.getString(R.string.fragment_home_search_title_tip) else context.getString(R.string.fragment_home_search_title_tip1))
                    .addOnClickListener(R.id.rl_search)
        }else if (type == SearchViewModel.CHEF){
            // Chef avatars show the default user icon both while loading and when the load fails.
            Glide.with(mContext).load(item?.content?.avatar_url + AKApplication.holder.imageSuffix()).asBitmap().placeholder(R.mipmap.icon_user_default).error(R.mipmap.icon_user_default).into(helper.getView<ImageView>(R.id.iv_head))
            helper.getView<RoundedImageView>(R.id.iv_head).cornerRadius=40F
            helper!!.setText(R.id.tv_name,item?.content?.name)
                    .setText(R.id.tv_introduction,item?.content?.title?:null)
                    .setText(R.id.tv_type,context.getString(R.string.fragment_home_search_title_tip2))
                    .addOnClickListener(R.id.rl_search)
        }else if (type == SearchViewModel.ARTICLES){
            // Articles take their picture from cover_url, and the subtitle is the chef's name, as
            // in recipe rows.
            AkGlide.loadImage(context,item?.content?.cover_url + AKApplication.holder.imageSuffix(),helper.getView<ImageView>(R.id.iv_head))
            helper!!.setText(R.id.tv_name,item?.content?.title)
                    .setText(R.id.tv_introduction,item?.content?.chef?.name)
                    .setText(R.id.tv_type,context.getString(R.string.fragment_home_search_title_tip3))
                    .addOnClickListener(R.id.rl_search)
        }
    }
}
