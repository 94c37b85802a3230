package kitchen.a.model

import java.io.Serializable

/**
 * The search answer: the recipes, chefs and articles found.
 */
class SearchModel : Serializable {
    var recipes: ArrayList<SearchContentModel>? = null
    var chefs: ArrayList<SearchContentModel>? = null
    var articles: ArrayList<SearchContentModel>? = null
}

/**
 * One search result: a recipe (title, image_url, chef, has_bin), a chef (name, title, avatar_url) or an
 * article (title, cover_url, chef); id opens its page.
 */
class SearchContentModel : Serializable {
    var id: Int = 0
    var title: String? = null
    var name: String? = null
    var image_url: String? = null
    var avatar_url: String? = null
    var cover_url: String? = null
    var has_bin: Boolean = false
    var chef: SearchContentModel? = null
}
