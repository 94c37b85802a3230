/*
 * Declares the server calls the app makes. Each method takes the call's own values, an RxLifecycle
 * owner (RxFragment or RxAppCompatActivity) and a ControllerCallbackListener typed to
 * NetResponse<*>. The caller gets the subscription, then either the envelope or a failure code and
 * message. The owner type is the only difference between fragment-bound and activity-bound calls,
 * and it decides which screen's lifecycle ends the request. Because data is untyped here, each
 * caller must read it as the model it expects.
 */
package kitchen.a.core.api

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.realm.DeviceModelRealm

/**
 * The server calls; each ends in the listener, bound to the life of the fragment or activity given.
 */
interface ApiController {
    /**
     * type is nullable, so a search may be made without one; page picks the page of results.
     */
    fun searchV2(str: String, page: Int, type: String?, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getHotSearch(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * Same phone fields as sendSms plus the received code, in the same order as
     * ParmToJson.getLoginSmsJson.
     */
    fun loginSms(fragment: RxFragment, country_code: String, country_tel: String, mobile: String, code: String, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * sendSms and voiceSms take identical arguments; only the method called differs.
     */
    fun sendSms(fragment: RxFragment, country_code: String, country_tel: String, mobile: String, listener: ControllerCallbackListener<NetResponse<*>>)
    fun voiceSms(fragment: RxFragment, country_code: String, country_tel: String, mobile: String, listener: ControllerCallbackListener<NetResponse<*>>)
    fun addRecipeCooked(Id: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
    fun logout(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getWalletRedeem(str: String, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * type and content are the two values ParmToJson.getScanJson carries; see ZXingFormats for the
     * type names.
     */
    fun scan(type: String, content: String, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
    fun download(id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * Arguments match ParmToJson.getCookingLog in name and order.
     */
    fun cookingLog(oven_no: String, content: String, recipe_id: Int, finished: Boolean, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * Arguments match ParmToJson.getOvenActivate in name and order.
     */
    fun oven_activate(serial_number: String, hardware_version: String, software_version: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getGeo(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun deviceArray(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getUserProfile(id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getRecipeCookingHistory(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getEvents(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getShoppingList(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun searchRecipe(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun searchArticles(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun searchUsers(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun postFeedback(content: String, contact: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun checkAppVersion(version: String, build: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
    /**
     * Takes the stored devices whose serial, hardware and software numbers ParmToJson.getOvensJson
     * lays out.
     */
    fun firmwareUpdate(bleDeviceVMs: List<DeviceModelRealm>, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
    fun getRecipeBought(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun recipesFavourite(type: Int, Id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun recipesFavourited(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>)
    fun recipeBuy(id: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>)
}
