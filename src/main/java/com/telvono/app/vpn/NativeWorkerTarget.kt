/*
 * Handle passed to the watchdog; its coreName labels timeout exceptions.
 */
package com.telvono.app.vpn

internal interface NativeWorkerTarget {
    val coreName: String
    fun requestProcessKill(): Boolean
    fun releaseBinding()
}
