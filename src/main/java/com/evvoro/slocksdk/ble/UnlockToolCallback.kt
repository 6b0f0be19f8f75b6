package com.evvoro.slocksdk.ble

import org.json.JSONObject

/**
 * The outcomes of UnlockTool2's calls. operationID is the lock's device id and deviceKey its
 * device name.
 */
interface UnlockToolCallback {
    fun unlockDoneSucceeded(operationID: String, deviceKey: String, openTime: Double)
    fun unlockDoneFailed(operationID: String, deviceKey: String, error: String)
    fun bleIsNotReady()
    fun ekeyIsBeforeEffectTime(operationID: String, deviceKey: String)
    fun ekeyIsAfterEffectTime(operationID: String, deviceKey: String)
    fun ekeyIsUnavailable(operationID: String, deviceKey: String)
    fun unlockTimeout()
    fun foundDevices(list: MutableList<JSONObject>)
    fun timeError(operationID: String, deviceKey: String)
    fun batteryLowAlert(operationID: String)
    fun infoMatchErr(operationID: String, deviceKey: String)
    fun userNotCertified(operationID: String, deviceKey: String)
}
