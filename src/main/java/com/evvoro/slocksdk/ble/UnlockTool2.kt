/*
 * Drives one unlock from start to end. registerApp loads the user's keys into a DataStore2.
 * startUnlocking or unlockTheDevice then runs a BLE scan that keeps only locks with a usable
 * cached key, picks one, and runs the key checks in unlock before opening a GATT connection.
 * registerApp must come first: with no dataStore every scan result is dropped, so the scan ends in
 * unlockTimeout. initMatchInfo supplies the phone identity that the bind check compares, and every
 * outcome goes to unlockToolCallback.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.network.NetWorkReceiver
import org.json.JSONObject
import java.text.ParseException

/**
 * The SDK's entry: registers the user with the lock service, scans for the locks that the user has
 * keys for, checks the key and opens the chosen lock through BleGattCallback. Every outcome goes to
 * unlockToolCallback.
 */
class UnlockTool2(private val context: Context, private val unlockToolCallback: UnlockToolCallback) {

    companion object {
        // 扫描时长（毫秒）
        const val SCAN_TIME = 5000L
    }

    /**
     * Posts to the main looper, so the SCAN_TIME timeout and its finish() run on the main thread.
     * Tests drive it by idling that looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until registerApp runs. Each later registerApp replaces it, so scans use the keys of
     * the last registered user.
     */
    private var dataStore: DataStore2? = null
    private var netWorkReceiver: NetWorkReceiver? = null
    /**
     * Both start empty and are set only by initMatchInfo; unlock passes them to isBindInfoMatch.
     */
    private var phoneId = ""
    private var phoneImsi = ""

    /**
     * Loads this user's keys; the receiver that resends the cached unlock history when the network
     * comes back is registered once.
     */
    fun registerApp(apiRoot: String, appId: String, appSecret: String, userId: String) {
        // The receiver below reads this field when it fires, so it always pushes the history of
        // the latest store.
        dataStore = DataStore2(context, apiRoot, appId, appSecret, userId).apply { initData() }
        // The null check keeps a second registerApp from registering a second receiver.
        if (netWorkReceiver == null) {
            netWorkReceiver = NetWorkReceiver(context) { state ->
                if (state != -1) {
                    dataStore?.pushHistoryRecord()
                }
            }
            context.registerReceiver(netWorkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    fun initMatchInfo(phoneId: String, phoneImsi: String) {
        this.phoneId = phoneId
        this.phoneImsi = phoneImsi
    }

    fun isBleOpen(): Boolean {
        // Returns false when there is no Bluetooth service or adapter, as well as when Bluetooth
        // is off.
        return bluetoothAdapter()?.isEnabled == true
    }

    /**
     * Scans for SCAN_TIME and reports the locks found; the strongest one (named keyName, unless that
     * is empty) is opened.
     */
    fun startUnlocking(keyName: String) {
        // An empty keyName accepts every lock. stopAtFirst is false, so only the timeout ends this
        // scan and it always collects for the full SCAN_TIME.
        scan({ keyName == "" || it.deviceName == keyName }, false) { found ->
            unlockToolCallback.foundDevices(found.map {
                // All matches are reported before one is chosen, and an empty scan still reports
                // an empty list.
                JSONObject().put("deviceId", it.deviceKey.deviceId).put("deviceName", it.deviceKey.deviceName).put("rssi", it.rssi)
            }.toMutableList())
            // RSSI is a negative signal level, so the largest value is the nearest lock: -50 beats
            // -70. On a tie the lock seen first wins, because found keeps scan order and
            // maxByOrNull keeps the first maximum.
            val strongest = found.maxByOrNull { it.rssi }
            if (strongest == null) unlockToolCallback.unlockTimeout() else unlock(strongest)
        }
    }

    /**
     * Opens the lock whose device id is deviceId as soon as the scan sees it.
     */
    fun unlockTheDevice(deviceId: String) {
        // stopAtFirst ends the scan on the first match. If no match is seen, the timeout ends it
        // with an empty list, which gives unlockTimeout.
        scan({ it.deviceId == deviceId }, true) { found ->
            if (found.isEmpty()) unlockToolCallback.unlockTimeout() else unlock(found[0])
        }
    }

    fun clearData() {
        dataStore?.clearUserKeys()
    }

    private fun bluetoothAdapter(): BluetoothAdapter? {
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    /**
     * Keeps each lock seen that has a usable key which wanted accepts, until SCAN_TIME is up or, with
     * stopAtFirst, until the first one; then stops and hands them to done.
     */
    private fun scan(wanted: (DeviceKey) -> Boolean, stopAtFirst: Boolean, done: (List<BLEPeripheralModel>) -> Unit) {
        // Without an adapter that is on, bleIsNotReady is the only outcome and done never runs.
        val adapter = bluetoothAdapter()
        if (adapter == null || !adapter.isEnabled) {
            unlockToolCallback.bleIsNotReady()
            return
        }
        val scanner = adapter.bluetoothLeScanner
        // Keyed by the advertised name, which also serves as the device id for findByDeviceId. A
        // repeated advertisement replaces its entry with the newer RSSI but keeps its first
        // position.
        val found = LinkedHashMap<String, BLEPeripheralModel>()
        val callback = object : ScanCallback() {
            // Both the timeout and a stopAtFirst match can call finish. This flag makes done run
            // once, and results that arrive after it are ignored.
            private var finished = false

            fun finish() {
                if (!finished) {
                    finished = true
                    scanner.stopScan(this)
                    done(found.values.toList())
                }
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.device.name ?: return
                if (finished || !DeviceKey.isValidEvvoroDevice(name)) {
                    return
                }
                // Drops the result when no user is registered or the user holds no key for this
                // lock.
                val key = dataStore?.findByDeviceId(name) ?: return
                if (!key.isEkeyHasUsePermission() || !wanted(key)) {
                    return
                }
                found[name] = BLEPeripheralModel(result.device, result.rssi, key)
                // The delayed finish still fires after SCAN_TIME, but finds finished set and does
                // nothing.
                if (stopAtFirst) {
                    finish()
                }
            }
        }
        // Runs finish after SCAN_TIME (5000 ms) even when nothing matched, so every scan that
        // starts ends in exactly one call of done.
        handler.postDelayed({ callback.finish() }, SCAN_TIME)
        scanner.startScan(callback)
    }

    /**
     * The key check; a key that passes connects to the lock.
     */
    private fun unlock(peripheral: BLEPeripheralModel) {
        val key = peripheral.deviceKey
        try {
            // The checks run in this order and only the first failure is reported: a key that is
            // both unavailable and expired reports ekeyIsUnavailable. In the last branch,
            // dataStore!! holds, because scan keeps only locks it found through a non-null
            // dataStore.
            when {
                !key.available -> unlockToolCallback.ekeyIsUnavailable(key.deviceId, key.deviceName)
                key.isEKeyBeforeEffectTime() -> unlockToolCallback.ekeyIsBeforeEffectTime(key.deviceId, key.deviceName)
                key.isEKeyAfterEffectTime() -> unlockToolCallback.ekeyIsAfterEffectTime(key.deviceId, key.deviceName)
                !key.isBindInfoMatch(phoneId, phoneImsi) -> unlockToolCallback.infoMatchErr(key.deviceId, key.deviceName)
                !key.userCertified -> unlockToolCallback.userNotCertified(key.deviceId, key.deviceName)
                else -> peripheral.blePeripheral.connectGatt(context, false, BleGattCallback(dataStore!!, unlockToolCallback))
            }
        } catch (e: ParseException) {
            unlockToolCallback.timeError(key.deviceId, key.deviceName)
        }
    }
}
