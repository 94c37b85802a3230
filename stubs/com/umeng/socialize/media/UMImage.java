// Stand-in for the unserved Umeng share library (com.umeng.socialize): an image (by URL) to share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
