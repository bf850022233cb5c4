/*
 * Hands out rising generation numbers under one lock, and both begin and cancel bump the number,
 * so every earlier session id goes stale. isActive is true only for the newest id, and only when
 * the last call was begin.
 */
package com.telvono.app.vpn

class SessionTracker {
    private val lock = Any()
    private var generation = 0
    private var stopping = true

    fun begin(): Int = synchronized(lock) {
        generation += 1
        stopping = false
        generation
    }

    fun cancel(): Int = synchronized(lock) {
        generation += 1
        stopping = true
        generation
    }

    fun current(): Int = synchronized(lock) { generation }

    fun isActive(session: Int): Boolean = synchronized(lock) {
        !stopping && session == generation
    }
}
