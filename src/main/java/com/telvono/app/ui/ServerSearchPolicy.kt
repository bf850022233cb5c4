package com.telvono.app.ui

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.StoredSubscription
import java.net.URI

/**
 * Returns the servers to show for a search query. A blank query is the whole
 * library. Beyond the server's name, protocol and host, this matches the names
 * and hosts of the providers that supplied it.
 */
class ServerSearchPolicy(
    private val servers: List<ServerConfig>,
    subscriptions: List<StoredSubscription>,
    subscriptionDisplayNames: Map<String, String> = emptyMap(),
) {
    /**
     * Maps a raw server URI to its providers' names and hosts. A server listed by several
     * subscriptions collects the aliases of all of them.
     */
    private val providerNamesByUri: Map<String, List<String>> by lazy {
        val names = LinkedHashMap<String, MutableList<String>>()
        subscriptions.forEach { subscription ->
            val displayName = subscriptionDisplayNames[subscription.url] ?: subscription.name
            // A malformed or hostless URL adds no host alias and does not throw.
            val host = runCatching { URI(subscription.url).host }.getOrNull()
            val aliases = listOfNotNull(displayName, host).distinct()
            subscription.serverUris.forEach { uri ->
                names.getOrPut(uri) { mutableListOf() }.addAll(aliases)
            }
        }
        names
    }

    fun filter(query: String): List<ServerConfig> {
        // A whitespace-only query counts as blank and returns the full list.
        val needle = query.trim()
        if (needle.isEmpty()) return servers
        return servers.filter { server ->
            server.remark.contains(needle, ignoreCase = true) ||
                server.protocol.contains(needle, ignoreCase = true) ||
                server.host.contains(needle, ignoreCase = true) ||
                providerNamesByUri[server.rawUri].orEmpty()
                    .any { it.contains(needle, ignoreCase = true) }
        }
    }
}
