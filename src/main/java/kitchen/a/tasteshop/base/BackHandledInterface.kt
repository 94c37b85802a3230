/*
 * Contract for a host that tracks which AKFragment is currently selected.
 */
package kitchen.a.tasteshop.base

import kitchen.recipe.tasteshop.akfragment.AKFragment

interface BackHandledInterface {
    fun setSelectedFragment(akFragment: AKFragment)
}
