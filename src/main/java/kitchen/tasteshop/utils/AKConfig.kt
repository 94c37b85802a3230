/*
 * Holds app-wide constants in one singleton object: string keys, integer request and message
 * codes, a timer interval, payment result codes, and share content fields (link, text, title,
 * image, video, music) that callers can reassign at runtime.
 */
package kitchen.tasteshop.utils

object AKConfig {
    /**
     * Declared with var, unlike most members here, so any caller can replace these share values,
     * and every later reader of this singleton sees the change.
     */
    var url = "https://mobile.umeng.com/"
    var text = "欢迎使用【、友盟+】社会化组件U-Share，SDK包最小，集成成本最低，助力您的产品开发、运营与推广"
    var title = "【友盟+】社会化组件U-Share"
    var imageurl = "https://mobile.umeng.com/images/pic/home/social/img-1.png"
    var videourl = "http://video.sina.com.cn/p/sports/cba/v/2013-10-22/144463050817.html"
    var musicurl = "http://music.huoxing.com/upload/20130330/1364651263157_1085.mp3"
    val RECIPE_ID = "ak_recipe_id"
    val IMAGE_REQUEST_CODE = 1000

    /**
     * Sixty-two characters, with digits first, then lower case, then upper case; it is a var, so
     * it can also be reassigned.
     */
    var digists = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /**
     * RESULT, TAKING_PICTURES and MSG_TIMER are 2001 to 2003, distinct from one another and from
     * IMAGE_REQUEST_CODE's 1000.
     */
    val RESULT = 2001
    val TAKING_PICTURES = 2002

    val MSG_TIMER = 2003
    val TIME_INTERVAL = 1000L
    //包名
    val PACKAGE = "package"
    //recharge
    val RECHARGE = "recharge"
    //view
    val VIEW = "view"
    //recipe
    val RECIPE = "recipe"
    val DEVICE_TYPE_WARE = "cooking_ware"
    val DATA_LIST = "DATA_LIST"
    val DEVICE_LIST = "DEVICE_LIST"
    val SKIP_TYPE = "SKIP_TYPE"
    val HARDWARE_NUM = 79
    //ota状态
    val OTA_STATUS = "EXTRA_OTA_STATUS"
    /**
     * Payment result codes are strings, not numbers, so callers must compare them by string
     * equality.
     */
    val PAY_OK = "9000"
    val PAY_WAIT_CONFIRM = "8000"
    val PAY_NET_ERR = "6002"
    val PAY_CANCLE = "6001"
    val PAY_FAILED = "4000"
    //浏览器网址
    val WEBVIEW_URL = "WEBVIEW_URL"
    val WEBVIEW_TITLE = "webview_title"
    val WEBVIEW_TYPE = "WEBVIEW_TYPE"
    val VIEW_CACHE = "view_cache"
    val BASE_MODEL = "base_model"
    val INTENT_STR = "INTENT_URL"
    //crashStep3
    val CRASH_STEP = "CRASH_STEP3"
    //type
    val TYPE = "TYPE"
    //id
    val ID = "ID"
    //knowPause
    val KNOW_PAUSE = "KNOW_PAUSE"
    //cookingMute
    val IS_COOKING_MUTE = "IS_COOKING_MUTE"
    //systemMute
    val IS_SYSTEM_MUTE = "IS_SYSTEM_MUTE"
    //debugUnconnect
    val IS_DEBUG_UNCONNECT = "IS_DEBUG_UNCONNECT"
    //language
    val LANGUAGE = "LANGUAGE"
    //同意
    val AGREE = "AGREE"
    val IMAGE_SUFFIX = "IMAGE_SUFFIX"
    val READING_COOKING = "READING_COOKING"
    val COOKING_FINISH = "COOKING_FINISH"
    val MIN_SOFTWARE_VERSION = 62
}
