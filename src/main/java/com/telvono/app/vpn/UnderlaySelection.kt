/*
 * Holds at most one current network and calls change only on transitions: a new network, an update
 * to the current one, or its loss. After close, every event is ignored.
 */
package com.telvono.app.vpn

/** Event-driven model of exactly one platform-selected usable underlay. */
class UnderlaySelection<N : Any>(private val change: (N?) -> Unit) {
    private @Volatile var current: N? = null
    private var enabled = true

    fun available(network: N) {
        // A repeated available for the current network is dropped, so change fires once per
        // switch.
        if (!enabled || current == network) return
        current = network
        change(network)
    }

    fun updated(network: N) {
        if (enabled && current == network) change(network)
    }

    fun lost(network: N) {
        if (!enabled || current != network) return
        current = null
        change(null)
    }

    fun selected(): N? = current

    fun close() {
        enabled = false
        current = null
    }
}
