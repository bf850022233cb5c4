/*
 * Holds a subscription's URL, name, timestamps and server URIs; its route ID defaults to one
 * derived from the URL.
 */
package com.telvono.app.core.storage

import com.telvono.app.vpn.RoutePlan

data class StoredSubscription(
    val url: String,
    val name: String,
    val addedAtMs: Long,
    val updatedAtMs: Long,
    val serverUris: List<String> = emptyList(),
    val routeId: String = RoutePlan.profileId(url),
    val linkRevision: Long = 0L,
)
