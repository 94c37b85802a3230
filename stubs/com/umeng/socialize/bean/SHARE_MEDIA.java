// Stand-in for the unserved Umeng share library (com.umeng.socialize): the platforms a page can be shared to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("WeChat"), WEIXIN_CIRCLE("WeChat Moments"), SINA("Weibo"), QQ("QQ");

    public final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }
}
