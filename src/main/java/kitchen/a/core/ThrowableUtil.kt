/*
 * Turns network failures into calls to a callback listener's onFailure. Thrown errors are tagged
 * with one code and errors carried in a response with another.
 */
package kitchen.a.core

import kitchen.a.api.NetResponse

class ThrowableUtil<T>{
    companion object{
        val RESPONSE_NET_ERROR = "response_net_error"
        val RESPONSE_NET_SUCCESS_ERROR = "response_net_success_error"
    }

    fun catchError(listener: ControllerCallbackListener<*>, throwable: Throwable){
        if (throwable.message is String){
            // Java's split drops trailing empty parts
            val errorMsg = (throwable.message as java.lang.String).split(":")
            // Only the text between the first and second colon is reported, so "a:b:c" gives "b".
            // A message with no colon, or only trailing colons, reports NET_ERROR instead.
            if (errorMsg.size > 1) {
                listener.onFailure(RESPONSE_NET_ERROR, errorMsg[1])
            } else {
                listener.onFailure(RESPONSE_NET_ERROR, ErrorMsg.NET_ERROR)
            }
        }else{
            listener.onFailure(RESPONSE_NET_ERROR, ErrorMsg.NET_ERROR)
        }

    }

    fun catchError2XX(listener: ControllerCallbackListener<*>, response: NetResponse<*>){
        listener.onFailure(RESPONSE_NET_SUCCESS_ERROR, response.message!!)
    }


}
