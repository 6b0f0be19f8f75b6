/*
 * Wraps the private preferences file "evvoro-slocksdk" that holds the SDK's string cache. Every
 * instance from init uses that same file, so a value saved through one instance is read by the
 * others. Writes use apply(), which updates memory at once and writes to disk in the background.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's local cache (token, keys, unsent unlock records), on SharedPreferences. A missing item
 * reads as "".
 */
class LocalStorage private constructor(private val preferences: SharedPreferences) {

    companion object {
        fun init(context: Context): LocalStorage {
            return LocalStorage(context.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE))
        }
    }

    fun getItem(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun saveItem(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun removeItem(key: String) {
        preferences.edit().remove(key).apply()
    }
}
