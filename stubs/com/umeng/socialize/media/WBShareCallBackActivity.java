// Stand-in for the unserved Umeng share library (com.umeng.socialize): the screen Weibo returns to after a
// share. Nothing is shared through Weibo here, so it only closes.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
