// Stand-in for the unserved Umeng share library (com.umeng.socialize): a plain share service. open() shows a
// share board (a list dialog of the display list) and hands the chosen platform to the board callback;
// share() "shares" the media to the platform without any network, reporting onStart then onResult.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = SHARE_MEDIA.values();
    private ShareBoardlistener boardListener;
    private UMWeb media;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        media = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    public void open(ShareBoardConfig config) {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) names[i] = displayList[i].showWord;
        new AlertDialog.Builder(activity).setItems(names, (dialog, which) -> {
            SHARE_MEDIA chosen = displayList[which];
            if (boardListener != null) boardListener.onclick(new SnsPlatform(chosen), chosen);
            else setPlatform(chosen).share();
        }).show();
    }

    public void share() {
        Log.d("ShareAction", "share " + (media == null ? null : media.url) + " to " + platform);
        if (callback == null) return;
        callback.onStart(platform);
        callback.onResult(platform);
    }
}
