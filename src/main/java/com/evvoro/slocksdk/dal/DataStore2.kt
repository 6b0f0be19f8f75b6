/*
 * Keeps the current user's device keys in memory and in local storage, fetches them from the
 * server through ApiRequest, and sends unlock records and battery levels back. Each instance picks
 * one of two endpoint families when it is built: when appId is empty (isEvvoRo) the userId serves
 * as the token, otherwise an app token is read from storage or requested. Fetched keys pass
 * through saveDeviceKeys into both the deviceKeys field and the stored JSON, which loadLocalData
 * reads back, while findByDeviceId answers from the field alone. Unlock records that fail to send
 * are appended to a stored string and resent as one batch by pushHistoryRecord.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import com.evvoro.slocksdk.until.LogUtil

class DataStore2(private val context: Context, private val apiRoot: String, private val appId: String, private val appSecret: String, private val userId: String) {

    /**
     * Built once from the constructor values; every server call in this class goes through it
     * together with the current token.
     */
    private val apiRequest = ApiRequest(apiRoot, appId, appSecret, userId)
    private val localStorage = LocalStorage.init(context)

    /**
     * Fixed for the life of the instance. Most methods branch on it to pick the plain or the app
     * endpoints of ApiRequest, and pushBatteryLevel does nothing when it is false.
     */
    private val isEvvoRo = appId == ""

    // API_TOKEN
    private var token = ""
    /**
     * Sent with each unlock record and history batch. The callback form of initData changes it to
     * "人脸".
     */
    var unlockMethod: String = "蓝牙"

    // 设备密钥信息
    private var deviceKeys: List<DeviceKey> = mutableListOf()

    init {
        // In isEvvoRo mode the userId is used directly as the token, so no token request is made.
        if (isEvvoRo) {
            token = userId
        } else {
            // A token saved by an earlier getAppToken is reused. Only when none is stored does
            // construction start a token request, and a successful request also triggers a key
            // fetch.
            token = localStorage.getItem("evvoro-APP_TOKEN")
            if (token == "") {
                getAppToken()
            }
        }
    }

    /**
     * 初始化密钥数据
     */
    fun initData() {
        Log.i("DataStore", "initData")
        // Local keys are loaded first so the list is filled before the server result arrives. A
        // successful fetch then replaces the list through saveDeviceKeys.
        loadLocalData()
        loadServerData()
    }

    /**
     * Skips the local cache and fetches from the server only. cb runs after the reply whether or
     * not the fetch succeeded.
     */
    fun initData(cb: () -> Unit) {
        loadServerData(cb)
        // Records pushed after this call report "人脸" as the unlock method.
        unlockMethod = "人脸"
    }

    private fun loadLocalData() {
        val localDataString = localStorage.getItem("evvoro-devices")
        // the cache holds the lock keys, so only its size is logged
        LogUtil.debug("loadLocalData", "length=${localDataString.length}")
        try {
            val gson = Gson()
            val type = object : TypeToken<List<DeviceKey>>() {}.type
            // The stored string was written by saveDeviceKeys with Gson, so the same TypeToken
            // reads it back. If parsing throws, the catch below only logs, and deviceKeys keeps
            // its previous value.
            deviceKeys = gson.fromJson(localDataString, type)
            for (key in deviceKeys) {
                println(key.isEKeyAfterEffectTime().toString() + ":" + key.isEKeyBeforeEffectTime())
            }
        } catch (e: Exception) {
            LogUtil.debug("loadLocalData", "本地数据转化异常")
        }
    }

    /**
     * Has the same two branches as the default loadServerData, but cb is invoked once after every
     * reply, on success and on failure.
     */
    private fun loadServerData(cb: () -> Unit) {
        if (isEvvoRo) {
            apiRequest.getDevicesAndKeys(token) { res ->
                if (res.isSuccess()) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = res.toDeviceKeyList()
                    println(">>>>>>" + deviceKeys.size)
                    saveDeviceKeys(deviceKeys)                // 保存结果到本地
                } else {
                    println("getDevicesAndKeys failed")
                }
                cb() // 调用回调
            }
        } else {
            apiRequest.getAppDevicesAndKeys(token) { res ->
                if (res.isSuccess()) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = res.toDeviceKeyList()
                    println(">>>>>>" + deviceKeys.size)
                    saveDeviceKeys(deviceKeys)                // 保存结果到本地
                } else {
                    println("getDevicesAndKeys failed")
                    // A failed fetch in app mode requests a new token; a successful refresh calls
                    // loadServerData(false) again, which asks for no further token.
                    getAppToken()
                }
                cb() // 调用回调
            }
        }
    }

    /**
     * 拉取服务器数据（默认无回调）
     */
    private fun loadServerData(newTokenOnFailure: Boolean = true) {
        // newTokenOnFailure ends the retry chain. With the default true, a failed app-mode fetch
        // calls getAppToken, and a successful token request calls this again with false, so each
        // failure leads to at most one token request.
        if (isEvvoRo) {
            // In isEvvoRo mode a failure is only printed; this mode has no token refresh.
            apiRequest.getDevicesAndKeys(token) { res ->
                if (res.isSuccess()) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = res.toDeviceKeyList()
                    println(">>>>>>" + deviceKeys.size)
                    saveDeviceKeys(deviceKeys)                // 保存结果到本地
                } else {
                    println("getDevicesAndKeys failed")
                }
            }
        } else {
            apiRequest.getAppDevicesAndKeys(token) { res ->
                if (res.isSuccess()) {
                    println("getDevicesAndKeys succeeds")
                    val deviceKeys = res.toDeviceKeyList()
                    println(">>>>>>" + deviceKeys.size)
                    saveDeviceKeys(deviceKeys)                // 保存结果到本地
                } else {
                    println("getDevicesAndKeys failed")
                    if (newTokenOnFailure) {
                        getAppToken()
                    }
                }
            }
        }
    }

    // 获取APP_TOKEN
    private fun getAppToken() {
        // The new token is stored so the next instance reuses it, and then keys are fetched again
        // with it. A failed token request is ignored, and the old token stays in use.
        apiRequest.getAppAccessToken { res ->
            if (res.isSuccess()) {
                token = res.toAppAccessToken().token
                localStorage.saveItem("evvoro-APP_TOKEN", token)
                loadServerData(false)
            }
        }
    }

    // 保存设备密钥信息
    private fun saveDeviceKeys(deviceKeys: List<DeviceKey>) {
        // The in-memory list is swapped before serialising, so findByDeviceId sees the new keys
        // even if writing them to storage fails.
        this.deviceKeys = deviceKeys

        val gson = Gson()
        try {
            // 数据对象转换成json字符串
            val dataString = gson.toJson(deviceKeys)
            localStorage.saveItem("evvoro-devices", dataString)
            LogUtil.debug("saveDeviceKeys", "length=${dataString.length}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes only the stored token and keys. The token and deviceKeys fields of this instance
     * keep their values until they are next assigned.
     */
    fun clearUserKeys() {
        localStorage.removeItem("evvoro-APP_TOKEN")
        localStorage.removeItem("evvoro-devices")
    }

    // 用设备ID查找密钥
    fun findByDeviceId(deviceId: String): DeviceKey? {
        // The first match wins. The result is null when no key has that deviceId, including before
        // any list has been loaded, since the initial list is empty.
        return deviceKeys.firstOrNull { it.deviceId == deviceId }
    }

    /**
     * 推送开锁记录
     *
     * @param deviceId    设备ID
     * @param eventType   事件类型
     * @param unlockSpeed 开锁速度
     */
    fun pushRecord(deviceId: String, eventType: Int, unlockSpeed: Double?) {
        // Both branches share the same failure path: the record is appended to the stored backlog,
        // and pushHistoryRecord is started right away to send the whole backlog.
        if (isEvvoRo) {
            apiRequest.pushUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(this.context), this.unlockMethod) { res ->
                if (res.isSuccess()) {
                    println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")
                    // 状态事件发送失败，缓存到本地
                    val lastLocalData = localStorage.getItem("unlock-record")
                    println("缓存得开锁记录: $lastLocalData")
                    // Each failed record becomes one comma-separated key:value entry. For example,
                    // eventType 1 on device D1 gives
                    // "event_type:1,device_id:D1,date:<millis>,phoneModel:...".
                    var localData = "event_type:$eventType,device_id:$deviceId,date:${System.currentTimeMillis()},phoneModel:${GetDeviceInfoUtils.getDeviceModel()},phonePlatform:android,phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},appVersion:${GetDeviceInfoUtils.getAppVersion(this.context)}"
                    // Entries are joined with ';'. Two failures in a row store "<first>;<second>",
                    // and pushHistoryRecord sends both in one request.
                    if (lastLocalData != "") {
                        // 本地其它未发送数据组合
                        localData = "$lastLocalData;$localData"
                    }
                    localStorage.saveItem("unlock-record", localData)
                    pushHistoryRecord()
                }
            }
        } else {
            // Same flow against the app endpoint. The cached entry format and the "unlock-record"
            // key are identical in both modes.
            apiRequest.pushAppUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(this.context), this.unlockMethod) { res ->
                if (res.isSuccess()) {
                    println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")
                    // 状态事件发送失败，缓存到本地
                    val lastLocalData = localStorage.getItem("unlock-record")
                    println("缓存得开锁记录: $lastLocalData")
                    var localData = "event_type:$eventType,device_id:$deviceId,date:${System.currentTimeMillis()},phoneModel:${GetDeviceInfoUtils.getDeviceModel()},phonePlatform:android,phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},appVersion:${GetDeviceInfoUtils.getAppVersion(this.context)}"
                    if (lastLocalData != "") {
                        // 本地其它未发送数据组合
                        localData = "$lastLocalData;$localData"
                    }
                    localStorage.saveItem("unlock-record", localData)
                    pushHistoryRecord()
                }
            }
        }
    }


    /**
     * 推送电量
     *
     * @param deviceId 设备ID
     * @param battery  电量
     */
    fun pushBatteryLevel(deviceId: String, battery: Int) {
        // Battery levels are sent only in isEvvoRo mode. A failed send is neither cached nor
        // retried.
        if (isEvvoRo) {
            apiRequest.updateDeviceBattery(token, deviceId, battery) { res ->
                if (res.isSuccess()) {
                    println("pushBatteryLevel succeeds")
                }
            }
        }
    }

    /**
     * 推送历史开锁记录
     */
    fun pushHistoryRecord() {
        // Sends the whole stored backlog as one string and deletes it only after the server
        // reports success. An empty backlog sends nothing.
        val lastLocalData = localStorage.getItem("unlock-record")
        if (isEvvoRo) {
            if (lastLocalData != "") {
                apiRequest.pushHistoryUnlockRecord(token, lastLocalData, this.unlockMethod) { res ->
                    if (res.isSuccess()) {
                        println("pushHistoryRecord succeeds")
                        localStorage.removeItem("unlock-record")
                    }
                }
            }
        } else {
            if (lastLocalData != "") {
                apiRequest.pushAppHistoryUnlockRecord(token, lastLocalData, this.unlockMethod) { res ->
                    if (res.isSuccess()) {
                        println("pushHistoryRecord succeeds")
                        localStorage.removeItem("unlock-record")
                    }
                }
            }
        }
    }
}
