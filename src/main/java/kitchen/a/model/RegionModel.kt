package kitchen.a.model

import java.io.Serializable

/**
 * One group of the getGeo answer: its index letter and its countries.
 */
class RegionModel : Serializable {
    var grouping: String? = null
    var region: ArrayList<CountryModel> = ArrayList()
}
