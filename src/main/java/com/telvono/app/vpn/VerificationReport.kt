/*
 * Summarizes one VPN check: the TCP and UDP probe results, the public address seen before the
 * tunnel and through it, latencies, and the socket protect counters. The outcome property folds
 * these into ERROR, DEGRADED or CONNECTED. localOnly builds a report straight from a
 * ProtectSnapshot when no probes ran.
 */
package com.telvono.app.vpn

data class VerificationReport(
    val tcpVerified: Boolean,
    val udpVerified: Boolean,
    val preVpnIp: String?,
    val vpnEgressIp: String?,
    val udpResolvedAddresses: List<String>,
    val tcpLatencyMs: Long,
    val udpLatencyMs: Long,
    val protectedSocketsCount: Int,
    val protectFailedCount: Int,
    val failureReason: String? = null,
    val tcpEndpoint: String? = null,
    val dnsServerUsed: String? = null,
    val uniqueProtectedFdCount: Int = 0,
    val notes: List<String> = emptyList(),
    val protectAttemptId: Long = 0,
    val protectSequence: Long = 0,
) {
    /**
     * The checks run top to bottom and the first match wins, so an egress IP equal to the pre-VPN
     * IP is ERROR even when both probes passed.
     */
    val outcome: VerificationOutcome
        get() = when {
            !tcpVerified && !udpVerified -> VerificationOutcome.ERROR
            preVpnIp.isNullOrBlank() -> VerificationOutcome.DEGRADED
            vpnEgressIp.isNullOrBlank() -> VerificationOutcome.DEGRADED
            vpnEgressIp == preVpnIp -> VerificationOutcome.ERROR
            vpnEgressIp.contains(':') != preVpnIp.contains(':') -> VerificationOutcome.DEGRADED
            tcpVerified && udpVerified -> VerificationOutcome.CONNECTED
            else -> VerificationOutcome.DEGRADED
        }

    val isFullyVerified: Boolean get() = outcome == VerificationOutcome.CONNECTED

    companion object {
        /**
         * Both probe flags are false, so outcome is always ERROR. The notes hold failureReason, or
         * diagnostics_disabled when no reason is given.
         */
        internal fun localOnly(snapshot: ProtectSnapshot, failureReason: String? = null): VerificationReport =
            VerificationReport(
                tcpVerified = false,
                udpVerified = false,
                preVpnIp = null,
                vpnEgressIp = null,
                udpResolvedAddresses = emptyList(),
                tcpLatencyMs = 0,
                udpLatencyMs = 0,
                protectedSocketsCount = snapshot.protectedSocketsCount,
                protectFailedCount = snapshot.protectFailedCount,
                failureReason = failureReason,
                uniqueProtectedFdCount = snapshot.uniqueProtectedFdCount,
                notes = listOfNotNull(failureReason ?: "diagnostics_disabled"),
                protectAttemptId = snapshot.attemptId,
                protectSequence = snapshot.sequence,
            )
    }
}
