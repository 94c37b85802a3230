// Stand-in for the unserved OkGo library (com.lzy.okgo): how a request uses the response cache.
package com.lzy.okgo.cache;

public enum CacheMode {
    /** No caching. */
    NO_CACHE,
    /** Successful bodies are cached; when the network request fails the cached body answers. */
    REQUEST_FAILED_READ_CACHE
}
