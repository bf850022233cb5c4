package com.telvono.app.core.storage

interface SubscriptionCatalog {
    fun load(): StoredData

    /**
     * With omitsStoredServers, existing [a, b] and received [b, c] give true; empty existing gives
     * false.
     */
    fun replaceSubscriptionServers(
        expected: StoredSubscription,
        uris: List<String>,
        now: Long,
    ): StoredData?
}

/**
 * True when at least one of the existing servers is absent from the received list.
 */
fun omitsStoredServers(
    existing: List<String>,
    received: List<String>,
): Boolean = !received.toHashSet().containsAll(existing)
