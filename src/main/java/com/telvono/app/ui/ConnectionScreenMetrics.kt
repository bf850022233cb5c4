/*
 * Shows the latency and session row only when useful. The row is skipped entirely when a link is
 * needed, when fail-closed is on, or when there is neither a latency nor an active connection. Any
 * missing value is drawn as a dash.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R

private class ConnectionScreenMetrics(
    private val needsLink: Boolean,
    private val state: MainViewModel.UiState,
    private val latency: Long?,
    private val active: Boolean,
    private val secondsState: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        if (needsLink || state.vpnFailClosed || (latency == null && !active)) return
        val unitMs = stringResource(R.string.unit_ms)
        // For example, a latency of 42 becomes "42 " followed by the unit_ms string, and a null
        // latency becomes "—".
        val latencyText = latency?.let { "$it $unitMs" } ?: "—"
        // The session time also needs connectedAtElapsedMs, so an active state without a start
        // time still shows a dash rather than a count from secondsState.
        val sessionText = if (!active || state.connectedAtElapsedMs == null) {
            "—"
        } else {
            formatConnectionSession(secondsState.longValue)
        }
        Spacer(Modifier.height(14.dp))
        HomeMetrics(latency = latencyText, session = sessionText)
    }
}
