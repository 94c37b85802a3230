package kitchen.recipe.tasteshop.akfragment

import android.os.Bundle
import kitchen.a.api.Api
import kitchen.a.model.WebViewModel
import kitchen.a.tasteshop.akfragment.MoreFragment

/**
 * The recipe list page: the Recipes tab (no page in its arguments: [defaultUrl]) or the list a page
 * asks for with showMore / showRecipeList. MoreFragment shows it with the bridge.
 */
open class RecipeListFragment : MoreFragment() {

    open fun defaultUrl(): String = Api.MOBILE + "recipes"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webViewModel = arguments?.getSerializable("WebViewModel") as WebViewModel? ?: WebViewModel().also { it.url = defaultUrl() }
        arguments = (arguments ?: Bundle()).apply { putSerializable("WebViewModel", webViewModel) }
    }
}
