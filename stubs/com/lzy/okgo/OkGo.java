// Stand-in for the unserved OkGo library (com.lzy.okgo): builds GET/POST requests run over OkHttp, and keeps
// the response cache (one body per cache key, in the app's cache folder once init(app) has run, else in memory).
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.Request;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, String> memoryCache = new ConcurrentHashMap<>();
    private Application context;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static <T> Request<T> get(String url) {
        return new Request<>("GET", url);
    }

    public static <T> Request<T> post(String url) {
        return new Request<>("POST", url);
    }

    private File cacheFile(String key) {
        if (context == null) return null;
        File dir = new File(context.getCacheDir(), "okgo");
        dir.mkdirs();
        return new File(dir, key);
    }

    /** The body cached under key, or null. */
    public synchronized String readCache(String key) {
        File f = cacheFile(key);
        if (f == null) return memoryCache.get(key);
        if (!f.exists()) return null;
        try (BufferedSource source = Okio.buffer(Okio.source(f))) {
            return source.readUtf8();
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void writeCache(String key, String body) {
        File f = cacheFile(key);
        if (f == null) {
            memoryCache.put(key, body);
            return;
        }
        try (BufferedSink sink = Okio.buffer(Okio.sink(f))) {
            sink.writeUtf8(body);
        } catch (IOException ignored) {
            // a body that cannot be cached is only missed offline
        }
    }
}
