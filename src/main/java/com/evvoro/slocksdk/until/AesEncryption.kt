/*
 * Builds lock command payloads. encrypt enciphers the lock's token with the key's hex device key,
 * and each builder puts its one-byte command in front of the encrypted data.
 */
package com.evvoro.slocksdk.until

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AesEncryption {
    companion object {
        private const val OPEN_LOCK_COMMAND: Byte = 0x01
        private const val SET_DATA_COMMAND: Byte = 0x02

        /**
         * AES of the lock's 16-byte token under the key's device_key, read as 32 hex digits.
         */
        fun encrypt(token: ByteArray, deviceKey: String): ByteArray {
            // ECB without padding enciphers each 16-byte block on its own and throws for input
            // that is not a multiple of 16 bytes. The decoded key must be 16, 24 or 32 bytes long.
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ConversionCharacter.hexStringToBytes(deviceKey), "AES"))
            return cipher.doFinal(token)
        }

        // 开锁命令
        fun getOpenLockData(encodeData: ByteArray): ByteArray {
            // The result is one byte longer than its input, so a 16-byte block gives 17 bytes with
            // the command first.
            return byteArrayOf(OPEN_LOCK_COMMAND) + encodeData
        }

        // 电量读取命令
        fun getToSetData(encodeData: ByteArray): ByteArray {
            return byteArrayOf(SET_DATA_COMMAND) + encodeData
        }
    }
}
