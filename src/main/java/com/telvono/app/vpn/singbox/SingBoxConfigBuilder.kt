/*
 * Turns a ServerConfig into a pretty-printed sing-box JSON config for hysteria2, tuic or
 * wireguard. buildConfig picks a per-protocol builder that returns one JSON object tagged "proxy".
 * buildRoot wraps that object with DNS, a tun inbound and routing rules whose final outbound is
 * that same tag. Protocol parameters are read through paramsOf, so key lookups ignore case, and
 * the TLS block for hysteria2 and tuic comes from clientTls. WireGuard text is normalized by
 * WireGuardTextImport and then split into sections by parseWireGuardIni.
 */
package com.telvono.app.vpn.singbox

import com.telvono.app.core.ProtocolUriParser
import com.telvono.app.core.WireGuardTextImport
import com.telvono.app.core.model.ServerConfig
import com.telvono.app.vpn.RoutingPolicy
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Конструктор JSON-конфига sing-box для протоколов hysteria2, tuic и wireguard.
 * DNS идёт через DoH внутри туннеля.
 */
object SingBoxConfigBuilder {

    fun buildConfig(
        server: ServerConfig,
        mtu: Int = 1500,
        routingPolicy: RoutingPolicy = RoutingPolicy(),
    ): String {
        // Matching is exact and case-sensitive, so a protocol of "Hysteria2" falls into the else
        // branch and throws.
        val outbound = when (server.protocol) {
            "hysteria2" -> buildHysteria2Outbound(server)
            "tuic" -> buildTuicOutbound(server)
            "wireguard" -> buildWireGuardOutbound(server)
            else -> throw IllegalArgumentException(
                "Протокол '${server.protocol}' не поддерживается sing-box",
            )
        }
        return buildRoot(outbound, mtu, routingPolicy)
    }

    private fun buildRoot(outbound: JSONObject, mtu: Int, routingPolicy: RoutingPolicy): String {
        // DoH к 1.1.1.1 идёт через outbound "proxy";
        // "bootstrap" — локальный резолвер для доменных имён.
        val dnsServers = JSONArray()
            .put(
                JSONObject()
                    .put("type", "https")
                    .put("tag", "tunnel-dns")
                    .put("server", "1.1.1.1")
                    .put("detour", "proxy"),
            )
            .put(
                JSONObject()
                    .put("type", "local")
                    .put("tag", "bootstrap"),
            )

        // The tun inbound receives device traffic, with auto_route letting sing-box set up routes
        // itself. The mtu comes unchanged from buildConfig.
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126")))
            .put("mtu", mtu)
            .put("auto_route", true)
            .put("strict_route", true)
            .put("stack", "system")

        val rules = JSONArray()
        // The sniff rule has to come before the domain_suffix rule added below, because sniffing
        // is what supplies a domain for connections that arrive as bare addresses.
        if (routingPolicy.bypassRussianServices) {
            rules.put(
                JSONObject()
                    .put("action", "sniff")
                    .put("sniffer", JSONArray(listOf("http", "tls", "quic"))),
            )
        }
        // Traffic to port 53 is handed to the DNS module, so queries reach tunnel-dns through the
        // proxy by way of the dns final setting.
        rules.put(
            JSONObject()
                .put("port", 53)
                .put("action", "hijack-dns"),
        )
        // Matching domains leave through the "direct" outbound, which is appended to the root
        // further down only under the same flag.
        if (routingPolicy.bypassRussianServices) {
            rules.put(
                JSONObject()
                    .put("domain_suffix", JSONArray(RoutingPolicy.RUSSIAN_DOMAIN_SUFFIXES))
                    .put("action", "route")
                    .put("outbound", "direct"),
            )
        }
        // final names "proxy", the tag that every protocol builder gives its object. The bootstrap
        // resolver handles server hostnames locally rather than through the tunnel.
        val route = JSONObject()
            .put("auto_detect_interface", true)
            .put("default_domain_resolver", "bootstrap")
            .put("final", "proxy")
            .put("rules", rules)

        // sing-box takes WireGuard as an endpoint rather than an outbound, so in that case the
        // object is filed under "endpoints".
        val outboundsKey = if (outbound.getString("type") == "wireguard") "endpoints" else "outbounds"
        val root = JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put(
                "dns",
                JSONObject()
                    .put("servers", dnsServers)
                    .put("final", "tunnel-dns"),
            )
            .put("inbounds", JSONArray().put(tun))
            .put(outboundsKey, JSONArray().put(outbound))
            .put("route", route)
        if (routingPolicy.bypassRussianServices) {
            // For WireGuard no "outbounds" array exists yet, so one is created to hold "direct".
            // For the other protocols, "direct" joins the proxy in the existing array.
            val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
            outbounds.put(
                JSONObject()
                    .put("type", "direct")
                    .put("tag", "direct"),
            )
        }
        return root.toString(2)
    }

