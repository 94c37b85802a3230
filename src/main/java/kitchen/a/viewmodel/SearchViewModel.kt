package kitchen.a.viewmodel

import com.chad.library.adapter.base.entity.MultiItemEntity
import kitchen.a.model.SearchContentModel

/**
 * One row of the home list: its kind, its title (header, hot search) and its result (recipe, chef, article).
 */
class SearchViewModel(@get:JvmName("itemTypeValue") val itemType: Int, var title: String?, var content: SearchContentModel?) : MultiItemEntity {
    /** The row kind for the adapter (callers in Kotlin read it as itemType). */
    override fun getItemType(): Int = itemType

    companion object {
        const val SEARCH_HEAD = 0
        const val SEARCH_TIP = 1
        const val CHEF = 2
        const val RECIPE = 3
        const val ARTICLES = 4
    }
}
