/*
 * Pairs a found Bluetooth device with its signal strength and DeviceKey.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothDevice
import com.evvoro.slocksdk.model.DeviceKey

class BLEPeripheralModel(val blePeripheral: BluetoothDevice, val rssi: Int, val deviceKey: DeviceKey)
