// Stand-in for the unserved OkGo library (com.lzy.okgo): turns the OkHttp response into the request's result.
package com.lzy.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {
    T convertResponse(Response response) throws Throwable;
}
