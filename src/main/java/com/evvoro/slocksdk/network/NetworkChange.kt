/*
 * Has one abstract method, so callers can pass a lambda that takes the state code.
 */
package com.evvoro.slocksdk.network

/**
 * Told of each connectivity change: 1 for mobile, 2 for wifi, -1 when not connected.
 */
fun interface NetworkChange {
    fun change(state: Int)
}
