/*
 * Runs a swappable delegate before named actions such as NATIVE_START, optionally passing a file
 * descriptor. Until install is called, before does nothing.
 */
package com.telvono.app.vpn

import android.os.ParcelFileDescriptor

internal object VpnFaultHooks {
    const val NATIVE_START = "NATIVE_START"
    const val NATIVE_STOP = "NATIVE_STOP"
    const val GUARD_ESTABLISH = "GUARD_ESTABLISH"
    const val SINGBOX_DUP = "SINGBOX_DUP"

    fun interface Delegate {
        fun before(point: String, descriptor: ParcelFileDescriptor?)
    }

    private val noOp = Delegate { _, _ -> }
    /**
     * Marked volatile so that a delegate installed on one thread is seen by before calls on other
     * threads.
     */
    @Volatile private var delegate: Delegate = noOp

    internal fun install(testDelegate: Delegate) { delegate = testDelegate }

    @JvmOverloads
    fun before(point: String, descriptor: ParcelFileDescriptor? = null) = delegate.before(point, descriptor)
}
