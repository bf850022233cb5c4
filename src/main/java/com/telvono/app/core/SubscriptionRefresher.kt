package com.telvono.app.core

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.net.SubscriptionDeviceId
import com.telvono.app.core.storage.SubscriptionCatalog

/** Downloads again every stored subscription not updated within [STALE_AFTER_MS]. */
class SubscriptionRefresher(
    private val catalog: SubscriptionCatalog,
    private val subscriptionDeviceId: SubscriptionDeviceId? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    data class Result(val refreshed: Int)

    /** A failed download leaves its subscription as it was; a changed subscription is skipped. */
    fun refreshStale(cancellation: DownloadCancellation = DownloadCancellation()): Result {
        val staleBefore = now() - STALE_AFTER_MS
        var refreshed = 0
        catalog.load().subscriptions.filter { it.updatedAtMs <= staleBefore }.forEach { subscription ->
            cancellation.checkActive()
            val result = SubscriptionImporter.importUrl(subscription.url, cancellation, deviceId = subscriptionDeviceId)
            if (result is SubscriptionImporter.ImportResult.Servers &&
                catalog.replaceSubscriptionServers(subscription, result.servers.map(ServerConfig::rawUri), now()) != null
            ) {
                refreshed++
            }
        }
        return Result(refreshed)
    }

    companion object {
        const val STALE_AFTER_MS = 24 * 60 * 60 * 1000L
    }
}
