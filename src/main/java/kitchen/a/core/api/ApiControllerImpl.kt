/*
 * Implements ApiController by building OkGo GET or POST requests against Api.HOST paths, parsing
 * each reply body with Gson into a NetResponse and adapting the request into an RxJava Observable.
 * Each request is handed to rxFragmentResponse or rxResponse. These run it on the io scheduler,
 * bind it to the fragment or activity lifecycle and deliver results on the main thread to a
 * ControllerCallbackListener. A reply with code 0 goes to onSuccess after toModel converts its
 * data to the requested model type; other codes and stream errors go through the shared
 * throwableUtil. A type flag of 1 shows a loading dialog while the request runs, and 0 runs
 * without it.
 */
package kitchen.a.core.api

import android.app.Dialog

import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.convert.Converter
import com.lzy.okrx2.adapter.ObservableBody
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxFragment

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.NonNull
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kitchen.a.api.AKLoadingDialog
import kitchen.a.api.Api
import kitchen.a.api.NetResponse
import kitchen.a.core.ControllerCallbackListener
import kitchen.a.core.ParmToJson
import kitchen.a.core.ThrowableUtil
import kitchen.a.model.FirmwareCheckModel
import kitchen.a.model.ScanModel
import kitchen.a.model.StepModel
import kitchen.a.realm.DeviceModelRealm
import kitchen.a.realm.SmsModelRealm

import okhttp3.Response
import org.json.JSONObject

/**
 * call the interface
 */

class ApiControllerImpl: ApiController {

    /**
     * One instance is shared by every request of this controller. It turns a non-zero server code
     * (catchError2XX) or a thrown error (catchError) into calls on the listener passed with that
     * request.
     */
    internal var throwableUtil: ThrowableUtil<NetResponse<*>> = ThrowableUtil()

