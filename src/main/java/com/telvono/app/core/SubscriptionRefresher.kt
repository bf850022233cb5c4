package com.telvono.app.core

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.net.DownloadCancellation
import com.telvono.app.core.net.SubscriptionDeviceId
import com.telvono.app.core.storage.SubscriptionCatalog
import com.telvono.app.core.storage.omitsStoredServers

/** Downloads again every stored subscription not updated within [STALE_AFTER_MS]. */
class SubscriptionRefresher(
    private val catalog: SubscriptionCatalog,
    private val subscriptionDeviceId: SubscriptionDeviceId? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    data class Result(val refreshed: Int)

    /**
     * A failed or timed-out download leaves its subscription as it was, and so does one that came
     * with warnings and omits stored servers; a changed subscription is skipped. Only a cancel of
     * [cancellation] ends the pass.
     */
    fun refreshStale(cancellation: DownloadCancellation = DownloadCancellation()): Result {
        val staleBefore = now() - STALE_AFTER_MS
        var refreshed = 0
        catalog.load().subscriptions.filter { it.updatedAtMs <= staleBefore }.forEach { subscription ->
            // Each download gets its own control, so its timeout stays its own; the caller's cancel
            // reaches it through the attached close.
            val download = DownloadCancellation()
            cancellation.attach(download::cancel)
            val result = try {
                SubscriptionImporter.importUrl(subscription.url, download, deviceId = subscriptionDeviceId)
            } finally {
                cancellation.detach()
            }
            if (result is SubscriptionImporter.ImportResult.Servers) {
                val uris = result.servers.map(ServerConfig::rawUri)
                val partial = result.warnings.isNotEmpty() && omitsStoredServers(subscription.serverUris, uris)
                if (!partial && catalog.replaceSubscriptionServers(subscription, uris, now()) != null) refreshed++
            }
        }
        return Result(refreshed)
    }

    companion object {
        const val STALE_AFTER_MS = 24 * 60 * 60 * 1000L
    }
}
