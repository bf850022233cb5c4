/*
 * Holds immutable VPN state that VpnStateRepository replaces through copy. The defaults describe a
 * disconnected, manual-mode state with no logs. Profile id, verification flag and connection time
 * survive only in CONNECTED, DEGRADED or VERIFYING.
 */
package com.telvono.app.vpn

data class VpnStateSnapshot(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val systemMode: VpnSystemMode = VpnSystemMode.MANUAL,
    val commandAck: VpnCommandAck? = null,
    val serverRemark: String? = null,
    val serverProfileId: String? = null,
    val localVerificationOnly: Boolean = false,
    val xrayVersion: String = "unknown",
    val errorMessage: String? = null,
    val protectedSocketsCount: Int = 0,
    val protectFailedCount: Int = 0,
    val failClosed: Boolean = false,
    val connectedAtElapsedMs: Long? = null,
    val logs: List<String> = emptyList()
)
