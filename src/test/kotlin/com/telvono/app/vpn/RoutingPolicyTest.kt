/*
 * Builds the Xray JSON for a Trojan server with XrayConfigBuilder and checks the routing rule that
 * goes to the direct outbound.
 */
package com.telvono.app.vpn

import com.telvono.app.core.model.ServerConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RoutingPolicyTest {
    @Test
    fun bypassSendsOnlyRussianDomainsDirect() {
        val server = ServerConfig("trojan", "t", "127.0.0.1", 8443, "secret", mapOf("sni" to "example.org"), "")
        val rules = JSONObject(XrayConfigBuilder.buildConfigJson(server)).getJSONObject("routing").getJSONArray("rules")
        // single fails unless exactly one rule has the direct tag, and that rule's domain array
        // must equal the three suffixes in this order.
        val direct = (0 until rules.length()).map(rules::getJSONObject).single { it.optString("outboundTag") == "direct" }
        assertEquals("[\"domain:ru\",\"domain:su\",\"domain:xn--p1ai\"]", direct.getJSONArray("domain").toString())
    }
}
