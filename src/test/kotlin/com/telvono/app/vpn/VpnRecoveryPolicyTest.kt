/*
 * Pins VpnRecoveryPolicy's values: route offsets, retry delays, the health-failure threshold and
 * the first health retry delay.
 */
package com.telvono.app.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnRecoveryPolicyTest {
    @Test
    fun routeOffsetWrapsAndBackoffGrowsToTheSlowInterval() {
        // nextRouteOffset(3, 2, 4) gives 1, and a last argument of 0 gives 0 instead of failing.
        assertEquals(1, VpnRecoveryPolicy.nextRouteOffset(3, 2, 4))
        assertEquals(0, VpnRecoveryPolicy.nextRouteOffset(3, 2, 0))
        // Attempts 1, 2 and 5 wait 2 s, 4 s and 32 s, which fits doubling from 2 s. With the flag
        // set, attempt 5 gives 30 s and attempt 6 the slow interval.
        assertEquals(listOf(2_000L, 4_000L, 32_000L, 30_000L, VpnRecoveryPolicy.SLOW_RECOVERY_INTERVAL_MS),
            listOf(VpnRecoveryPolicy.guardedRetryDelayMs(1, false), VpnRecoveryPolicy.guardedRetryDelayMs(2, false),
                VpnRecoveryPolicy.guardedRetryDelayMs(5, false), VpnRecoveryPolicy.guardedRetryDelayMs(5, true),
                VpnRecoveryPolicy.guardedRetryDelayMs(6, true)))
        assertFalse(VpnRecoveryPolicy.shouldReconnectAfterHealthFailures(2))
        // Two failures do not trigger a reconnect; three do.
        assertTrue(VpnRecoveryPolicy.shouldReconnectAfterHealthFailures(3))
        assertEquals(5_000L, VpnRecoveryPolicy.healthRetryDelayMs(1))
    }
}
