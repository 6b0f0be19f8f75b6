/*
 * Receives every outcome of UnlockTool2: a scan's found locks, a timeout, Bluetooth not ready, and
 * each refused key check with the lock's id and name. UnlockTool2 itself never calls the success,
 * failure or battery methods; BleGattCallback receives the same object.
 */
package com.evvoro.slocksdk.ble

import org.json.JSONObject

/**
 * The outcomes of UnlockTool2's calls.
 */
interface UnlockToolCallback {
    fun unlockDoneSucceeded(deviceId: String, deviceName: String, openTime: Double)
    fun unlockDoneFailed(deviceId: String, deviceName: String, error: String)
    fun bleIsNotReady()
    fun ekeyIsBeforeEffectTime(deviceId: String, deviceName: String)
    fun ekeyIsAfterEffectTime(deviceId: String, deviceName: String)
    fun ekeyIsUnavailable(deviceId: String, deviceName: String)
    fun unlockTimeout()
    fun foundDevices(list: MutableList<JSONObject>)
    fun timeError(deviceId: String, deviceName: String)
    fun batteryLowAlert(deviceId: String)
    fun infoMatchErr(deviceId: String, deviceName: String)
    fun userNotCertified(deviceId: String, deviceName: String)
}
