/*
 * Reads the phone's brand, model and Android release from android.os.Build, and this app's
 * versionName from the package manager.
 */
package com.evvoro.slocksdk.until

import android.content.Context
import android.os.Build

class GetDeviceInfoUtils {
    companion object {
        fun getDeviceBrand(): String {
            return Build.BRAND
        }

        fun getDeviceModel(): String {
            return Build.MODEL
        }

        fun getDeviceAndroidVersion(): String {
            return Build.VERSION.RELEASE
        }

        // The installed package's versionName
        fun getAppVersion(context: Context): String {
            // Looks up the app's own package, and reads a null versionName as an empty string.
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }
    }
}
