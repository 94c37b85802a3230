package kitchen.a.model

import kitchen.a.realm.OvensModelRealm
import java.io.Serializable

/**
 * The firmware check answer: one entry per oven sent, matched by its serial number (sn).
 */
class FirmwareCheckModel : Serializable {
    var ovens: ArrayList<OvensModelRealm> = ArrayList()
}
