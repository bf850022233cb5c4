/*
 * Defines each primary home-screen VPN action with its string label and decides whether its button
 * is enabled while an import runs.
 */
package com.telvono.app.ui

import androidx.annotation.StringRes
import com.telvono.app.R

internal enum class HomeVpnAction(@param:StringRes val label: Int) {
    Connect(R.string.connect),
    Retry(R.string.orb_retry),
    Add(R.string.add_title),
    ChooseServer(R.string.choose_server),
    Disconnect(R.string.disconnect),
    Cancel(R.string.cancel_connection),
    AndroidSettings(R.string.system_vpn_control),
    Reload(R.string.library_retry),
    WaitingPermission(R.string.status_permission),
    Stopping(R.string.status_stopping);

    /**
     * An import disables only Connect and Add, and WaitingPermission and Stopping are never
     * enabled.
     */
    fun enabled(importing: Boolean): Boolean = when (this) {
        Connect, Add -> !importing
        WaitingPermission, Stopping -> false
        else -> true
    }
}
