/*
 * Picks the main connection control from precomputed flags: a spinner while profiles load, an
 * action button marked plus when a link is needed or power in large-text mode, and otherwise the
 * connection switch. The compact argument only narrows the switch's width cap, 160 dp instead of
 * 226 dp.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.ui.components.ConnectionSwitch
import com.telvono.app.ui.components.MainAction
import com.telvono.app.ui.components.Mark

private class ConnectionControl(
    private val loadingProfiles: Boolean,
    private val needsLink: Boolean,
    private val action: String,
    private val enabled: Boolean,
    private val primaryClick: () -> Unit,
    private val largeText: Boolean,
    private val verified: Boolean,
    private val localOnly: Boolean,
    private val animating: Boolean,
    private val state: MainViewModel.UiState,
    private val status: String,
    private val limited: Boolean
) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(compact: Boolean) {
        // Branch order sets priority: loading beats needsLink, which beats largeText, so loading
        // and needsLink both true shows only the spinner.
        if (loadingProfiles) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(28.dp)
                    .padding(2.dp),
                strokeWidth = 2.dp
            )
        } else if (needsLink) {
            MainAction(action, Mark.Plus, enabled, onClick = primaryClick)
        } else if (largeText) {
            MainAction(action, Mark.Power, enabled, onClick = primaryClick)
        } else {
            // Connected includes local-only verification, but ready only checks verified, so
            // localOnly true, verified false, animating false gives connected and ready both true.
            ConnectionSwitch(
                connected = verified || localOnly,
                connecting = animating,
                error = state.vpnFailClosed,
                ready = !verified && !animating,
                enabled = enabled,
                action = action,
                status = status,
                onClick = primaryClick,
                limited = limited,
                modifier = Modifier
                    .widthIn(max = if (compact) 160.dp else 226.dp)
                    .fillMaxWidth()
            )
        }
    }
}
