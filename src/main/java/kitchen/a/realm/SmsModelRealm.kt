package kitchen.a.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

/**
 * The signed-in user (the SMS login answer): its mobile number and the access token the web pages get.
 */
@RealmClass
open class SmsModelRealm : RealmObject(), Serializable {
    @PrimaryKey
    var mobile: String? = null
    var access_token: String? = null
}
