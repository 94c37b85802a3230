package kitchen.a.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * The server's firmware state of one oven: its serial number and whether a newer firmware exists.
 */
@RealmClass
open class OvensModelRealm : RealmObject(), Serializable {
    @PrimaryKey
    var sn: String? = null
    var need_update: Boolean = false
    /** The offered firmware: its version and the address of its .cyacd file. */
    var version: String? = null
    var url: String? = null
}
