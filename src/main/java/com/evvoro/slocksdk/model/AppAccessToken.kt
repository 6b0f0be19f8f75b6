/*
 * Holds an error message and a token string, both empty by default.
 */
package com.evvoro.slocksdk.model

class AppAccessToken {
    val err:String =""
    val token:String = ""
}