    /**
     * Lowercasing keys makes "SNI" and "sni" equivalent. If two keys differ only in case, the
     * later one in iteration order wins.
     */
    private fun paramsOf(server: ServerConfig): Map<String, String> =
        server.params.mapKeys { it.key.lowercase() }

    private fun clientTls(params: Map<String, String>, serverName: String): JSONObject {
        // A whole-certificate pin is rejected outright, even when an SPKI pin is also given.
        if (!params["pinsha256"].isNullOrBlank()) {
            throw IllegalArgumentException("Пин всего сертификата не поддерживается встроенным ядром")
        }
        val pin = params["certificate_public_key_sha256"]?.trim()?.takeIf { it.isNotEmpty() }
        // Either key counts as insecure when its value, trimmed and lowercased, is "1" or "true",
        // for example " TRUE ".
        val insecure = listOf("insecure", "allowinsecure").any { key ->
            params[key]?.trim()?.lowercase() in setOf("1", "true")
        }
        // Insecure is tolerated only alongside an SPKI pin. Even then, the emitted config keeps
        // insecure false and relies on the pin.
        if (pin == null && insecure) {
            throw IllegalArgumentException(
                "insecure=1 запрещён без валидного certificate_public_key_sha256",
            )
        }
        // An sni parameter that is present but blank is not replaced by the host, so it reaches
        // this check and fails.
        if (serverName.isBlank()) {
            throw IllegalArgumentException("TLS: не указано имя сервера для проверки сертификата")
        }
        return JSONObject()
            .put("enabled", true)
            .put("server_name", serverName)
            .put("insecure", false)
            .put("min_version", "1.2")
            .apply {
                if (pin != null) {
                    // Standard Base64 is tried first and URL-safe Base64 second. If both decodes
                    // fail, raw is null.
                    val raw = runCatching { Base64.getDecoder().decode(pin) }
                        .getOrElse { runCatching { Base64.getUrlDecoder().decode(pin) }.getOrNull() }
                    // 32 bytes is the length of a SHA-256 digest, so any other size is rejected.
                    if (raw == null || raw.size != 32) {
                        throw IllegalArgumentException(
                            "SPKI-pin должен быть Base64/Base64URL хэшем SHA-256",
                        )
                    }
                    // Re-encoding gives one canonical form, so a URL-safe pin containing '-' and
                    // '_' is emitted with '+' and '/' instead.
                    val canonical = Base64.getEncoder().encodeToString(raw)
                    put("certificate_public_key_sha256", JSONArray().put(canonical))
                }
            }
    }

    /** Salamander-обфускация добавляется при наличии obfs-password. */
    private fun buildHysteria2Outbound(server: ServerConfig): JSONObject {
        val params = paramsOf(server)
        // For hysteria2 the password is carried in userId.
        val password = server.userId ?: ""
        if (password.isBlank()) {
            throw IllegalArgumentException("Hysteria2: отсутствует пароль")
        }
        val sni = params["sni"] ?: server.host
        // up and down default to 100 Mbps when missing or not an integer, so up=fast gives 100.
        val outbound = JSONObject()
            .put("type", "hysteria2")
            .put("tag", "proxy")
            .put("server", server.host)
            .put("server_port", server.port)
            .put("up_mbps", params["up"]?.toIntOrNull() ?: 100)
            .put("down_mbps", params["down"]?.toIntOrNull() ?: 100)
            .put("password", password)
            .put("tls", clientTls(params, sni))
        // An obfs-password that is present but blank still takes precedence over obfspassword, and
        // in that case no obfs block is added.
        val salamanderPassword = params["obfs-password"] ?: params["obfspassword"]
        if (!salamanderPassword.isNullOrBlank()) {
            outbound.put(
                "obfs",
                JSONObject()
                    .put("type", "salamander")
                    .put("password", salamanderPassword),
            )
        }
        return outbound
    }

