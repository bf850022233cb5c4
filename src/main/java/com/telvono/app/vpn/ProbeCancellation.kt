/*
 * Holds a cancel flag plus at most one attached close action. cancel sets the flag and hands the
 * action to one shared daemon thread, while checkActive lets running code see the flag.
 */
package com.telvono.app.vpn

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

class ProbeCancellation {
    @Volatile private var cancelled = false
    private var closeActive: (() -> Unit)? = null

    fun checkActive() {
        if (cancelled) throw CancellationException()
    }

    @Synchronized
    internal fun attach(close: () -> Unit) {
        checkActive()
        closeActive = close
    }

    @Synchronized
    internal fun detach() {
        closeActive = null
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        // Having nothing attached is fine: the flag alone makes a later attach throw.
        val close = closeActive ?: return
        closeActive = null
        // Closing may block, so it runs off the cancelling thread.
        closer.execute { runCatching { close() } }
    }

    private companion object {
        val closer = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "TelvonoVpn-ProbeClose").apply { isDaemon = true }
        }
    }
}
