package kitchen.a.model

import java.io.Serializable

/**
 * The scan answer: its type (package, recharge, view, recipe, cooking_ware) and the content for it.
 */
class ScanModel : Serializable {
    var type: String? = null
    var content: Content? = null

    /** Recipe package / recipe: id, cover, name, title; view: url; recharge: the voucher fields; ware: brand, name, cover, description. */
    class Content : Serializable {
        var id: Int = 0
        var url: String? = null
        var cover: String? = null
        var name: String? = null
        var title: String? = null
        var description: String? = null
        var brand: Brand? = null
        var amount: Int = 0
        var valid_before: Long = 0
        var valid_after: Long = 0
        var status: Int = 0
    }

    class Brand : Serializable {
        var name: String? = null
    }
}
