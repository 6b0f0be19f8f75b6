/*
 * Collects form fields for one request under a fixed path. add returns the builder for chaining,
 * and getFormBody appends the phone brand, model, platform and system fields before building.
 * toString builds the form again from the same builder to log it as "path name=value,...".
 */
package com.evvoro.slocksdk.dal

import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import okhttp3.FormBody

class RequestBuilder(private val apiPath: String) {

    private val formBodyBuilder = FormBody.Builder()

    /**
     * The value is sent as its toString text; for example, add("battery", 80) sends battery=80.
     */
    fun add(name: String, value: Any): RequestBuilder {
        formBodyBuilder.add(name, value.toString())
        return this
    }

    fun getPath(): String {
        return apiPath
    }

    fun getFormBody(): FormBody {
        // 添加手机型号、品牌等系统信息
        addCommonParams()
        return formBodyBuilder.build()
    }

    // 添加手机型号、品牌等系统信息
    private fun addCommonParams() {
        formBodyBuilder.add("phone_brand", GetDeviceInfoUtils.getDeviceBrand())
        formBodyBuilder.add("phone_model", GetDeviceInfoUtils.getDeviceModel())
        formBodyBuilder.add("phone_platform", "android")
        formBodyBuilder.add("phone_system", GetDeviceInfoUtils.getDeviceAndroidVersion())
    }

    override fun toString(): String {
        // Names and values are the encoded forms. Fields a=1 and b=2 give "path a=1,b=2" once the
        // trailing comma is cut.
        val stringBuilder = StringBuilder()
        formBodyBuilder.build().apply {
            for (i in 0 until size()) {
                stringBuilder.append(encodedName(i) + "=" + encodedValue(i) + ",")
            }
        }
        // delete the last comma
        stringBuilder.delete(stringBuilder.length - 1, stringBuilder.length)
        return "$apiPath $stringBuilder"
    }

}
