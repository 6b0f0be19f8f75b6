/*
 * Prints debug messages to standard output as "tag >>> msg".
 */
package com.evvoro.slocksdk.until

class LogUtil {
    companion object {
        fun debug(tag: String = "DEBUG", msg:Any?) {
            println("$tag >>> $msg")
        }

    }

}
