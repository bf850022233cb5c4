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

    fun record(fd: Int, success: Boolean) {
        if (success) {
            protectedSockets.incrementAndGet()
            protectedFds.add(fd)
        } else {
            protectFailures.incrementAndGet()
        }
        // Snapshot compares this before and after reading the counters to detect a concurrent
        // record.
        sequence.incrementAndGet()
    }

    fun snapshot(): ProtectSnapshot {
        // Retry until no record happened while the counters were being read.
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
