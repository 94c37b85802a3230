/*
 * Wraps a Kotlin lambda as an RxJava Action and discards its result.
 */
package kitchen.tasteshop.service

import io.reactivex.functions.Action

internal class ActionInvoker
constructor(private val action: () -> Any) : Action {
    override fun run() {
        action()
    }
}
