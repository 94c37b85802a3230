package kitchen.a.core

import io.reactivex.disposables.Disposable

/**
 * What a request reports to its caller: the subscription (to cancel it), the answer with code 0, or
 * the failure (ThrowableUtil's code and the message).
 */
abstract class ControllerCallbackListener<T> {
    abstract fun onSubscribe(d: Disposable)
    abstract fun onSuccess(data: T)
    abstract fun onFailure(strCode: String, msg: String)
}
