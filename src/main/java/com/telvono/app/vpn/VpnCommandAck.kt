/*
 * Acknowledges a VpnCommand by its id; accepted defaults to true.
 */
package com.telvono.app.vpn

data class VpnCommandAck(
    val id: Long,
    val command: VpnCommand,
    val accepted: Boolean = true,
)
