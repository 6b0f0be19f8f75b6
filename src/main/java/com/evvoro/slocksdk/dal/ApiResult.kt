/*
 * Parses a backend JSON reply once, at construction, into an error code, a message and the parsed
 * object, then offers typed views of it through Gson. err 0 means success.
 */
package com.evvoro.slocksdk.dal

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.AppAccessToken
import com.evvoro.slocksdk.model.DeviceKey

class ApiResult(
        private val jsonStr: String
){

    var err = 0
    var msg:String? = null

    fun isSuccess() : Boolean {
            return err == 0
        }

    var jsonNode:JsonObject? = null

    /**
     * A missing err member makes asInt throw, so it also lands in the catch. jsonNode may stay set
     * even then.
     */
    init {
        // the body may carry an access token, so only its size is logged
        Log.i("ApiResult", "jsonStr length=${jsonStr.length}")
        try {
            jsonNode = JsonParser.parseString(jsonStr)
                    .asJsonObject

            err = jsonNode!!.get("err").asInt
            msg = jsonNode!!.get("msg")?.asString

        }catch (e:Exception){
            // -999 marks a reply that is not usable JSON.
            err = -999
            msg = "网络请求数据异常"
        }
    }

    fun toAppAccessToken(): AppAccessToken {
        val gson = Gson()
        val type = object : TypeToken<AppAccessToken>() {}.type
        return gson.fromJson(jsonStr, type)
    }

    /**
     * Needs jsonNode, so it throws if parsing failed. toAppAccessToken instead parses the whole
     * string.
     */
    fun toDeviceKeyList(): List<DeviceKey> {
        val gson = Gson()
        val type = object : TypeToken<List<DeviceKey>>() {}.type
        return gson.fromJson(jsonNode!!.get("devices"), type)
    }

}
