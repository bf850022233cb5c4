/*
 * Maps VPN status, pending commands and library or server state to the single primary home-screen
 * action. Conditions are checked in a fixed priority order, and the first match wins.
 */
package com.telvono.app.ui

import com.telvono.app.vpn.VpnStatus

internal object ConnectionControlPolicy {
    fun primary(
        status: VpnStatus,
        failClosed: Boolean,
        managed: Boolean,
        pending: PendingVpnCommand?,
        awaitingPermission: Boolean,
        hasServers: Boolean,
        libraryFailed: Boolean,
        selectedServerMissing: Boolean = false,
    ): HomeVpnAction = when {
        // A pending stop outranks everything, including a permission prompt, so the button shows
        // Stopping until the stop clears.
        pending == PendingVpnCommand.Stop -> HomeVpnAction.Stopping
        awaitingPermission -> HomeVpnAction.WaitingPermission
        pending == PendingVpnCommand.Start ||
            status in setOf(
                VpnStatus.CONNECTING,
                VpnStatus.WAITING_FOR_NETWORK,
                VpnStatus.VERIFYING,
            )
        -> if (managed) HomeVpnAction.AndroidSettings else HomeVpnAction.Cancel
        // When failClosed is set, a connected status skips Disconnect: for example, CONNECTED with
        // servers present and no library failure falls through to Retry.
        !failClosed && (status == VpnStatus.CONNECTED || status == VpnStatus.DEGRADED) ->
            if (managed) HomeVpnAction.AndroidSettings else HomeVpnAction.Disconnect
        libraryFailed -> HomeVpnAction.Reload
        !hasServers -> HomeVpnAction.Add
        selectedServerMissing -> HomeVpnAction.ChooseServer
        failClosed || status == VpnStatus.ERROR -> HomeVpnAction.Retry
        else -> HomeVpnAction.Connect
    }
}
