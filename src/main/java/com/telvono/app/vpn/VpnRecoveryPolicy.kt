/*
 * Holds the pure timing and limit rules for health checks, route rotation and automatic
 * reconnects. Callers pass in their own counters and get back delays or decisions.
 */
package com.telvono.app.vpn

internal object VpnRecoveryPolicy {
    const val HEALTH_INTERVAL_MS = 60_000L
    const val MAX_CONSECUTIVE_HEALTH_FAILURES = 3
    const val MAX_AUTOMATIC_RECOVERIES = 5
    const val MAX_ROUTE_ATTEMPTS = 20
    const val ROUTE_TIME_BUDGET_MS = 2 * 60_000L
    const val SLOW_RECOVERY_INTERVAL_MS = 5 * 60_000L

    /**
     * Wraps around the route list: offset 3 after 4 attempts over 5 routes gives 7 % 5 = 2. Zero
     * routes gives 0.
     */
    fun nextRouteOffset(currentOffset: Int, attempted: Int, routeCount: Int): Int =
        if (routeCount <= 0) 0 else (currentOffset.coerceAtLeast(0) + attempted.coerceAtLeast(0)) % routeCount

    fun healthRetryDelayMs(consecutiveFailures: Int): Long =
        when {
            consecutiveFailures <= 0 -> HEALTH_INTERVAL_MS
            consecutiveFailures == 1 -> 5_000L
            else -> 10_000L
        }

    fun shouldReconnectAfterHealthFailures(consecutiveFailures: Int): Boolean =
        consecutiveFailures >= MAX_CONSECUTIVE_HEALTH_FAILURES

    fun shouldRetryAutomatically(recoveryAttempt: Int): Boolean =
        recoveryAttempt >= 1

    /**
     * Attempts 1 to 5 wait 2, 4, 8, 16 and 32 s, and attempt 0 clamps to 2 s. A completed cycle
     * waits 30 s, and any attempt above 5 waits 5 min.
     */
    fun guardedRetryDelayMs(recoveryAttempt: Int, completedFullCycle: Boolean): Long =
        when {
            recoveryAttempt > MAX_AUTOMATIC_RECOVERIES -> SLOW_RECOVERY_INTERVAL_MS
            completedFullCycle -> 30_000L
            else -> 2_000L shl (recoveryAttempt - 1).coerceIn(0, 5) // 2,4,8,16,32s
        }
}
