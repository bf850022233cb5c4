/*
 * Funnels blocks from every instance through one shared lock, one running at a time.
 */
package com.telvono.app.vpn

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Serializes calls into the engine through one process-wide lock and records the peak concurrency seen. */
class JniGate {
    @Volatile var maxConcurrent = 0
        private set

    fun <T> run(block: () -> T): T = serialized(this, block)

    private companion object {
        private val lock = ReentrantLock()
        private val inFlight = AtomicInteger(0)

        fun <T> serialized(gate: JniGate, block: () -> T): T =
            lock.withLock {
                // Count is normally 1 under the lock; a block re-entering run on its thread makes
                // it 2.
                gate.maxConcurrent = maxOf(gate.maxConcurrent, inFlight.incrementAndGet())
                try {
                    block()
                } finally {
                    // Runs even if block throws, keeping the count balanced.
                    inFlight.decrementAndGet()
                }
            }
    }
}
