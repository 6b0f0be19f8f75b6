/*
 * Models an electronic key record whose fields Gson maps from the named JSON keys, and answers
 * validity questions about it. The time checks parse startTime and expireTime as "yyyy-MM-dd
 * HH:mm:ss" strings and treat fixed sentinel values as unbounded. The permission check reads one
 * flag character from keyTypes. The bind check compares the stored phone and IMSI bindings against
 * values the caller supplies.
 */
package com.evvoro.slocksdk.model

import com.google.gson.annotations.SerializedName
import com.evvoro.slocksdk.until.LogUtil
import java.text.ParseException
import java.text.SimpleDateFormat

class DeviceKey{
    @SerializedName("category")
    var category: String? = null
    @SerializedName("face_device")
    var faceDevice: String? = null
    @SerializedName("is_apply_need_approval")
    var isApplyNeedApproval = 0
    @SerializedName("device_id")
    var deviceId = ""
    @SerializedName("device_name")
    var deviceName = ""
    @SerializedName("type_code")
    var typeCode = ""
    @SerializedName("device_key")
    var deviceKey = ""
    @SerializedName("key_type")
    var keyType = ""
    @SerializedName("key_types")
    var keyTypes = ""
    @SerializedName("start_time")
    var startTime = ""
    @SerializedName("expire_time")
    var expireTime = ""

    @SerializedName("available")
    var available = true

    @SerializedName("bindImsi")
    var bindImsi  = ""

    @SerializedName("bindPhone")
    var bindPhone  = ""

    @SerializedName("useNeedReceive")
    var useNeedReceive = false

    @SerializedName("needBindPhone")
    var needBindPhone = false

    @SerializedName("needBindImsi")
    var needBindImsi = false

    @SerializedName("userCertified")
    var userCertified = true

    companion object {
        /**
         * Example: "Slock1" passes because its length is 6, while "Sk123" fails on length even
         * though its prefix matches.
         */
        fun isValidEvvoroDevice(deviceId: String): Boolean {
            return if (deviceId.length < 6) {
                false
            } else deviceId.startsWith("Slock") || deviceId.startsWith("Sk")
        }
    }

    fun isEKeyBeforeEffectTime(): Boolean {
        // The sentinel start time means the key has no lower bound, so it is never before its
        // effect time.
        if (startTime == "1111-01-01 00:00:00")
            return false

        // The format is parsed in the device's default time zone, so the result depends on that
        // zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var ret = false
        try {
            val date = sdf.parse(startTime)
            val dateMs = date.time
            if (System.currentTimeMillis() < dateMs)
                ret = true
        } catch (e: ParseException) {
            LogUtil.debug("DeviceKey", e.printStackTrace())
            throw e
        }
        return ret
    }

    fun isEKeyAfterEffectTime(): Boolean {
        // The sentinel expiry means the key never expires.
        if (expireTime == "9999-01-01 00:00:00")
            return false

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var ret = false
        try {
            val date = sdf.parse(expireTime)
            val dateMs = date.time
            if (dateMs < System.currentTimeMillis())
                ret = true
        } catch (e: ParseException) {
            LogUtil.debug("DeviceKey", e.printStackTrace())
            throw e
        }
        return ret
    }

    // The second character of keyTypes flags the use permission
    fun isEkeyHasUsePermission(): Boolean {
        // Throws StringIndexOutOfBoundsException when keyTypes has fewer than two characters,
        // including the default empty string.
        return keyTypes[1] == '1'
    }

    fun isBindInfoMatch(phoneId: String, phoneImsi: String):Boolean {
        // Bindings are checked only when useNeedReceive is set; otherwise any phone and IMSI
        // match.
        if (useNeedReceive) {

            // Example: needBindImsi true, bindImsi "A" and phoneImsi "B" return false whatever the
            // phone id is.
            if (needBindImsi && bindImsi != phoneImsi)
                return false
            if (needBindPhone && bindPhone != phoneId)
                return false
        }
        return true
    }


}
