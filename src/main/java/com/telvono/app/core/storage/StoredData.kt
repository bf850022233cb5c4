/*
 * Holds the loaded store and combines its server URIs: manual ones first, then each
 * subscription's, with duplicates dropped.
 */
package com.telvono.app.core.storage

import com.telvono.app.core.ProtocolUriParser
import com.telvono.app.core.model.ServerConfig

data class StoredData(
    val subscriptions: List<StoredSubscription> = emptyList(),
    val manualUris: List<String> = emptyList(),
) {
    val serverUris: List<String>
        get() = (manualUris + subscriptions.flatMap { it.serverUris }).distinct()

    /**
     * URIs the parser returns null for are skipped.
     */
    fun servers(): List<ServerConfig> = serverUris.mapNotNull(ProtocolUriParser::parse)
}
