/*
 * Holds one boolean routing flag, true by default, and a shared list of three domain suffixes.
 */
package com.telvono.app.vpn

data class RoutingPolicy(
    val bypassRussianServices: Boolean = true,
) {
    companion object {
        val RUSSIAN_DOMAIN_SUFFIXES = listOf(
            ".ru", ".su",
            ".xn--p1ai",
        )
    }
}
