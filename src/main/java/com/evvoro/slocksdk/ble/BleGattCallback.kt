/*
 * Runs one BLE unlock exchange with a lock as a chain of GATT callbacks. A successful connection
 * starts service discovery, and discovery reads the token characteristic. The token read encrypts
 * the returned bytes with the stored device key and writes a command. When that write succeeds,
 * the unlock is reported, and for one device type the code reads a second token and writes a
 * second command before reading the battery level. Each callback looks up the device in DataStore2
 * by the peripheral's name. The shared runningState field decides which command is built and what
 * a finished write leads to, and any failure status closes the link and reports that status code.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.until.AesEncryption
import com.evvoro.slocksdk.until.ConversionCharacter
import com.evvoro.slocksdk.until.LogUtil
import java.util.UUID

class BleGattCallback(private val dataStore: DataStore2, private val unlockToolCallback: UnlockToolCallback): BluetoothGattCallback() {

    enum class RunningState {
        NORMAL,
        READ_BATTERY
    }

    /**
     * Starts as NORMAL, so the first write after connecting is the unlock command. It becomes
     * READ_BATTERY only after a successful unlock write on a "0601" device, and returns to NORMAL
     * once the battery value has been read.
     */
    private var runningState = RunningState.NORMAL

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        if (null == gatt) {
            throw Exception("设备连接状态更新异常，gatt=null")
        }

        // The peripheral's name is used as the deviceId key. A device that is not in the store
        // throws here, before the state or status is checked.
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("正在连接的设备无法在用户设备列表中找到")
        // Any other state or status closes the link and reports the status code as the failure reason.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "设备连接成功 ${gatt.device.name}, start discoverServices")
            //连接成功后会触发一次onConnectionStateChange回调，此回调没有返回值，我们这边需要手动调用gatt.discoverServices()来触发onServicesDiscovered回调，才能走到onServicesDiscovered方法
            gatt.discoverServices()
        } else {
            LogUtil.debug(msg = "onConnectionStateChange error, device=${deviceKey.deviceName}, status=$status, newState=$newState")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (null == gatt) {
            throw Exception("发现服务状态异常，gatt=null")
        }

        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("正在连接的设备无法在用户设备列表中找到")
        // Discovery failed, so the link is closed and the numeric status is passed on as the
        // failure reason.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtil.debug(msg = "onServiceDiscovered error, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }
        LogUtil.debug(msg = "发现设备服务")
        // The token read started here finishes in onCharacteristicRead, which carries the sequence
        // on.
        val service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) ?: throw Exception("onServicesDiscovered 获取开锁服务失败，service=null")
        val tokenCharacteristic = service.getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"))
        gatt.readCharacteristic(tokenCharacteristic)
    }

    /**
     * 读取token成功后，发送开锁密文；读取电量成功后，记录电量并断开连接
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicRead")
        super.onCharacteristicRead(gatt, characteristic, status)
        if (null == gatt) {
            throw Exception("onCharacteristicRead, gatt=null")
        }
        if (null == characteristic) {
            throw Exception("onCharacteristicRead characteristic=null")
        }

        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("onCharacteristicRead正在连接的设备无法在用户设备列表中找到")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            //status!=0(BluetoothGatt.GATT_SUCCESS)说明调用失败，需要关闭连接
            LogUtil.debug(msg = "onCharacteristicRead status!=SUCCESS, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }
        // The branch depends on which characteristic was read, either the token (fff4) or the
        // battery (fff5). A read of any other characteristic does nothing after the status check.
        if (characteristic.uuid == UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")) {
            LogUtil.debug(msg = "读取token，加密数据写开锁命令")
            //读取到token，通过token和密钥加密数据并用该数据进行开锁
            val responseData = characteristic.value //获取开锁设备返回的随机数据
            // The command sent is built from the token just read, so every write in the sequence
            // follows a fresh token read.
            val encodeData = AesEncryption.encrypt(responseData, deviceKey.deviceKey) //加密随机数据
            val service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) ?: throw Exception("onCharacteristicRead 获取开锁服务失败，service=null")
            val commandCharacteristic = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"))
            // After an unlock, runningState makes the second token read produce the battery
            // command instead of a second unlock command.
            when (runningState) {
                RunningState.NORMAL -> commandCharacteristic.value = AesEncryption.getOpenLockData(encodeData) //组合新的开锁秘钥
                RunningState.READ_BATTERY -> commandCharacteristic.value = AesEncryption.getToSetData(encodeData) //组合新的电量读取密钥
            }
            // The result of this write arrives in onCharacteristicWrite.
            gatt.writeCharacteristic(commandCharacteristic)
        } else if (characteristic.uuid == UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb")) {
            val volBase = ConversionCharacter.bytesToHexString(characteristic.value)
            // The hex text is parsed in base 16, so the text "01a4" gives 420. Text beyond
            // Int.MAX_VALUE, such as "ffffffff", makes parseInt throw NumberFormatException.
            val volInt = Integer.parseInt(volBase, 16)
            LogUtil.debug(msg = "读取电量, $volInt")
            //断开蓝牙连接
            bleClose(gatt)
            dataStore.pushBatteryLevel(deviceKey.deviceId, volInt)
            // Only values below 420 raise the alert. A reading of exactly 420 does not.
            if (volInt < 420) {
                unlockToolCallback.batteryLowAlert(deviceKey.deviceId)
            }
            // Resetting the state here makes the next connection start with the unlock command.
            runningState = RunningState.NORMAL
        }
    }

    /**
     * 写入成功后记录开锁结果，或继续读取电量
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        LogUtil.debug(msg = "onCharacteristicWrite")
        super.onCharacteristicWrite(gatt, characteristic, status)

        if (null == gatt) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        if (null == characteristic) {
            throw Exception("onCharacteristicWrite characteristic=null")
        }
        val deviceKey = dataStore.findByDeviceId(gatt.device.name) ?: throw Exception("onCharacteristicWrite正在连接的设备无法在用户设备列表中找到")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            //status!=0(BluetoothGatt.GATT_SUCCESS)说明调用失败，需要关闭连接
            LogUtil.debug(msg = "onCharacteristicWrite status!=SUCCESS, device=${deviceKey.deviceName}, status=$status")
            bleClose(gatt)
            unlockToolCallback.unlockDoneFailed(deviceKey.deviceId, deviceKey.deviceName, status.toString())
            return
        }

        // By this point the write has succeeded, and runningState tells which command was written.
        when (runningState) {
            RunningState.NORMAL -> {
                //开锁状态本地记录
                unlockToolCallback.unlockDoneSucceeded(deviceKey.deviceId, deviceKey.deviceName, 0.0)
                dataStore.pushRecord(deviceKey.deviceId, 1,0.0)
                //判断设备类型
                LogUtil.debug(msg = "设备类型，${deviceKey.typeCode}")
                // Only typeCode "0601" goes on to read the battery. Any other type disconnects
                // right after a successful unlock.
                if ("0601" == deviceKey.typeCode) {
                    LogUtil.debug(msg = "开锁读取电量")
                    //带电量的设备读取电量
                    runningState = RunningState.READ_BATTERY
                    val service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) ?: throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                    val tokenCharacteristic = service.getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"))
                    // Reading the token again sends the flow back through onCharacteristicRead,
                    // which now writes the battery command.
                    gatt.readCharacteristic(tokenCharacteristic)
                } else {
                    //断开蓝牙连接
                    bleClose(gatt)
                }
            }
            // This case is reached after the battery command write succeeds. The fff5 read then
            // finishes in the second branch of onCharacteristicRead.
            RunningState.READ_BATTERY -> {
                val service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) ?: throw Exception("onCharacteristic 获取开锁服务失败，service=null")
                val batteryCharacteristic = service.getCharacteristic(UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb"))
                gatt.readCharacteristic(batteryCharacteristic)
            }
        }

    }

    /**
     * 断开蓝牙连接
     */
    @Throws(Throwable::class)
    fun bleClose(gatt: BluetoothGatt?) {
        // A null gatt throws instead of returning quietly.
        if (null == gatt) {
            throw Exception("onCharacteristicWrite gatt=null")
        }
        // disconnect ends the link and close releases the client. In every path shown, nothing
        // uses this gatt after bleClose returns.
        gatt.disconnect()
        gatt.close()
    }
}
