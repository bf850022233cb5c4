/*
 * Checks ServerSearchPolicy.filter: a query is trimmed and matched without regard to case against
 * a server's remark, protocol and host, and against each subscription that lists the server's
 * link, by URL, name or the display label given in the map. A blank query keeps every server in
 * its original order.
 */
package com.telvono.app.ui

import com.telvono.app.core.model.ServerConfig
import com.telvono.app.core.storage.StoredSubscription
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerSearchPolicyTest {
    private fun server(remark: String, protocol: String, host: String) =
        ServerConfig(protocol, remark, host, 443, null, emptyMap(), "$protocol://$host#$remark")

    @Test
    fun matchesNameProtocolHostAndEveryProviderOfAServer() {
        val a = server("Amsterdam", "vless", "nl.example.net")
        val b = server("Berlin", "trojan", "de.example.org")
        val c = server("Paris", "ss", "fr.example.com")
        val policy = ServerSearchPolicy(
            listOf(a, b, c),
            listOf(
                StoredSubscription("https://alpha.test/sub", "Alpha", 0, 0, listOf(a.rawUri, b.rawUri)),
                StoredSubscription("https://beta.test/sub", "Beta", 0, 0, listOf(b.rawUri)),
                StoredSubscription("not a url %%", "Gamma", 0, 0, listOf(c.rawUri)),
            ),
            mapOf("https://beta.test/sub" to "Beta (2)"),
        )
        // A query of only spaces keeps all three servers.
        assertEquals(listOf(a, b, c), policy.filter("  "))
        assertEquals(listOf(a), policy.filter(" amster "))
        assertEquals(listOf(b), policy.filter("TROJAN"))
        assertEquals(listOf(c), policy.filter("fr.example"))
        // Matches the host in Alpha's URL, which lists both a and b.
        assertEquals(listOf(a, b), policy.filter("alpha.test"))
        // Matches the display label mapped to Beta's URL, not its name.
        assertEquals(listOf(b), policy.filter("beta (2)"))
        // Gamma's URL isn't a valid URL, yet its name still matches c.
        assertEquals(listOf(c), policy.filter("gamma"))
        assertEquals(emptyList<ServerConfig>(), policy.filter("tokyo"))
    }
}
