// Stand-in for the unserved Umeng share library (com.umeng.socialize): the share service's entry point; no
// platform app is ever opened, so there is no activity result to handle.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
