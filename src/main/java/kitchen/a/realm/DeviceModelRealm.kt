/*
 * Realm-stored record for one paired device, holding its type, connection state, version strings
 * and an optional oven model. The non-null version strings get empty values in init, and
 * getOvensModel fills in a new OvensModelRealm whenever the field is null, so the adapter can read
 * need_update through it without a null check.
 */
package kitchen.a.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class DeviceModelRealm : RealmObject(), Serializable {
    var deviceName: String? = null
    /**
     * The adapter reads 0 as not connected and 1 and 2 as two different shown states; it checks
     * this only for cooking devices.
     */
    var isConn: Int = 0
    var deviceType: Int = 0 //0:cooking 1:kitchenware
    var serial_num: String //序列号
    var hardware_num: String//硬件版本号
    var firmware_num: String//固件版本号
    var software_num: String//软件版本号
    var brandName: String? = null//品牌商

    @PrimaryKey
    var address: String? = null
    var content: String? = null
    var name: String? = null

    private var ovensModel: OvensModelRealm? = null
    var connTime: Long = 0

    /**
     * Kotlin requires this block because the four non-null version strings are declared without an
     * initializer.
     */
    init {
        name = ""
        serial_num = ""
        hardware_num = ""
        firmware_num = ""
        software_num = ""
        brandName = ""
    }

    // Creates the oven model lazily so callers always get an instance
    fun getOvensModel(): OvensModelRealm {
        if (ovensModel == null) {
            ovensModel = OvensModelRealm()
        }
        return ovensModel!!
    }

    fun setOvensModel(ovensModel: OvensModelRealm) {
        this.ovensModel = ovensModel
    }
}
