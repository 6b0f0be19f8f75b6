/*
 * Wraps the lock backend endpoints as asynchronous form POSTs. Each method fills a RequestBuilder
 * with an HttpUtil2 endpoint constant and form fields, hands it to the one HttpUtil2 built from
 * apiRoot, and turns the reply body into an ApiResult for the caller's callback. Every method
 * except getAppAccessToken takes an access token. The methods whose names contain App also send
 * the userId given at construction.
 */
package com.evvoro.slocksdk.dal

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * appId and appSecret are sent only by getAppAccessToken. userId is sent only by
 * getAppDevicesAndKeys, pushAppUnlockRecord and pushAppHistoryUnlockRecord.
 */
class ApiRequest(
        private val apiRoot: String,
        private val appId: String,
        private val appSecret: String,
        private val userId: String
) {

    /**
     * Holds the runtime class's full name and is used for failure logs, while response logs use
     * the literal tag ApiRequest.
     */
    private val tag = this::class.java.name
    /**
     * All requests from this instance go through this single HttpUtil2, rooted at apiRoot.
     */
    private val httpUtil = HttpUtil2(apiRoot)

    /**
     * Sends only the token, and the reply is meant to be read with ApiResult.toDeviceKeyList.
     */
    fun getDevicesAndKeys(token: String, cb: (ApiResult) -> Unit) {
        val requestBuilder = RequestBuilder(HttpUtil2.FETCH_DEVICES_AND_KEYS)
                .add("access_token", token)
        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.message)
                // An empty string is not a JSON object, so ApiResult reports err -999 and the
                // caller still gets a result on a transport failure.
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                // response.body() is nullable in the OkHttp 3 API, and !! asserts it is present.
                // The HTTP status code is not checked, so any body that arrives is handed to
                // ApiResult.
                val body = response.body()!!
                // string() reads the whole body and closes it, so it can be consumed only once.
                // The response carries the lock keys, so only its size is logged.
                val resStr = body.string()
                Log.e("ApiRequest", "devices response length=${resStr.length}")
                cb(ApiResult(resStr))
            }
        })
    }


    /**
     * Reports a single unlock event for deviceId.
     */
    fun pushUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        val requestBuilder = RequestBuilder(HttpUtil2.PUSH_UNLOCK_RECORD)
                .add("access_token", token)
                .add("device_id", deviceId)
                .add("event_type", eventType)
                .add("unlock_speed", 0)
                .add("app_version", appVersion)
                .add("unlock_method", unlockMethod)


        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                Log.e("ApiRequest", resStr)
                cb(ApiResult(resStr))
            }
        })
    }


    /**
     * Sends several past unlock events at once as a single string under the key unLockData; its
     * format is decided by the caller.
     */
    fun pushHistoryUnlockRecord(token: String, unlockData: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        val requestBuilder = RequestBuilder(HttpUtil2.PUSH_HISTORY_UNLOCK_RECORD)
                .add("access_token", token)
                .add("unLockData", unlockData)
                .add("unlock_method", unlockMethod)
        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                Log.e("ApiRequest", resStr)
                cb(ApiResult(resStr))
            }
        })

    }

    /**
     * Reports the lock's battery level as an integer under device_battery.
     */
    fun updateDeviceBattery(token:String, deviceId: String, battery: Int, cb: (ApiResult) -> Unit) {
        val requestBuilder = RequestBuilder(HttpUtil2.UPDATE_DEVICE_BATT)
                .add("access_token", token)
                .add("device_id", deviceId)
                .add("device_battery", battery)

        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                Log.e("ApiRequest", resStr)
                cb(ApiResult(resStr))
            }
        })
    }

    /**
     * Exchanges appId and appSecret for an access token, and the reply is meant to be read with
     * ApiResult.toAppAccessToken. Unlike the other methods, this one takes no token.
     */
    fun getAppAccessToken(cb: (ApiResult) -> Unit) {
        val builder = RequestBuilder(HttpUtil2.APP_FETCH_TOKEN).add("appid", appId).add("appsecret", appSecret)
        httpUtil.post(builder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                // the response carries the access token, so only its size is logged
                Log.e("ApiRequest", "token response length=${resStr.length}")
                cb(ApiResult(resStr))
            }
        })
    }

    /**
     * Same flow as getDevicesAndKeys, but it posts to a different endpoint and also sends user_id.
     */
    fun getAppDevicesAndKeys(token:String, cb: (ApiResult) -> Unit) {
        val requestBuilder = RequestBuilder(HttpUtil2.APP_FETCH_DEVICES_AND_KEYS)
                .add("access_token", token)
                .add("user_id", userId)
        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.message)
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                // the response carries the lock keys, so only its size is logged
                Log.e("ApiRequest", "devices response length=${resStr.length}")
                cb(ApiResult(resStr))
            }
        })
    }


    /**
     * Same fields as pushUnlockRecord plus user_id, posted to the App endpoint.
     */
    fun pushAppUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        val builder = RequestBuilder(HttpUtil2.APP_PUSH_UNLOCK_RECORD)
                .add("access_token", token)
                .add("user_id", userId)
                .add("device_id", deviceId)
                .add("event_type", eventType)
                .add("unlock_speed", 0)
                .add("app_version", appVersion)
                .add("unlock_method", unlockMethod)

        httpUtil.post(builder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                Log.e("ApiRequest", resStr)
                cb(ApiResult(resStr))
            }
        })
    }


    /**
     * This form uses the key unlockMethod, while pushHistoryUnlockRecord sends unlock_method.
     */
    fun pushAppHistoryUnlockRecord(token: String, unlockData: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        val builder = RequestBuilder(HttpUtil2.APP_PUSH_HISTORY_UNLOCK_RECORD)
                .add("access_token", token)
                .add("user_id", userId)
                .add("unLockData", unlockData)
                .add("unlockMethod", unlockMethod)


        httpUtil.post(builder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(tag, e.toString())
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()!!
                val resStr = body.string()
                Log.e("ApiRequest", resStr)
                cb(ApiResult(resStr))
            }

        })
    }



}
