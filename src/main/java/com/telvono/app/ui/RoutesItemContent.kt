/*
 * Builds one server row for a lazy list. The invoke operator looks up a server by index and reads
 * its latency and protocol from the view model's UI state, then draws a ChoiceRow that passes the
 * server to onServer when tapped. For servers listed in manualUris, it adds a rounded icon button
 * that opens a dropdown whose entries come from removalMenuContent. That function receives this
 * row's menu flag and the shared serverRemoval state.
 */
package com.telvono.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.ui.components.Mark
import com.telvono.app.ui.components.MarkIcon

/**
 * Renders one row of a lazy list of servers; serverRemoval is shared state handed on to the
 * menu's removal entry.
 */
internal class RoutesItemContent(
    private val items: List<ServerConfig>,
    private val state: MainViewModel.UiState,
    private val onServer: (ServerConfig) -> Unit,
    private val colors: ColorScheme,
    private val serverRemoval: MutableState<ServerConfig?>
) {
    /**
     * Called for each lazy-list position; index must fall within items, since items[index] throws
     * otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        // serverLatencies is keyed by rawUri, and a missing key and a key mapped to null both
        // yield null here, so containsKey is needed to tell them apart.
        val latency = state.serverLatencies[server.rawUri]
        // A present key with a null value means the TCP probe failed.
        val tcpUnavailable = latency == null && state.serverLatencies.containsKey(server.rawUri)
        val protocol = server.protocol.uppercase()
        // For example, protocol "ss" with a failed probe shows route_tcp_unavailable formatted
        // with "SS"; with no entry or a measured latency, meta is just "SS".
        val meta = if (tcpUnavailable) {
            stringResource(R.string.route_tcp_unavailable, protocol)
        } else {
            protocol
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the choice row all the width left after the optional actions
            // button.
            Box(modifier = Modifier.weight(1f)) {
                ChoiceRow(
                    title = server.remark,
                    meta = meta,
                    selected = state.selectedServerUri == server.rawUri,
                    latencyMs = latency,
                    onClick = { onServer(server) }
                )
            }
            // Only manually added servers get the actions menu.
            if (state.manualUris.contains(server.rawUri)) {
                // Keyed by rawUri, so the open flag is recreated when this slot shows a different
                // server instead of carrying over.
                val menuOpen = remember(server.rawUri) { mutableStateOf(false) }
                val actionsLabel = stringResource(R.string.server_actions, server.remark)
                Box(
                    modifier = Modifier.padding(start = 6.dp)
                ) {
                    IconButton(
                        onClick = { menuOpen.value = true },
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.surface)
                            .border(1.25.dp, colors.outlineVariant, RoundedCornerShape(16.dp))
                            .semantics {
                                contentDescription = actionsLabel
                            }
                    ) {
                        MarkIcon(Mark.More, Modifier.size(17.dp), tint = colors.onSurfaceVariant)
                    }
                    // Anchored to the enclosing Box, so the menu opens by the button; dismissing
                    // it clears the row's flag.
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false }
                    ) {
                        // Passes this row's menu flag and the shared serverRemoval state; how
                        // either changes is up to removalMenuContent.
                        removalMenuContent(menuOpen, server, colors, serverRemoval)
                    }
                }
            }
        }
    }
}
