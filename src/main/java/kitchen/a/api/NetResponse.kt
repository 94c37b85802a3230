package kitchen.a.api

import java.io.Serializable

/**
 * The envelope of every server answer: code 0 is success, any other code carries the reason in message;
 * data holds the payload (the model the caller reads).
 */
class NetResponse<T> : Serializable {
    var code: Int = 0
    var message: String? = null
    var data: T? = null
}
