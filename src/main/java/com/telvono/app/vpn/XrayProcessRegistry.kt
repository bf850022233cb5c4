/*
 * Tracks which Owner currently holds the process's native dialer and listener hooks, so protect
 * calls from native code reach only that owner and return false when there is none. activate hands
 * ownership over by stopping the previous owner first. It then performs each registration at most
 * once and runs bootstrap on every call. Lifecycle changes share one lock, while protect reads the
 * volatile owner without taking it.
 */
package com.telvono.app.vpn

class XrayProcessRegistry {
    interface Owner {
        fun protect(fd: Int): Boolean
        fun stop()
    }

    private val lifecycleLock = Any()
    private var dialerRegistered = false
    private var listenerRegistered = false
    @Volatile private var currentOwner: Owner? = null

    fun protect(fd: Int): Boolean = currentOwner?.protect(fd) ?: false

    fun activate(
        owner: Owner,
        registerDialer: () -> Unit,
        registerListener: () -> Unit,
        bootstrap: () -> Unit,
    ) = synchronized(lifecycleLock) {
        val previous = currentOwner
        // If the previous owner's stop throws, that owner is cleared anyway and the exception
        // leaves activate, so the new owner is not installed.
        if (previous !== owner) {
            try {
                previous?.stop()
            } finally {
                if (currentOwner === previous) currentOwner = null
            }
            currentOwner = owner
        }
        // Each flag is set only after its call returns, so a failed registration is retried on the
        // next activate; any failure here also clears the new owner.
        try {
            if (!dialerRegistered) {
                registerDialer()
                dialerRegistered = true
            }
            if (!listenerRegistered) {
                registerListener()
                listenerRegistered = true
            }
            bootstrap()
        } catch (error: Throwable) {
            if (currentOwner === owner) currentOwner = null
            throw error
        }
    }

    fun isOwner(owner: Owner): Boolean = synchronized(lifecycleLock) { currentOwner === owner }

    /**
     * Returns false and changes nothing when a different owner, or no owner, is current.
     */
    fun release(owner: Owner): Boolean = synchronized(lifecycleLock) {
        if (currentOwner !== owner) return@synchronized false
        currentOwner = null
        true
    }
}
