/*
 * Defines the Bundle keys for TUN settings and stores lists of (address, prefix length) pairs as
 * "address/length" strings in string ArrayLists. The readers return an empty list when a key is
 * missing.
 */
package com.telvono.app.vpn

import android.os.Bundle
import kotlin.Pair

object SingBoxTunContract {
    const val INET4_ROUTE = "inet4Route"
    const val INET6_ROUTE = "inet6Route"
    const val DNS = "dns"
    const val MTU = "mtu"
    const val AUTO_ROUTE = "autoRoute"
    const val INET4_ADDRESS = "inet4Address"
    const val INET6_ADDRESS = "inet6Address"
    const val INET4_ROUTE_RANGE = "inet4RouteRange"
    const val INET6_ROUTE_RANGE = "inet6RouteRange"
    const val INET4_EXCLUDE = "inet4Exclude"
    const val INET6_EXCLUDE = "inet6Exclude"
    const val INCLUDE_PACKAGES = "includePackages"
    const val EXCLUDE_PACKAGES = "excludePackages"

    fun encodePrefix(value: Pair<String, Int>): String = "${value.first}/${value.second}"

    fun putPrefixes(target: Bundle, key: String, values: List<Pair<String, Int>>) {
        // The values are copied into an ArrayList because Bundle only stores string lists of that
        // type.
        target.putStringArrayList(key, ArrayList(values.map(::encodePrefix)))
    }

    fun prefixes(source: Bundle, key: String): List<Pair<String, Int>> =
        source.getStringArrayList(key).orEmpty().map { encoded ->
            val address = encoded.substringBeforeLast('/')
            val prefix = encoded.substringAfterLast('/').toIntOrNull()
                ?: throw IllegalArgumentException("Invalid TUN prefix")
            address to prefix
        }

    fun putStrings(target: Bundle, key: String, values: List<String>) {
        target.putStringArrayList(key, ArrayList(values))
    }

    fun strings(source: Bundle, key: String): List<String> =
        source.getStringArrayList(key).orEmpty()
}