    /** TUIC: нужны uuid (userId) и password из параметров. */
    private fun buildTuicOutbound(server: ServerConfig): JSONObject {
        val params = paramsOf(server)
        // The TUIC uuid comes from userId and the password from the parameters, and both must be
        // non-blank.
        val uuid = server.userId ?: ""
        val password = params["password"] ?: ""
        if (uuid.isBlank() || password.isBlank()) {
            throw IllegalArgumentException("TUIC: нужны uuid и password")
        }
        val sni = params["sni"] ?: server.host
        // For example, alpn=" h3, h2," becomes [h3, h2], while a missing or empty value gives
        // [h3].
        val alpn = params["alpn"].orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("h3") }
        // alpn is added onto the object that clientTls returns. congestion_control defaults to
        // bbr, while relay mode, 0-RTT and heartbeat are fixed.
        return JSONObject()
            .put("type", "tuic")
            .put("tag", "proxy")
            .put("server", server.host)
            .put("server_port", server.port)
            .put("uuid", uuid)
            .put("password", password)
            .put("congestion_control", params["congestion_control"] ?: "bbr")
            .put("udp_relay_mode", "native")
            .put("zero_rtt_handshake", false)
            .put("heartbeat", "10s")
            .put("tls", clientTls(params, sni).put("alpn", JSONArray(alpn)))
    }

    /**
     * Returns the private key, the interface addresses and the single peer. The text is first
     * validated by WireGuardTextImport.parse, and the section parsing below works on its "config"
     * output.
     */
    fun parseWireGuardIni(ini: String): Triple<String, List<String>, WireGuardPeer> {
        val parsed = WireGuardTextImport.parse(ini)
            ?: throw IllegalArgumentException(
                "WireGuard: нужны валидные ключи, один peer и полные AllowedIPs для адресов интерфейса",
            )
        // This local ini shadows the parameter, so only the normalized text is parsed from here
        // on.
        val ini = parsed.params.getValue("config")
        val sections = mutableMapOf<String, MutableMap<String, String>>()
        var current: MutableMap<String, String>? = null
        for (line in ini.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            // A repeated section header replaces the earlier section of the same name.
            if (line.startsWith("[") && line.endsWith("]")) {
                current = mutableMapOf()
                sections[line.removeSurrounding("[", "]")] = current
            } else {
                val idx = line.indexOf('=')
                // Splitting at the first '=' keeps Base64 padding in the value, so "PrivateKey =
                // abc=" gives key "PrivateKey" and value "abc=". Lines without '=' and lines
                // before any header are dropped.
                if (idx > 0) current?.set(line.substring(0, idx).trim(), line.substring(idx + 1).trim())
            }
        }
        // Section and key names are case-sensitive here, and getValue throws
        // NoSuchElementException when one is missing.
        val iface = sections.getValue("Interface")
        val peer = sections.getValue("Peer")
        val privateKey = iface.getValue("PrivateKey")
        val publicKey = peer.getValue("PublicKey")
        val (host, port) = ProtocolUriParser.endpoint(peer.getValue("Endpoint"), null)
            ?: throw IllegalArgumentException("WireGuard: неверный Endpoint")
        val addresses = iface.getValue("Address").split(",").map { it.trim() }
        val allowedIps = peer.getValue("AllowedIPs").split(",").map { it.trim() }
        val presharedKey = peer["PresharedKey"]
        // A missing or non-numeric PersistentKeepalive becomes 0, which buildWireGuardOutbound
        // treats as off.
        val keepalive = peer["PersistentKeepalive"]?.toIntOrNull() ?: 0

        return Triple(
            privateKey,
            addresses,
            WireGuardPeer(publicKey, presharedKey, host, port, allowedIps, keepalive),
        )
    }

    /**
     * presharedKey is null when the peer has none, and persistentKeepalive is 0 when unset.
     */
    data class WireGuardPeer(
        val publicKey: String,
        val presharedKey: String?,
        val endpointHost: String,
        val endpointPort: Int,
        val allowedIps: List<String>,
        val persistentKeepalive: Int,
    )

    private fun buildWireGuardOutbound(server: ServerConfig): JSONObject {
        /**
         * The WireGuard text travels in the "config" parameter, so a missing one fails before any
         * parsing.
         */
        val ini = paramsOf(server)["config"] ?: throw IllegalArgumentException("WireGuard: нет конфигурации")
        val parsed = parseWireGuardIni(ini)
        val peerJson = JSONObject()
            .put("address", parsed.third.endpointHost)
            .put("port", parsed.third.endpointPort)
            .put("public_key", parsed.third.publicKey)
            .put("allowed_ips", JSONArray(parsed.third.allowedIps))
        /**
         * A blank preshared key is left out rather than emitted empty.
         */
        parsed.third.presharedKey?.takeIf { it.isNotBlank() }?.let {
            peerJson.put("pre_shared_key", it)
        }
        if (parsed.third.persistentKeepalive > 0) {
            peerJson.put("persistent_keepalive_interval", parsed.third.persistentKeepalive)
        }
        /**
         * The WireGuard MTU is fixed at 1400, independent of the mtu passed to buildConfig for the
         * tun inbound.
         */
        return JSONObject()
            .put("type", "wireguard")
            .put("tag", "proxy")
            .put("address", JSONArray(parsed.second))
            .put("private_key", parsed.first)
            .put("mtu", 1400)
            .put("peers", JSONArray().put(peerJson))
    }
}
