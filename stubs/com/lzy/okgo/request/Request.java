// Stand-in for the unserved OkGo library (com.lzy.okgo): one HTTP request (GET, or POST with a JSON body)
// run over OkHttp; its body is converted by the request's Converter. With a cache key and
// REQUEST_FAILED_READ_CACHE a successful body is stored, and a failed request (no connection or an HTTP
// error status) is answered from the stored body when there is one.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.convert.Converter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Request<T> {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private final String method;
    private final String url;
    private String json;
    private String cacheKey;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private Converter<T> converter;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public Request<T> upJson(String json) {
        this.json = json;
        return this;
    }

    public Request<T> cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public Request<T> cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public Request<T> converter(Converter<T> converter) {
        this.converter = converter;
        return this;
    }

    public <R> R adapt(CallAdapter<T, R> adapter) {
        return adapter.adapt(this);
    }

    /** Runs the request on the calling thread and returns the converted body. */
    public T execute() throws Throwable {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .method(method, "POST".equals(method) ? RequestBody.create(JSON, json == null ? "" : json) : null)
                .build();
        boolean cached = cacheKey != null && cacheMode == CacheMode.REQUEST_FAILED_READ_CACHE;
        Response response;
        try {
            response = OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            if (cached) {
                String body = response.body().string();
                OkGo.getInstance().writeCache(cacheKey, body);
                response = response.newBuilder().body(ResponseBody.create(response.body().contentType(), body)).build();
            }
        } catch (IOException e) {
            String body = cached ? OkGo.getInstance().readCache(cacheKey) : null;
            if (body == null) throw e;
            response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                    .message("cache").body(ResponseBody.create(JSON, body)).build();
        }
        return converter.convertResponse(response);
    }
}
