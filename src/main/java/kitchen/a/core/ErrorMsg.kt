/*
 * Holds the fixed error text given to failure callbacks when a request fails.
 */
package kitchen.a.core

object ErrorMsg {
    /**
     * 网络请求异常
     */
    val NET_ERROR = "NET_ERROR"
}
