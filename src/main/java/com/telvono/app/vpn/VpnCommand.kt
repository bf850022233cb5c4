/*
 * The two commands a VPN request can carry: START and STOP.
 */
package com.telvono.app.vpn

enum class VpnCommand {
    START,
    STOP,
}
