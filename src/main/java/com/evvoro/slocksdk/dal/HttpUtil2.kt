/*
 * Holds the endpoint paths and sends form POST requests to apiRoot joined with a RequestBuilder's
 * path. post builds the request, logs the builder and enqueues the call on this instance's OkHttp
 * client, so cb receives the reply asynchronously.
 */
package com.evvoro.slocksdk.dal

import android.util.Log
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpUtil2(private val apiRoot: String) {

    companion object {
        /**
         * Each path starts with '/' and is appended to apiRoot unchanged.
         */
        const val FETCH_DEVICES_AND_KEYS = "/api/user/devices_and_keys"
        const val PUSH_UNLOCK_RECORD = "/push_record"
        const val PUSH_HISTORY_UNLOCK_RECORD = "/history/push/record"
        const val UPDATE_DEVICE_BATT = "/update_device_battery"
        const val APP_FETCH_TOKEN = "/api/v2/app/get_token"
        const val APP_FETCH_DEVICES_AND_KEYS = "/api/v2/user/devices_and_keys"
        const val APP_PUSH_UNLOCK_RECORD = "/api/v2/record/add"
        const val APP_PUSH_HISTORY_UNLOCK_RECORD = "/api/v2/history/push/record"
    }

    private val tag = this.javaClass.name
    private val client = OkHttpClient()

    fun post(requestBuilder: RequestBuilder, cb: Callback) {
        // getFormBody runs before the log line below, so the logged fields include the phone
        // parameters that it adds to the builder.
        val request = Request.Builder().url(this.apiRoot + requestBuilder.getPath())
            .post(requestBuilder.getFormBody()).build()
        Log.i(tag, requestBuilder.toString())

        client.newCall(request).enqueue(cb)
    }

}
