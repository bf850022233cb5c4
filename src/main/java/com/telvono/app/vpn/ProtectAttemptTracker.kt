package com.telvono.app.vpn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class ProtectAttemptTracker(val attemptId: Long) {
    private val protectedSockets = AtomicInteger()
    private val protectFailures = AtomicInteger()
    /**
     * A set, so an fd protected twice counts twice in protectedSockets but once here.
     */
    private val protectedFds = ConcurrentHashMap.newKeySet<Int>()
    private val sequence = AtomicLong()

    @Synchronized
    fun record(fd: Int, success: Boolean) {
        if (success) {
            protectedSockets.incrementAndGet()
            protectedFds.add(fd)
        } else {
            protectFailures.incrementAndGet()
        }
        // Counts the records. Both methods hold this tracker's lock, so a snapshot's counters and
        // sequence always come from the same finished records.
        sequence.incrementAndGet()
    }

    @Synchronized
    fun snapshot(): ProtectSnapshot {
        // The lock keeps records out while the counters are read, so the check below holds on the
        // first pass.
        while (true) {
            val before = sequence.get()
            val value = ProtectSnapshot(
                attemptId = attemptId,
                sequence = before,
                protectedSocketsCount = protectedSockets.get(),
                protectFailedCount = protectFailures.get(),
                uniqueProtectedFdCount = protectedFds.size
            )
            if (before == sequence.get()) return value
        }
    }
}
