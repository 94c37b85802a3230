package kitchen.a.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * A cooking log waiting to be sent: the file it is written to, the oven, the recipe and whether the
 * cooking finished.
 */
@RealmClass
open class CookingLogCacheRealm : RealmObject(), Serializable {
    @PrimaryKey
    var fileName: String? = null
    var oven_no: String = ""
    var recipe_id: String = ""
    var finished: Boolean = false
}
