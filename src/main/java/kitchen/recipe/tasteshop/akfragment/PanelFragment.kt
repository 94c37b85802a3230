package kitchen.recipe.tasteshop.akfragment

import kitchen.a.api.Api

/**
 * The oven panel page, opened by the intelligent-tag dialog's showPanel; a web page with the
 * common bridge messages, like the recipe list.
 */
class PanelFragment : RecipeListFragment() {
    override fun defaultUrl(): String = Api.MOBILE + "panel"
}
