package com.telvono.app.vpn

/**
 * Tracks the pending guard-start session so repeated start requests share one session until the
 * start completes or is cancelled.
 */
internal class GuardStartCoordinator {
    /** A pending guard start: its session and the `startId` it was begun with. */
    data class Pending(val session: Int, val startId: Int)

    /**
     * There is no locking here, so callers must keep every use on one thread.
     */
    private var pending: Pending? = null

    /** Opens a guard-start window for [session]/[startId]. */
    fun begin(session: Int, startId: Int) {
        // Calling begin again replaces any open window, and the earlier startId is lost.
        pending = Pending(session, startId)
    }

    /** Drops the pending start. */
    fun cancel() {
        pending = null
    }

    /**
     * Resolves the session for this start: the pending guard session while a guard window
     * is open, otherwise a fresh one from [createSession].
     */
    fun networkSession(createSession: () -> Int): Int = pending?.session ?: createSession()

    /** True while a guard window for [session] is open. */
    fun isPending(session: Int): Boolean = pending?.session == session

    /**
     * Closes the window for [session] and returns the pending start. Another session leaves the
     * window open and returns null.
     */
    fun complete(session: Int): Pending? {
        // With no open window, this returns null and changes nothing.
        val current = pending ?: return null
        // A late completion from another session must not close the window of the current start.
        if (current.session != session) return null
        pending = null
        return current
    }
}
