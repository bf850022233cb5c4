/*
 * Picks which server URIs to try. It filters stored URIs by subscription and orders them by
 * pinned, previous and fastest choices, all of which refer to URIs by profileId.
 */
package com.telvono.app.vpn

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.LibrarySnapshot
import com.telvono.app.core.storage.StoredData
import java.security.MessageDigest
import java.util.Base64

object RoutePlan {
    /**
     * Takes the SHA-256 of the UTF-8 bytes and encodes it in unpadded URL-safe Base64, always 43
     * characters.
     */
    fun profileId(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        )

    /** The parsed servers of a library snapshot. */
    fun servers(snapshot: LibrarySnapshot): List<ServerConfig> = snapshot.data.servers()

    fun sameProfile(a: String, b: String): Boolean = profileId(a) == profileId(b)

    /**
     * Keeps the stored order; an unknown subscription gives an empty list, and a null id gives
     * every stored URI.
     */
    fun installed(data: StoredData, subscriptionId: String?): List<String> =
        subscriptionId?.let { id ->
            val routes = data.subscriptions.firstOrNull { it.routeId == id }?.serverUris?.toSet() ?: return emptyList()
            data.serverUris.filter(routes::contains)
        } ?: data.serverUris

    fun candidates(
        available: List<String>,
        pinnedId: String?,
        previousId: String?,
        fastestId: String?
    ): List<String> {
        val availableSet = available.toSet()
        // A pin allows only its own match, or nothing if that match is absent.
        if (pinnedId != null) {
            return available.firstOrNull { profileId(it) == pinnedId }?.takeIf(availableSet::contains)?.let(::listOf).orEmpty()
        }
        val previous = previousId?.let { id -> available.firstOrNull { profileId(it) == id } }
        val fastest = fastestId?.let { id -> available.firstOrNull { profileId(it) == id } }
        // Insertion order puts previous first, then fastest, then the rest, dropping repeats:
        // available [a,b,c] with previous c and fastest b gives [c,b,a].
        return linkedSetOf<String>().apply {
            if (previous != null && availableSet.contains(previous)) add(previous)
            if (fastest != null) add(fastest)
            addAll(available)
        }.toList()
    }
}
