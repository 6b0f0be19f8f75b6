/*
 * Converts between bytes and hex text; AesEncryption uses hexStringToBytes to turn a device key
 * into AES key bytes.
 */
package com.evvoro.slocksdk.until

class ConversionCharacter {
    companion object {
        /**
         * Two lower-case hex digits a byte, so 0x01 0xA4 gives "01a4".
         */
        fun bytesToHexString(bytes: ByteArray): String {
            return bytes.joinToString("") { String.format("%02x", it) }
        }

        fun hexStringToBytes(hex: String): ByteArray {
            // Reads two digits per byte, so "01a4" gives 0x01 and 0xA4 (164 wraps to -92 as a
            // Byte). An odd last digit is dropped, and a non-hex pair throws
            // NumberFormatException.
            return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }
}
