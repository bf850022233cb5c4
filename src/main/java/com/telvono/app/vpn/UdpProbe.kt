/*
 * Groups address strings, a millisecond latency and a server string.
 */
package com.telvono.app.vpn

data class UdpProbe(val addresses: List<String>, val latencyMs: Long, val server: String)
