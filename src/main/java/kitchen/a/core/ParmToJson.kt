/*
 * Builds the org.json bodies for the POST calls. Each function starts a fresh JSONObject and
 * chains put calls, which return that same object, so each result is one flat object.
 * getLoginSmsJson builds on getSendSmsJson, and getOvensJson wraps one entry per stored device in
 * an array.
 */
package kitchen.a.core

import kitchen.a.realm.DeviceModelRealm
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON bodies of the POST requests; each key is the name of the value it carries.
 */
object ParmToJson {
    /**
     * Starts from the send-SMS body and adds "code", so the login body holds every send-SMS key
     * plus one. Parameter order differs: mobile is third here but first in getSendSmsJson.
     */
    fun getLoginSmsJson(country_code: String, country_tel: String, mobile: String, code: String): JSONObject =
            getSendSmsJson(mobile, country_code, country_tel).put("code", code)

    fun getSendSmsJson(mobile: String, country_code: String, country_tel: String): JSONObject =
            JSONObject().put("mobile", mobile).put("country_code", country_code).put("country_tel", country_tel)

    fun getScanJson(type: String, content: String): JSONObject = JSONObject().put("type", type).put("content", content)

    fun getCookingLog(oven_no: String, content: String, recipe_id: Int, finished: Boolean): JSONObject =
            JSONObject().put("oven_no", oven_no).put("content", content).put("recipe_id", recipe_id).put("finished", finished)

    fun getOvenActivate(serial_number: String, hardware_version: String, software_version: String): JSONObject =
            JSONObject().put("serial_number", serial_number).put("hardware_version", hardware_version).put("software_version", software_version)

    /** {"ovens": [{"sn", "hardware_version", "software_version"}, ...]}: the answer's ovens match by sn. */
    fun getOvensJson(ovens: List<DeviceModelRealm>): JSONObject {
        // An empty list still yields {"ovens": []}. Each device's serial_num goes out under "sn",
        // the key the answer's ovens are matched by.
        val array = JSONArray()
        ovens.forEach {
            array.put(JSONObject().put("sn", it.serial_num).put("hardware_version", it.hardware_num).put("software_version", it.software_num))
        }
        return JSONObject().put("ovens", array)
    }
}