    /**
     * *****************************************search___search
     */
    /**
     * 搜索
     *
     * @param str 搜索的关键字
     */
    override fun searchV2(str: String, page: Int, type: String?, fragment: RxFragment,
                          listener: ControllerCallbackListener<NetResponse<*>>) {
        // Type 0, so no loading dialog, and T is Any, so the data is passed on as Gson read it.
        // The keyword is appended to the path unchanged. With page 2 the URL ends in "&page=2",
        // and with type "recipe" it ends in "&page=2&type=recipe". A null type adds nothing.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo
                .get<NetResponse<*>>(Api.HOST + Api.SEARCH_V2 + str + "&page=" + page + if (type == null) "" else "&type=" + type)
                .converter(object : Converter<NetResponse<*>> {
                    // The body is read once as a string and parsed into the raw NetResponse class.
                    // Because the class carries no type argument, Gson reads data as plain maps,
                    // lists and primitives until toModel converts it.
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * 搜索 -- hot search
     */
    override fun getHotSearch(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // A plain GET with no parameters, no dialog and data left as read.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo
                .get<NetResponse<*>>(Api.HOST + Api.HOT_SEARCH)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * *****************************************user___login
     */
    /**
     * 用户登录方式 短信登录
     *
     * @param fragment      fragment
     * @param country_code  国家代码
     * @param country_tel   电话号码
     * @param mobile        mobile
     * @param code          验证码
     */
    override fun loginSms(fragment: RxFragment, country_code: String, country_tel: String
                          , mobile: String, code: String, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Type 1, so the loading dialog covers the request. T is SmsModelRealm, so on code 0 the
        // data is re-read into that class before onSuccess.
        rxFragmentResponse<SmsModelRealm, NetResponse<*>>(1, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.SMS_LOGIN)
                .upJson(ParmToJson.getLoginSmsJson(country_code, country_tel, mobile, code).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * 获取短信验证码 phone
     *
     * @param fragment      fragment
     * @param country_code  国家代码
     * @param country_tel   电话号码
     * @param mobile        mobile
     */
    override fun sendSms(fragment: RxFragment, country_code: String, country_tel: String,
                         mobile: String, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Shows the loading dialog. ParmToJson.getSendSmsJson takes mobile first, then
        // country_code and country_tel, which is a different order from this method's parameters.
        rxFragmentResponse<Any, NetResponse<*>>(1, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.SMS_SEND)
                .upJson(ParmToJson.getSendSmsJson(mobile, country_code, country_tel).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * 获取短信验证码 Voice
     *
     * @param fragment      fragment
     * @param country_code  国家代码
     * @param country_tel   电话号码
     * @param mobile        mobile
     */
    override fun voiceSms(fragment: RxFragment, country_code: String, country_tel: String,
                          mobile: String, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Same JSON body and handling as sendSms; only the endpoint Api.SMS_VOICE differs.
        rxFragmentResponse<Any, NetResponse<*>>(1, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.SMS_VOICE)
                .upJson(ParmToJson.getSendSmsJson(mobile, country_code, country_tel).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * *****************************************recipes
     */

    /**
     * addRecipeCooked
     */
    override fun addRecipeCooked(Id: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Bound to an activity rather than a fragment. With Id 42 the path is Api.RECIPES + "/42"
        // followed by Api.COOKED. It is a POST with no body.
        rxResponse<Any, NetResponse<*>>(0, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.RECIPES + "/" + Id + Api.COOKED)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), activity, listener)
    }

    /**
     * logout
     */
    override fun logout(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // A POST with no body and no dialog; the result is passed through as read.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo.post<NetResponse<*>>(Api.HOST + Api.USER_LOGOUT)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * walletRedeem
     */
    override fun getWalletRedeem(str: String, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
        // The redemption code is sent as the only field, "code", of a JSON object.
        val param = JSONObject()
        try {
            param.put("code", str)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sent to Api.WALLET_REEDEM, as that constant is spelled, without a dialog; data stays as
        // read.
        rxResponse<Any, NetResponse<*>>(0, OkGo.post<NetResponse<*>>(Api.HOST + Api.WALLET_REEDEM)
                .upJson(param.toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), activity, listener)
    }

    /*********************************************scan **********************************************/
    /**
     * scan
     */
    override fun scan(type: String, content: String, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Type 1 with T ScanModel: the dialog shows while scanning is resolved, and the data is
        // re-read into ScanModel on code 0.
        rxResponse<ScanModel, NetResponse<*>>(1, OkGo.post<NetResponse<*>>(Api.HOST + Api.SCAN)
                .upJson(ParmToJson.getScanJson(type, content).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), activity, listener)
    }

    /**
     * download
     */
    override fun download(id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // A GET on Api.RECIPES + "/" + id + Api.DOWNLOAD. It shows the dialog and converts the
        // data into a StepModel.
        rxFragmentResponse<StepModel, NetResponse<*>>(1, OkGo
                .get<NetResponse<*>>(Api.HOST + Api.RECIPES + "/" + id + Api.DOWNLOAD)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /********************************************** cooking event *************************************/
    /**
     * cooking_log
     */
    override fun cookingLog(oven_no: String, content: String, recipe_id: Int, finished: Boolean, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // The oven number, content, recipe id and finished flag are packed by
        // ParmToJson.getCookingLog. The request runs without a dialog, and a success passes the
        // data through as read.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.COOKING_LOG)
                .upJson(ParmToJson.getCookingLog(oven_no, content, recipe_id, finished).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /**
     * oven_activate
     */
    override fun oven_activate(serial_number: String, hardware_version: String, software_version: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // Posts the serial number and the hardware and software versions built by
        // ParmToJson.getOvenActivate, with no dialog.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.OVEN)
                .upJson(ParmToJson.getOvenActivate(serial_number, hardware_version, software_version).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /********************************************** GET GEO****************************************/
    override fun getGeo(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
        // The only request here with a cache setting. OkGo first goes to the network and falls
        // back to the response stored under the key "geo" when the request fails.
        rxFragmentResponse<Any, NetResponse<*>>(0, OkGo
                .get<NetResponse<*>>(Api.HOST + Api.GEO)
                .cacheKey("geo").cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), fragment, listener)
    }

    /********************************************** deviceArray****************************************/
    override fun deviceArray(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    /**
     * rxFragmentResponse
     */
    private inline fun <reified T, Y : NetResponse<*>> rxFragmentResponse(type: Int, o: Observable<Y>, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {

        // The dialog is built on every call but is shown and dismissed only for type 1. The
        // fragment must be attached when this runs, because its context is taken with !!.
        var loadingDialog: Dialog = AKLoadingDialog.loadingDialog(fragment.context!!, true, "加载中…")
        // doOnSubscribe is placed after subscribeOn, so show() runs on the thread that subscribes,
        // here the caller's, while the request itself runs on io. compose stops delivery once the
        // fragment reaches DESTROY. observeOn makes every listener call and dismiss() run on the
        // main thread.
        o.subscribeOn(Schedulers.io())
                // type 1 requests show the loading dialog while they run
                .doOnSubscribe { if (type == 1) loadingDialog.show() }
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NetResponse<*>> {

                    // Hands the Disposable to the listener so that the caller can cancel the
                    // request itself.
                    override fun onSubscribe(@NonNull d: Disposable) {
                        listener.onSubscribe(d)
                    }

                    // A code of 0 means success. For example, download passes StepModel as T, so
                    // model.data becomes a StepModel before onSuccess. Any other code goes to
                    // catchError2XX, and in that case onSuccess is not called for this emission.
                    override fun onNext(@NonNull model: NetResponse<*>) {
                        if(model.code == 0)
                            listener.onSuccess(toModel<T>(model))
                        else
                            throwableUtil.catchError2XX(listener, model)
                    }

                    // Every branch reports the error the same way; only type 1 also closes the
                    // dialog. onComplete is not called after onError, so this is where a type 1
                    // dialog must be dismissed on failure.
                    override fun onError(@NonNull e: Throwable) {
                        if (type == 1) {
                            throwableUtil.catchError(listener, e)
                            loadingDialog.dismiss()
                        } else if (type == 0) {
                            throwableUtil.catchError(listener, e)
                        } else {
                            throwableUtil.catchError(listener, e)
                        }
                    }

                    // A normal end of the stream is where a type 1 dialog is dismissed after a
                    // reply, whether its code was 0 or not.
                    override fun onComplete() {
                        if (type == 1) {
                            loadingDialog.dismiss()
                        } else if (type == 0) {

                        } else {

                        }
                    }


                })

    }

    /**
     * rxResponse
     */
    private inline fun <reified T, Y : NetResponse<*>> rxResponse(type: Int, o: Observable<Y>, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {

        // Same flow as rxFragmentResponse, but tied to an activity. The activity itself serves as
        // the dialog context, so no null check is needed.
        var loadingDialog: Dialog = AKLoadingDialog.loadingDialog(activity, true, "加载中…")
        // As in the fragment version, the dialog is shown on the subscribing thread, the request
        // runs on io and delivery stops at the activity's DESTROY event.
        o.subscribeOn(Schedulers.io())
                // type 1 requests show the loading dialog while they run
                .doOnSubscribe { if (type == 1) loadingDialog.show() }
                .compose(activity.bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NetResponse<*>> {
                    // Gives the caller the Disposable to cancel with.
                    override fun onSubscribe(@NonNull d: Disposable) {
                        listener.onSubscribe(d)
                    }

                    // Code 0 converts the data with toModel for T and reports success; other codes
                    // go to catchError2XX.
                    override fun onNext(@NonNull model: NetResponse<*>) {
                        if(model.code == 0)
                            listener.onSuccess(toModel<T>(model))
                        else
                            throwableUtil.catchError2XX(listener, model)

                    }

                    // Type 1 closes its dialog here, because onComplete will not follow an error.
                    override fun onError(@NonNull e: Throwable) {
                        if (type == 1) {
                            throwableUtil.catchError(listener, e)
                            loadingDialog.dismiss()
                        } else if (type == 0) {
                            throwableUtil.catchError(listener, e)
                        } else {
                            throwableUtil.catchError(listener, e)
                        }
                    }

                    // Dismisses the type 1 dialog once the reply has been delivered.
                    override fun onComplete() {
                        if (type == 1) {
                            loadingDialog.dismiss()
                        } else if (type == 0) {

                        } else {

                        }
                    }


                })

    }

    /**
     * Code 0: the data, read by Gson as a plain tree, becomes the model T the caller casts to (Any
     * keeps it as read).
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> toModel(model: NetResponse<*>): NetResponse<*> {
        // The data is serialised back to a JSON tree and parsed again as T, which turns the
        // generic maps Gson first produced into typed objects. When T is Any, the data is left
        // untouched. The same NetResponse instance is changed in place and returned.
        if (T::class != Any::class) (model as NetResponse<Any?>).data = Gson().fromJson(Gson().toJsonTree(model.data), T::class.java)
        return model
    }

    override fun getUserProfile(id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun getRecipeCookingHistory(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun getEvents(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun getShoppingList(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun searchRecipe(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun searchArticles(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun searchUsers(str: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun postFeedback(content: String, contact: String, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun checkAppVersion(version: String, build: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
        // With version "1.2" and build 30 the query is "?version=1.2&build=30". The values are
        // appended without encoding, no dialog is shown, and the result is passed through as read.
        rxResponse<Any, NetResponse<*>>(0, OkGo
                .get<NetResponse<*>>(Api.HOST + Api.APP_VERSION + "?version=" + version + "&build=" + build)
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), activity, listener)
    }

    /**
     * Posts the list of devices as JSON built by ParmToJson.getOvensJson. It runs without a
     * dialog, and on code 0 the data becomes a FirmwareCheckModel.
     */
    override fun firmwareUpdate(bleDeviceVMs: List<DeviceModelRealm>, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
        rxResponse<FirmwareCheckModel, NetResponse<*>>(0, OkGo
                .post<NetResponse<*>>(Api.HOST + Api.FIRMWARE_CHECK)
                .upJson(ParmToJson.getOvensJson(bleDeviceVMs).toString())
                .converter(object : Converter<NetResponse<*>> {
                    override fun convertResponse(response: Response): NetResponse<*> =
                            Gson().fromJson(response.body()?.string(), NetResponse::class.java)
                })
                .adapt(ObservableBody<NetResponse<*>>()), activity, listener)
    }

    override fun getRecipeBought(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun recipesFavourite(type: Int, Id: Int, fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun recipesFavourited(fragment: RxFragment, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

    override fun recipeBuy(id: Int, activity: RxAppCompatActivity, listener: ControllerCallbackListener<NetResponse<*>>) {
    }

}
