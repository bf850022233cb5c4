/*
 * Lists the VPN lifecycle states; CONNECTED, DEGRADED and VERIFYING keep the connection time.
 */
package com.telvono.app.vpn

enum class VpnStatus {
    DISCONNECTED,
    CONNECTING,
    WAITING_FOR_NETWORK,
    VERIFYING,
    DEGRADED,
    CONNECTED,
    ERROR
}
