/*
 * Gathers the client's request paths and web addresses on one singleton, where HOST and MOBILE are
 * re-read from system properties at each access and every other value is fixed, so most entries
 * are relative paths built for joining onto a base.
 */
package kitchen.a.api

object Api {
    /**
     * DIALOG has no leading slash and ends with an open name= value, so text appended to it
     * becomes that parameter.
     */
    val DIALOG = "modal/?type=take&name="
    val YOUZAN = "https://shortlink.example/youzan"
    /**
     * Web pages and server base: the system properties "api.mobile" and "api.host" (read at each use, e.g.
     * -Dapi.host=http://127.0.0.1:8080/api) point them elsewhere; the given hosts are the defaults.
     */
    val MOBILE: String get() = System.getProperty("api.mobile", "https://mobile2.webapp.example/")
    /**
     * The default HOST has no trailing slash, while the relative paths below begin with one, so
     * joining them yields a single separator.
     */
    val HOST: String get() = System.getProperty("api.host", "https://p.shortlink.example/api")
    val XIAOCAI_RECIPE = "https://mobile.webapp.example/recipe/"
    val YOUZAN_HOST = "https://h5.youzan.com/v2"
    /**
     * YOUZAN_HOME starts with a slash, matching YOUZAN_HOST, which lacks a trailing one.
     */
    val YOUZAN_HOME = "/showcase/homepage?kdt_id=YOUZAN_SHOP_ID"
    val QI_NIU_TOKEN = "/qiniu/upload_token"
    val AUTH_ACCOUNT_LOGIN = "/user/auth_account/login"
    val USERS_LOGIN = "/users/login"
    val AUTH_ACCOUNT_BIND = "/user/auth_account/bind"
    /**
     * USER_PROFILE and USERS end with a slash, so an id or further segment can follow directly.
     */
    val USER_PROFILE = "/user/profile/"
    val USER_LOGOUT = "/user/logout"
    val RESET_PAW = "/user/reset_password"
    val RECOVER_PAW = "/user/recover_password"
    val USER_REGISTER = "/user/register"
    val NAME_EXISTS = "/user/name_exists"
    val IS_REGISTERED = "/user/is_registered"
    val SMS_VALIDATE = "/sms/validate"
    val SMS_SEND = "/sms/send"
    val SMS_VOICE = "/sms/voice"
    val RECIPES = "/recipes"
    val RATING = "/rating"
    val USERS = "/users/"
    val FOLLOW = "/follow"
    val UNFOLLOW = "/unfollow"
    val COOK = "/cooked"
    val COOKED_HISTORY = "/cooked_history"
    val SMS_LOGIN = "/sms/login"
    val TASTE_SHOP_INDEX = "/index"
    val WX_PAY = "/pay/wechat/prepay"
    val ALI_PAY = "/pay/alipay/purchase"
    val PAY_ORDER = "/pay/order"
    val RECIPE_FAVOURITE = "/favourite"
    /**
     * COOKED holds the same string as COOK, so both names produce the same path.
     */
    val COOKED = "/cooked"
    val COOKING_HISTORY = "/cooking_history"
    /**
     * The search paths end with q=, so appended text becomes the query value as-is, with no
     * encoding done here.
     */
    val SEARCH = "/search?q="
    val SEARCH_RECIPES = "/search/recipes?q="
    val SEARCH_USERS = "/search/users?q="
    val SEARCH_ARTICLES = "/search/articles?q="
    val RECIPE_FAVOURITED = "/recipes/favourited"
    val SHOPPINGLIST = "/shopping_list"
    val GET_RECIPE_BOUGHT = "/bought"
    val RECIPE_BUY = "/buy"
    val WALLET = "/wallet"
    val WALLET_REEDEM = "/wallet/redeem"
    val FEEDBACK = "/feedback"
    val EVENTS = "/events"
    val DOWNLOAD = "/download"
    val APP_VERSION = "/version/check/"
    val COOKING_LOG = "/cooking-log"
    val OVEN = "/ovens/activate"
    val SCAN = "/scan"
    val FIRMWARE_CHECK = "/firmware/check_update"
    val YOUZAN_INIT = "/youzan/init"
    val OVENS_PRODUCTS = "/ovens/products"
    val GEO = "/geo"
    val HOT_SEARCH = "/v2/hot_search"
    /**
     * SEARCH_V2 is a var, so unlike the other entries it can be reassigned and later reads see the
     * new value.
     */
    var SEARCH_V2 = "/v2/search?q="
}
