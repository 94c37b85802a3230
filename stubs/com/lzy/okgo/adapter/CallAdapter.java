// Stand-in for the unserved OkGo library (com.lzy.okgo): turns a request into the form the caller wants (R).
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.Request;

public interface CallAdapter<T, R> {
    R adapt(Request<T> request);
}
