package com.telvono.app.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.telvono.app.core.model.Recognition
import com.telvono.app.core.storage.Json
import com.telvono.app.core.storage.StoredData
import com.telvono.app.core.storage.StoredSubscription
import com.telvono.app.vpn.RoutePlan
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the import, storage and route jobs rest on. */
class CoreRulesTest {
    private val id = "0f1e2d3c-4b5a-4697-8877-665544332211"
    private val key32 = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })

    private fun servers(raw: String) = (LinkRecognizer.recognize(raw) as Recognition.Servers).servers

    @Test
    fun shareLinksOfEveryProtocolParseWithTheirEndpointAndKeepTheirText() {
        val ss = "ss://" + Base64.getUrlEncoder().encodeToString("chacha20-ietf-poly1305:p@ss".toByteArray()) + "@[2001:db8::1]:8388#Ss"
        val links = mapOf(
            "vless://$id@a.example:443?security=reality&pbk=$key32&type=grpc#A%20b" to Triple("vless", "a.example", 443),
            "trojan://pa%40ss@b.example:8443?sni=b.example#B" to Triple("trojan", "b.example", 8443),
            ss to Triple("ss", "2001:db8::1", 8388),
            "hysteria2://pass@c.example:443#C" to Triple("hysteria2", "c.example", 443),
            "hy2://pass@c.example:444#C" to Triple("hysteria2", "c.example", 444),
            "tuic://$id:secret@d.example:443?alpn=h3#D" to Triple("tuic", "d.example", 443),
            "vmess://" + Base64.getEncoder().encodeToString("""{"ps":"E","add":"e.example","port":"80","id":"$id","net":"ws"}""".toByteArray())
                to Triple("vmess", "e.example", 80),
        )
        // One base64 line holding every link, as subscriptions serve them.
        val parsed = servers(Base64.getEncoder().encodeToString(links.keys.joinToString("\n").toByteArray()))
        assertEquals(links.values.toList(), parsed.map { Triple(it.protocol, it.host, it.port) })
        assertEquals(links.keys.toList(), parsed.map { it.rawUri })
        assertEquals("A b", parsed[0].remark)
        assertEquals("pa@ss", parsed[1].userId)
        assertEquals("chacha20-ietf-poly1305" to "p@ss", parsed[2].params["method"] to parsed[2].userId)
        assertEquals(id to "secret", parsed[5].userId to parsed[5].params["password"])
        assertEquals("ws", parsed[6].params["net"])
        assertNull(ProtocolUriParser.parse("vless://$id@a.example:0#zero port"))
        assertEquals(listOf("::1" to 51820, "h.example" to 443, null, null), listOf("[::1]:51820", "h.example", "h.example:x", "h.example:70000").map {
            ProtocolUriParser.endpoint(it, 443)
        })
    }

    @Test
    fun providerPlaceholdersAreDroppedAndAnAllPlaceholderListIsProviderUnsupported() {
        val placeholder = "vless://$id@0.0.0.0:1#App%20not%20supported"
        val real = "trojan://secret@b.example:443#Real"
        assertEquals(listOf(real), servers("$placeholder\n$real").map { it.rawUri })
        assertEquals(Recognition.ProviderUnsupported, LinkRecognizer.recognize(placeholder))
        // Port 0 does not even parse, yet the list is still the provider's refusal.
        assertEquals(Recognition.ProviderUnsupported, LinkRecognizer.recognize("vless://$id@0.0.0.0:0#Unsupported%20client"))
        assertTrue(LinkRecognizer.recognize("vless://$id@0.0.0.0:0#Server") is Recognition.Unknown)
        assertEquals(
            Recognition.SubscriptionUrl("https://s.example/sub?a=1"),
            LinkRecognizer.recognize("v2rayng://install-sub?url=https%3A%2F%2Fs.example%2Fsub%3Fa%3D1"),
        )
    }

    @Test
    fun wireGuardFilesBecomeALinkThatParsesBackToTheSameEndpoint() {
        val key = "A".repeat(43) + "="
        val ini = "# exported\n[Interface]\nPrivateKey = $key\nAddress = 10.7.0.2/32, fd00::2/128\n[Peer]\nPublicKey = $key\n" +
            "AllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = [2001:db8::7]:51820\nPersistentKeepalive = 25\n"
        val server = servers(ini).single()
        assertEquals(Triple("2001:db8::7", 51820, "2001:db8::7"), Triple(server.host, server.port, server.remark))
        val again = ProtocolUriParser.parse(server.rawUri)!!
        assertEquals(server, again)
        assertTrue(again.params.getValue("config").contains("Endpoint = [2001:db8::7]:51820"))
        assertTrue(LinkRecognizer.recognize(ini.replace("10.7.0.2/32", "10.7.0/32")) is Recognition.Unknown)
    }

    @Test
    fun xrayJsonOutboundsBecomeLinksAndTheTlsPolicyFiltersThem() {
        fun outbound(stream: String, protocol: String = "vless", user: String = """"users":[{"id":"$id","encryption":"none"}]""") =
            """{"remarks":"R","outbounds":[{"protocol":"$protocol","settings":{"vnext":[{"address":"x.example","port":443,$user}],
            "servers":[{"address":"x.example","port":443,"method":"aes-128-gcm","password":"pw"}]},"streamSettings":$stream}]}"""
        val reality = """{"network":"tcp","security":"reality","realitySettings":{"publicKey":"$key32","shortId":"ab12","serverName":"r.example"}}"""
        val tls = """{"network":"ws","security":"tls","tlsSettings":{"serverName":"t.example","cipherSuites":"TLS_AES_128_GCM_SHA256 tls_aes_256_gcm_sha384",
            "curvePreferences":["X25519","CurveP256"],"pinnedPeerCertSha256":"${"AB:".repeat(31)}AB"}}"""
        val parsed = XraySubscriptionParser.parse("[" + listOf(outbound(reality), outbound(tls), outbound("""{"network":"tcp"}""", "shadowsocks")).joinToString(",") + "]")!!
        assertEquals(emptyList<String>(), parsed.warnings)
        val (realityServer, tlsServer, ssServer) = parsed.servers
        assertEquals(mapOf("pbk" to key32, "sid" to "ab12", "sni" to "r.example"), realityServer.params.filterKeys { it in setOf("pbk", "sid", "sni") })
        assertEquals("TLS_AES_128_GCM_SHA256:TLS_AES_256_GCM_SHA384", tlsServer.params["cipherSuites"])
        assertEquals("x25519,curvep256", tlsServer.params["curvePreferences"])
        assertEquals("AB".repeat(32), tlsServer.params["pcs"])
        assertEquals("aes-128-gcm" to "pw", ssServer.params["method"] to ssServer.userId)
        // A short REALITY key, an unknown curve or an insecure TLS outbound gives no server.
        listOf(
            reality.replace(key32, key32.drop(4)),
            tls.replace("CurveP256", "CurveP999"),
            tls.replace("\"serverName\"", "\"allowInsecure\":true,\"serverName\""),
        ).forEach { stream -> assertEquals(emptyList<Any>(), XraySubscriptionParser.parse(outbound(stream))!!.servers) }
    }

    @Test
    fun qrCodesAreReadFromArgbImagesAndFromACroppedLumaPlane() {
        val text = "trojan://secret@b.example:443#Qr"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val argb = IntArray(200 * 200) { if (matrix.get(it % 200, it / 200)) 0xFF000000.toInt() else -1 }
        assertEquals(text, QrTextReader.decode(200, 200, argb))
        // A 256-byte row stride with the code at (40, 30) inside a 240 x 260 frame.
        val luma = ByteArray(256 * 260) { 0xFF.toByte() }
        for (y in 0 until 200) for (x in 0 until 200) if (matrix.get(x, y)) luma[(y + 30) * 256 + x + 40] = 0
        assertEquals(text, QrTextReader.decodeLuma(240, 260, 256, luma, 20, 10, 220, 240))
        assertNull(QrTextReader.decodeLuma(240, 260, 256, ByteArray(256 * 260), 0, 0, 240, 260))
        assertNull(QrTextReader.decode(200, 200, IntArray(200 * 200) { -1 }))
    }

    @Test
    fun subscriptionJsonNestingIsBoundedAndBracketsInStringsDoNotCount() {
        assertEquals(SubscriptionJson.Nesting.OK, SubscriptionJson.nesting("[".repeat(64) + "]".repeat(64)))
        assertEquals(SubscriptionJson.Nesting.TOO_DEEP, SubscriptionJson.nesting("[".repeat(65) + "]".repeat(65)))
        assertEquals(SubscriptionJson.Nesting.INVALID, SubscriptionJson.nesting("[}"))
        assertEquals(SubscriptionJson.Nesting.INVALID, SubscriptionJson.nesting("[[]"))
        assertEquals(SubscriptionJson.Nesting.OK, SubscriptionJson.nesting("""[{"a":"]]]}{{["}, 1]"""))
        assertTrue(LinkRecognizer.recognize("[".repeat(65) + "]".repeat(65)) is Recognition.LimitExceeded)
    }

    @Test
    fun routePlanScopesPinsAndOrdersRoutes() {
        val data = StoredData(listOf(StoredSubscription("https://s.example", "S", 0, 0, listOf("c", "a"), routeId = "r")), listOf("a", "b"))
        assertEquals(listOf("a", "c"), RoutePlan.installed(data, "r"))
        assertEquals(emptyList<String>(), RoutePlan.installed(data, "gone"))
        assertEquals(listOf("a", "b", "c"), RoutePlan.installed(data, null))
        val ids = listOf("a", "b", "c").associateWith(RoutePlan::profileId)
        assertEquals(listOf("b"), RoutePlan.candidates(listOf("a", "b"), ids["b"], ids["a"], null))
        assertEquals(emptyList<String>(), RoutePlan.candidates(listOf("a", "b"), ids["c"], null, null))
        assertEquals(listOf("c", "b", "a"), RoutePlan.candidates(listOf("a", "b", "c"), null, ids["c"], ids["b"]))
        assertTrue(RoutePlan.sameProfile("a", "a") && !RoutePlan.sameProfile("a", "b"))
    }

    @Test
    fun storeJsonKeepsEpochMillisecondsAndRejectsMalformedText() {
        val tree = Json.Value.Obj(mapOf("at" to Json.Value.Num(1_765_000_123_456.0), "s" to Json.Value.Arr(listOf(Json.Value.Str("\"x\"")))))
        val text = Json.write(tree)
        assertTrue(text.contains("1765000123456"))
        assertEquals(tree, Json.parse(text))
        listOf("{\"a\":", "{} x", "{\"a\":true}").forEach { bad ->
            assertTrue(runCatching { Json.parse(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
