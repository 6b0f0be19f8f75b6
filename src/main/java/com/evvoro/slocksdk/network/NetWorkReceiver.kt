/*
 * Listens for connectivity-change broadcasts and passes a numeric network state to a NetworkChange
 * callback. The two-argument constructor stores the context used to query ConnectivityManager and
 * the callback used in onReceive. Each matching broadcast calls getNetWorkState and hands its
 * result to change.
 */
package com.evvoro.slocksdk.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.evvoro.slocksdk.until.LogUtil

/**
 * With the no-arg constructor change stays null, so onReceive does nothing, but getNetWorkState
 * throws on context!!.
 */
class NetWorkReceiver() : BroadcastReceiver() {

    private var context:Context? =null
    private var change: NetworkChange? = null

    constructor(context: Context, change: NetworkChange) : this() {
        this.context = context
        this.change = change
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Kotlin's nullable equals returns false when the action is null, so a null intent is
        // ignored.
        if (intent?.action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            LogUtil.debug("NetWorkReceiver","网络状态改变")
            change?.change(getNetWorkState())

        }
    }

    // Returns 1 for mobile, 2 for wifi, -1 when not connected
    fun getNetWorkState(): Int {
        // Uses the context stored at construction, not the one passed to onReceive.
        val connectivityManager =  context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connectivityManager.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected) {
            val type = networkInfo.type
            // A connected network of any other type, such as ethernet, falls through to -1.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return 1
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return 2
            }
        }
        return -1
    }
}
