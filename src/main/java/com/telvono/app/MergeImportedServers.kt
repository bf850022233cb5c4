package com.telvono.app

import com.telvono.app.core.SubscriptionImporter
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.StoredData

/** Merges the imported servers' raw URIs into the library, named after their source subscription. */
internal suspend fun mergeImportedServers(
    model: MainViewModel,
    result: SubscriptionImporter.ImportResult,
    expectedSourceVersion: Long?,
    expectedEpoch: Long,
    refresh: Boolean,
): StoredData? {
    // Callers must pass a Servers result; any other result throws ClassCastException.
    val servers = result as SubscriptionImporter.ImportResult.Servers
    // Imports without a source URL get an empty name. Existing entries are kept when warnings
    // occurred, and a refresh requires the subscription to still exist.
    return model.repository.merge(
        uris = servers.servers.map(ServerConfig::rawUri),
        source = servers.sourceUrl,
        name =
            servers.sourceUrl?.let { url ->
                model.subscriptionName(url, servers)
            }.orEmpty(),
        now = System.currentTimeMillis(),
        expectedSourceVersion = expectedSourceVersion,
        expectedEpoch = expectedEpoch,
        preserveExistingServers = servers.warnings.isNotEmpty(),
        requireExistingSource = refresh,
    )
}
