// Stand-in for the unserved Umeng share library (com.umeng.socialize): how the share board looks; the
// stand-in's board is a one-page list, so the page indicator setting is only kept.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public boolean indicatorVisible = true;

    public ShareBoardConfig setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
        return this;
    }
}
