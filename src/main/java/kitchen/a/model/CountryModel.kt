package kitchen.a.model

import java.io.Serializable

/**
 * A country: Chinese name, country code, English name and telephone calling code.
 */
class CountryModel(var cn: String = "", var code: String = "", var en: String = "", var tel: String = "") : Serializable
