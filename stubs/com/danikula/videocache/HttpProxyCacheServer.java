// Stand-in for the unserved AndroidVideoCache library (com.danikula.videocache): looks a media URL up in a
// local cache folder (its sub-folders included) by its file name: the URL's last path segment, with its
// query, if any, put in front ("a/clip.mp4?v=2" -> "v=2clip.mp4"). A cached URL is answered with the
// file's URI, any other with the URL itself.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class HttpProxyCacheServer {
    private final File cacheRoot;

    public HttpProxyCacheServer(Context context) {
        this(new Builder(context));
    }

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
    }

    public String getProxyUrl(String url) {
        File file = cachedFile(url);
        return file != null ? Uri.fromFile(file).toString() : url;
    }

    public boolean isCached(String url) {
        return cachedFile(url) != null;
    }

    private File cachedFile(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1);
        int q = last.indexOf('?');
        return find(cacheRoot, q < 0 ? last : last.substring(q + 1) + last.substring(0, q));
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            File hit = f.isDirectory() ? find(f, name) : f.getName().equals(name) && f.length() > 0 ? f : null;
            if (hit != null) return hit;
        }
        return null;
    }

    public static final class Builder {
        private File cacheRoot;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
