/*
 * Maps Android's always-on and lockdown VPN settings to a policy mode.
 */
package com.telvono.app.vpn

/** System-managed VPN policy exposed through Android's public VPN APIs. */
enum class VpnSystemMode {
    MANUAL,
    ALWAYS_ON,
    LOCKDOWN;

    val managed: Boolean
        get() = this != MANUAL

    companion object {
        internal fun fromAndroid(
            alwaysOn: Boolean?,
            lockdown: Boolean?,
            systemStarted: Boolean,
        ): VpnSystemMode = when {
            // Lockdown wins over always-on. An unknown always-on value falls back to
            // systemStarted, so (null, null, true) gives ALWAYS_ON and (false, null, true) gives
            // MANUAL.
            lockdown == true -> LOCKDOWN
            alwaysOn ?: systemStarted -> ALWAYS_ON
            else -> MANUAL
        }
    }
}
