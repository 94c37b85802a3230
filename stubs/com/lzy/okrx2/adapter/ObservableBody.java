// Stand-in for the unserved OkRx2 library (com.lzy.okrx2): an OkGo request as an RxJava 2 Observable that
// runs the request on subscription and emits its converted body once, or the failure.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.request.Request;

import io.reactivex.Observable;

public class ObservableBody<T> implements CallAdapter<T, Observable<T>> {
    @Override
    public Observable<T> adapt(Request<T> request) {
        return Observable.create(emitter -> {
            try {
                T body = request.execute();
                emitter.onNext(body);
                emitter.onComplete();
            } catch (Throwable e) {
                emitter.tryOnError(e);
            }
        });
    }
}
