package com.telvono.app.vpn

import java.util.concurrent.atomic.AtomicBoolean

internal class CloseOnce {
    private val closed = AtomicBoolean(false)

    /** True once [run] has been called. */
    fun isClosed(): Boolean = closed.get()

    /** Executes [action] exactly once; returns false on later calls. */
    fun run(action: () -> Unit): Boolean {
        // The flag is set before action runs, so a throwing action still counts as run and is
        // never retried.
        if (!closed.compareAndSet(false, true)) return false
        action()
        return true
    }
}
