/*
 * Draws the feedback area of the connection screen. HomeFeedback always renders first with the
 * hint, the blocked flag and the two library callbacks, and at most one follow-up control comes
 * after it. When the system manages the VPN (lockdown or always-on), a centred notice names that
 * mode and can offer a settings shortcut. Otherwise, while traffic is blocked, a release button
 * appears. That button only sets confirmReleaseState to true, so any confirmation step belongs to
 * whoever observes that shared state.
 */
package com.telvono.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvono.app.MainViewModel
import com.telvono.app.R
import com.telvono.app.vpn.VpnSystemMode
import androidx.compose.material3.ColorScheme

private class ConnectionScreenFeedback(
    private val state: MainViewModel.UiState,
    private val hint: Int?,
    private val showingBlocked: Boolean,
    private val onRetryLibrary: () -> Unit,
    private val onRecoverLibrary: () -> Unit,
    private val colors: ColorScheme,
    private val primary: HomeVpnAction,
    private val onSystemSettings: () -> Unit,
    private val pending: PendingVpnCommand?,
    private val awaitingPermission: Boolean,
    private val confirmReleaseState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        HomeFeedback(
            state = state,
            feedback = hint,
            blocked = showingBlocked,
            onRetry = onRetryLibrary,
            onReconnect = onRecoverLibrary,
        )
        // This branch is checked before showingBlocked, so the release button never appears while
        // the system manages the VPN, even when blocked.
        if (state.vpnSystemMode.managed) {
            Text(
                text = stringResource(
                    if (state.vpnSystemMode == VpnSystemMode.LOCKDOWN)
                        R.string.system_vpn_lockdown
                    else
                        R.string.system_vpn_always_on,
                ),
                modifier = Modifier.padding(top = 10.dp),
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The shortcut is skipped when the primary action is already AndroidSettings, so the
            // screen does not offer two routes to the same place.
            if (primary != HomeVpnAction.AndroidSettings) {
                TextButton(onClick = onSystemSettings) {
                    Text(stringResource(R.string.system_vpn_control))
                }
            }
        } else if (showingBlocked) {
            TextButton(
                onClick = { confirmReleaseState.value = true },
                enabled = pending == null && !awaitingPermission,
            ) {
                Text(stringResource(R.string.release_block))
            }
        }
    }
}
