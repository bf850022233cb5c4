/*
 * Runs one latency scan, merges the results over the existing map so new keys replace old ones,
 * and reports how many servers answered.
 */
package com.telvono.app

import android.app.Application
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.probe.RouteLatencyScan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Measure route latency for every server and publish the results. */
internal suspend fun CoroutineScope.probeServersInScope(servers: List<ServerConfig>, model: MainViewModel) {
    try {
        val latencies = RouteLatencyScan.measure(servers)
        model.uiState = model.uiState.copy(
            serverLatencies = model.uiState.serverLatencies + latencies,
        )
        val reached = latencies.values.count { it != null }
        model.showMessage(model.getApplication<Application>().getString(R.string.probe_done, reached, latencies.size))
    } finally {
        // When the scope was cancelled, this cleanup is skipped, so probeJob and probing stay
        // unchanged here.
        if (isActive) {
            model.probeJob = null
            model.uiState = model.uiState.copy(probing = false)
        }
    }
}
