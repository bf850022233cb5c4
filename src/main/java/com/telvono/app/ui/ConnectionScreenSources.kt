/*
 * Lays out the source section of the connection screen. It shows a subscription card and a server
 * card inside one panel when anything exists to show, followed by import actions. Whether any
 * servers, subscriptions or a current server exist decides both whether the panel appears and
 * which import wording, icon and handler are used. Optional callbacks fall back to onAdd or
 * onRoutes, so every control keeps a handler.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.ui.components.Mark

private class ConnectionScreenSources(
    private val state: MainViewModel.UiState,
    private val currentServer: String?,
    private val loadingProfiles: Boolean,
    private val onAdd: () -> Unit,
    private val onPaste: (() -> Unit)?,
    private val onQr: (() -> Unit)?,
    private val subscriptionTitle: String,
    private val onSubscription: (() -> Unit)?,
    private val onRoutes: () -> Unit,
    private val endpointTitle: String,
    private val endpointDetail: String?,
    private val serverSubtitle: String,
) {
    @Composable
    operator fun invoke() {
        // The value is false only when there are no servers, no subscriptions and no current
        // server; any one of them is enough to show the panel.
        val hasContent = !(
            state.servers.isEmpty() &&
                state.subscriptions.isEmpty() &&
                currentServer == null
            )
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (hasContent) {
                ReferencePanel(contentPadding = PaddingValues(0.dp)) {
                    HomeSelectionCard(
                        label = stringResource(R.string.lavender_home_subscription),
                        value = subscriptionTitle,
                        icon = Mark.Document,
                        onClick = if (state.subscriptions.isEmpty()) onAdd else {
                            onSubscription ?: onRoutes
                        },
                    )
                    ReferenceDivider(modifier = Modifier.padding(horizontal = 14.dp))
                    HomeSelectionCard(
                        label = stringResource(R.string.lavender_home_server),
                        value = endpointTitle,
                        icon = Mark.Globe,
                        description = endpointDetail,
                        hint = serverSubtitle,
                        onClick = onRoutes,
                    )
                }
            }
            // Import actions are hidden while profiles load, so the empty-state paste prompt does
            // not flash before the list arrives.
            if (!loadingProfiles) {
                HomeImportActions(
                    label = if (hasContent) R.string.add_title
                    else R.string.home_paste_link,
                    icon = if (hasContent) Mark.Plus else Mark.Paste,
                    onImport = if (hasContent) onAdd else onPaste ?: onAdd,
                    onQr = onQr ?: onAdd,
                )
            }
        }
    }
}
