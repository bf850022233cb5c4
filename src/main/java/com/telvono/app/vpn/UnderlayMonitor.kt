/*
 * Follows the platform's chosen non-VPN network that has Internet capability and reports changes
 * to a callback. On Android 12 and later it registers a best-matching network callback; older
 * versions use requestNetwork. Events pass to an UnderlaySelection, which acts only on the
 * selected network. For that network, a change in validation or in the link signature (interface,
 * DNS servers, default-route gateways) triggers an update, but the first value seen after
 * onAvailable only sets the baseline.
 */
package com.telvono.app.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler

/** Observes only non-VPN networks that can reach Internet; system-selected winner only. */
class UnderlayMonitor(
    private val connectivity: ConnectivityManager,
    handler: Handler,
    change: (Network?) -> Unit,
) {
    private val selection = UnderlaySelection(change)
    /**
     * Last seen state of the selected network; null means there is no baseline yet, so the first
     * report after onAvailable or a loss never triggers an update.
     */
    private var validated: Boolean? = null
    private var linkSignature: String? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            validated = null
            linkSignature = null
            selection.available(network)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (selection.selected() != network) return
            val nextValidated = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
            val previousValidated = validated
            validated = nextValidated
            if (previousValidated != null && previousValidated != nextValidated) {
                selection.updated(network)
            }
        }

        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            if (selection.selected() != network) return
            // The DNS and gateway lists are sorted, so two DNS servers reported in swapped order
            // give the same string and cause no update.
            val nextSignature = buildString {
                append(properties.interfaceName.orEmpty())
                properties.dnsServers
                    .mapNotNull { it.hostAddress }
                    .sorted()
                    .forEach { append("|DNS=").append(it) }
                properties.routes
                    .filter { it.isDefaultRoute }
                    .mapNotNull { it.gateway?.hostAddress }
                    .sorted()
                    .forEach { append("|GW=").append(it) }
            }
            val previousSignature = linkSignature
            linkSignature = nextSignature
            if (previousSignature != null && previousSignature != nextSignature) {
                selection.updated(network)
            }
        }

        // Baselines reset only when the selected network is lost; losing any other network leaves
        // them unchanged, and the selection ignores that loss.
        override fun onLost(network: Network) {
            if (selection.selected() == network) {
                validated = null
                linkSignature = null
            }
            selection.lost(network)
        }
    }

    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectivity.registerBestMatchingNetworkCallback(request, callback, handler)
        } else {
            connectivity.requestNetwork(request, callback, handler)
        }
    }

    fun selectedNetwork(): Network? = selection.selected()

    /**
     * Closing the selection first makes any callbacks still queued on the handler do nothing.
     * Unregistering a callback that is not registered throws IllegalArgumentException, which is
     * swallowed.
     */
    fun close() {
        selection.close()
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Callback is not registered.
        }
    }
}
