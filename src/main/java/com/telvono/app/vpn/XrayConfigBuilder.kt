/*
 * Turns one parsed server entry into an Xray JSON configuration that routes a TUN device through a
 * single proxy outbound, rejecting any input it cannot express exactly. buildConfigJson checks the
 * protocol and MTU, writes the env, log and inbound sections, and dispatches to one per-protocol
 * outbound builder. Each builder first normalises the server's parameters with paramsOf, validates
 * its own credentials, then delegates transport and TLS or Reality handling to
 * buildStreamSettings. Every failure surfaces as IllegalArgumentException, either thrown directly
 * or via require, so callers get no partial config.
 */
package com.telvono.app.vpn

import com.telvono.app.core.XrayTlsPolicy
import com.telvono.app.core.model.ServerConfig
import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {

    /**
     * Key of the env entry that carries the TUN file descriptor, stored as a string.
     */
    private const val ENV_TUN_FD = "XRAY_TUN_FD"
    /**
     * Default MTU; it falls inside the 1280..9000 range that buildConfigJson enforces.
     */
    const val DEFAULT_TUN_MTU = 1500
    const val DEFAULT_BOOTSTRAP_DNS = "1.1.1.1:53"

    /**
     * Values accepted in server.protocol; the when in buildConfigJson has one branch for each.
     */
    private val SUPPORTED_PROTOCOLS = setOf("vless", "vmess", "trojan", "ss")
    /**
     * Accepts only the canonical 8-4-4-4-12 hex form with hyphens, so braces, URN prefixes or
     * surrounding whitespace fail.
     */
    private val UUID_REGEX =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    /**
     * Up to 16 hex digits, empty allowed; the even-length rule is checked separately in the
     * Reality branch.
     */
    private val SHORT_ID_REGEX = Regex("^[0-9a-fA-F]{0,16}$")
    /**
     * Accepted xhttp modes, compared after lowercasing; the default is auto.
     */
    private val XHTTP_MODES = setOf("auto", "packet-up", "stream-up", "stream-one")

    fun buildConfigJson(
        server: ServerConfig,
        tunFd: Int? = null,
        mtu: Int = DEFAULT_TUN_MTU,
        routingPolicy: RoutingPolicy = RoutingPolicy()
    ): String {
        // Checked before anything else so an unsupported protocol fails without building any JSON.
        if (server.protocol !in SUPPORTED_PROTOCOLS) {
            throw IllegalArgumentException(
                "Протокол '${server.protocol}' не поддерживается ядром Xray (появится в v2)"
            )
        }

        // 1280 is the IPv6 minimum link MTU, so values like 576 or 65535 are rejected.
        require(mtu in 1280..9000) { "Некорректный MTU: $mtu" }
        val root = JSONObject()
        if (tunFd != null) {
            // A null fd omits the env section entirely, while 0 and negative values are rejected
            // rather than passed through.
            require(tunFd > 0) { "Некорректный TUN fd: $tunFd" }
            val env = JSONObject()
                .put(ENV_TUN_FD, tunFd.toString())
            root.put("env", env)
        }

        // All logging is switched off, including DNS query logs.
        root.put(
            "log", JSONObject()
                .put("loglevel", "none")
                .put("access", "none")
                .put("error", "none")
                .put("dnsLog", false)
        )

        root.put("inbounds", buildInbounds(mtu))

        // The else branch cannot be reached after the check at the top, but the when still needs
        // it to be exhaustive over String.
        val proxyOutbound = when (server.protocol) {
            "vless" -> buildVlessOutbound(server)
            "vmess" -> buildVmessOutbound(server)
            "trojan" -> buildTrojanOutbound(server)
            "ss" -> buildShadowsocksOutbound(server)
            else -> throw IllegalArgumentException("Неизвестный протокол: ${server.protocol}")
        }
        // The proxy outbound goes first, so Xray uses it as the default when no rule matches.
        val outbounds = JSONArray()
            .put(proxyOutbound)
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        if (routingPolicy.bypassRussianServices) {
            // The direct outbound exists only when the bypass policy is on, matching the rule that
            // targets it below.
            outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        }
        root.put("outbounds", outbounds)

        // Rule order matters because Xray applies the first matching rule: DNS on port 53 from the
        // TUN goes through the proxy, multicast and link-local ranges are dropped, the optional
        // bypass comes next, and the catch-all last.
        val rules = JSONArray()
            .put(
                JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray().put("tun-in"))
                    .put("port", 53)
                    .put("outboundTag", "proxy")
            )
            .put(
                JSONObject()
                    .put("type", "field")
                    .put("ip", JSONArray().put("224.0.0.0/3").put("169.254.0.0/16"))
                    .put("outboundTag", "block")
            )
        if (routingPolicy.bypassRussianServices) {
            val russianDomains = JSONArray()
            // Leading dots are stripped, so a suffix such as ".example" becomes "domain:example",
            // which matches that domain and its subdomains.
            RoutingPolicy.RUSSIAN_DOMAIN_SUFFIXES.forEach { suffix ->
                russianDomains.put("domain:${suffix.removePrefix(".")}")
            }
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("domain", russianDomains)
                    .put("outboundTag", "direct")
            )
        }
        // The catch-all must stay last or it would shadow the bypass rule.
        rules.put(
            JSONObject()
                .put("type", "field")
                .put("network", "tcp,udp")
                .put("outboundTag", "proxy")
        )

        // With AsIs no resolution happens for routing, so domain rules match only names recovered
        // by sniffing on the inbound.
        root.put(
            "routing", JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", rules)
        )

        // Serialised with a two-space indent.
        return root.toString(2)
    }

    private fun buildInbounds(mtu: Int): JSONArray {
        val inbounds = JSONArray()

        // With routeOnly, sniffed domains are used only for rule matching and do not replace the
        // destination address.
        val sniffing = JSONObject()
            .put("enabled", true)
            .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
            .put("routeOnly", true)

        val tunSettings = JSONObject()
            .put("name", "xray0")
            .put("MTU", mtu)
            .put("userLevel", 0)

        inbounds.put(
            JSONObject()
                .put("tag", "tun-in")
                .put("protocol", "tun")
                .put("settings", tunSettings)
                .put("sniffing", sniffing)
        )

        return inbounds
    }

    /**
     * Lowercases parameter names so lookups elsewhere are case-insensitive. Repeats are allowed
     * only when their values are identical: "SNI"="a" with "sni"="a" collapses to one entry, while
     * "SNI"="a" with "sni"="b" is rejected. The first-seen order is kept.
     */
    private fun paramsOf(server: ServerConfig): Map<String, String> {
        val out = linkedMapOf<String, String>()
        server.params.forEach { (name, value) ->
            val key = name.lowercase()
            val old = out[key]
            require(old == null || old == value) {
                "Конфликтующие параметры '$name' отклонены"
            }
            out[key] = value
        }
        return out
    }

    /**
     * Precedence is type, then net, then network, defaulting to tcp. Aliases collapse to one name,
     * so splithttp becomes xhttp and raw becomes tcp. The error message shows the raw value, not
     * the lowercased one.
     */
    private fun transportOf(p: Map<String, String>): String =
        when ((p["type"] ?: p["net"] ?: p["network"] ?: "tcp")
            .lowercase()
            .trim()) {
            "ws", "websocket" -> "ws"
            "grpc" -> "grpc"
            "xhttp", "splithttp" -> "xhttp"
            "tcp", "raw" -> "tcp"
            else -> throw IllegalArgumentException(
                "Транспорт '${p["type"] ?: p["net"] ?: p["network"]}' не поддерживается"
            )
        }

    /**
     * Builds streamSettings from normalised params. The reality flag must agree with the security
     * parameter, so each caller states whether Reality is legitimate for its protocol. Keys a mode
     * cannot use cause a rejection rather than being silently dropped.
     */
    private fun buildStreamSettings(
        p: Map<String, String>,
        serverHost: String,
        reality: Boolean
    ): JSONObject {
        val net = transportOf(p)
        val sec = (p["security"] ?: "none").lowercase().trim()
        require(sec in setOf("none", "tls", "reality")) {
            "security='$sec' не поддерживается"
        }
        require(reality == (sec == "reality")) {
            "Reality не поддерживается для этого протокола"
        }
        // Pins in these two formats are refused under every security mode; pins are accepted only
        // through pcs in the tls branch.
        require(p["pinsha256"].isNullOrBlank() && p["certificate_public_key_sha256"].isNullOrBlank()) {
            "Неоднозначный формат TLS pin отклонён"
        }
        // TLS-only parameters must not be silently dropped for other security modes
        val tlsOnlyParam = setOf(
            "pcs", "vcn", "ech", "disablesystemroot", "usesystemca",
            "minversion", "maxversion", "ciphersuites", "curvepreferences",
            "enablesessionresumption", "alpn", "insecure", "allowinsecure"
        ).firstOrNull { !p[it].isNullOrBlank() }
        // For example, security=reality with alpn=h2 is rejected here instead of losing the alpn
        // value.
        require(sec == "tls" || tlsOnlyParam == null) {
            "TLS-параметр '$tlsOnlyParam' нельзя удалить при security=$sec"
        }
        // pqv is meaningful only for Reality, so any non-blank value under none or tls is
        // rejected.
        require(sec == "reality" || p["pqv"].isNullOrBlank()) {
            "Reality pqv нельзя удалить при security=$sec"
        }
        val stream = JSONObject()
            .put("network", net)
            .put("security", sec)

        when (net) {
            "ws" -> {
                // A missing or blank path falls back to "/"; host is added only when non-blank.
                val ws = JSONObject().put("path", p["path"]?.takeIf { it.isNotBlank() } ?: "/")
                p["host"]?.takeIf { it.isNotBlank() }?.let { ws.put("host", it) }
                stream.put("wsSettings", ws)
            }

            "grpc" -> {
                // A servicename key wins even when blank; otherwise the path minus one leading
                // slash is used, e.g. "/svc" gives "svc", and an empty name is the last resort.
                stream.put(
                    "grpcSettings", JSONObject()
                        .put("serviceName", p["servicename"] ?: p["path"]?.removePrefix("/") ?: "")
                )
            }

            "xhttp" -> {
                // Lowercased but not trimmed, so " auto" fails the mode check.
                val mode = (p["mode"] ?: "auto").lowercase()
                require(mode in XHTTP_MODES) { "mode='$mode' не поддерживается для xhttp" }
                val xhttp = JSONObject()
                    .put("path", p["path"]?.takeIf { it.isNotBlank() } ?: "/")
                    .put("mode", mode)
                p["host"]?.takeIf { it.isNotBlank() }?.let { xhttp.put("host", it) }
                stream.put("xhttpSettings", xhttp)
            }
        }

        when (sec) {
            "reality" -> {
                // The pbk key wins over publickey even when pbk is empty.
                val publicKey = p["pbk"] ?: p["publickey"].orEmpty()
                // The Reality public key is written out under the JSON key "password".
                require(XrayTlsPolicy.base64Url(publicKey, 32)) { "pbk должен быть Base64URL-ключом на 32 байта" }
                val serverName = p["sni"] ?: p["servername"].orEmpty()
                require(serverName.isNotBlank()) { "Для security=reality обязателен sni" }
                val shortId = p["sid"] ?: p["shortid"] ?: ""
                // An even length is required, so "abcd" passes while "abc" and anything past 16
                // hex digits fail.
                require(SHORT_ID_REGEX.matches(shortId) && shortId.length % 2 == 0) {
                    "sid должен быть hex-строкой чётной длины"
                }
                // A blank or missing spider path becomes "/", and any explicit value must start
                // with a slash.
                val spider = (p["spx"] ?: p["spiderx"])?.takeIf { it.isNotBlank() } ?: "/"
                require(spider.startsWith('/')) { "spx должен начинаться с /" }
                val realitySettings = JSONObject()
                    .put("fingerprint", p["fp"]?.takeIf { it.isNotBlank() } ?: "chrome")
                    .put("serverName", serverName)
                    .put("password", publicKey)
                    .put("shortId", shortId)
                    .put("spiderX", spider)
                // Only checked when present; the check at the top already ensures pqv appears only
                // under Reality.
                p["pqv"]?.let {
                    require(XrayTlsPolicy.base64Url(it, 1952)) { "pqv должен быть Base64URL-ключом на 1952 байта" }
                    realitySettings.put("mldsa65Verify", it)
                }
                stream.put("realitySettings", realitySettings)
            }

            "tls" -> {
                // These keys may appear only if they parse as false; any true value or a
                // non-boolean string throws, and allowInsecure is always written as false.
                listOf("insecure", "allowinsecure").forEach { name ->
                    p[name]?.let {
                        require(!strictBoolean(it)) { "$name для Xray запрещён" }
                    }
                }
                // Blank sni or servername values are skipped, falling back to the server host.
                val serverName = p["sni"]?.takeIf { it.isNotBlank() }
                    ?: p["servername"]?.takeIf { it.isNotBlank() }
                    ?: serverHost
                require(serverName.isNotBlank()) { "TLS: не указано имя сервера" }
                // An unbracketed IPv6 literal is wrapped, e.g. "2001:db8::1" becomes
                // "[2001:db8::1]"; already bracketed values and hostnames are left as they are.
                val host = if (':' in serverName && !serverName.startsWith('[')) {
                    "[$serverName]"
                } else serverName
                // minVersion defaults to 1.2, and maxVersion is written only when supplied.
                val minVersion = p["minversion"]?.trim() ?: "1.2"
                val maxVersion = p["maxversion"]?.trim()
                require(XrayTlsPolicy.versions(minVersion, maxVersion)) {
                    "Поддерживается TLS 1.2/1.3; minVersion не должен превышать maxVersion"
                }
                val tls = JSONObject()
                    .put("fingerprint", p["fp"]?.takeIf { it.isNotBlank() } ?: "chrome")
                    .put("allowInsecure", false)
                    .put("minVersion", minVersion)
                    .put("serverName", host)
                maxVersion?.let { tls.put("maxVersion", it) }
                // Splits on commas and drops empty entries, so "h2, http/1.1," gives
                // ["h2","http/1.1"]; if nothing remains, alpn is omitted.
                p["alpn"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                    ?.takeIf { it.isNotEmpty() }?.let { tls.put("alpn", JSONArray(it)) }
                // The output keys are camelCase but are looked up in lowercase, because paramsOf
                // lowercased every key.
                listOf(
                    "disableSystemRoot",
                    "useSystemCA",
                    "enableSessionResumption"
                ).forEach { name ->
                    (p[name.lowercase()])?.let { tls.put(name, strictBoolean(it)) }
                }
                // Each of these optional fields is normalised by XrayTlsPolicy, and a null result
                // turns into a rejection rather than the field being dropped.
                p["ciphersuites"]?.let {
                    tls.put(
                        "cipherSuites",
                        XrayTlsPolicy.cipherSuites(it) ?: throw IllegalArgumentException("Неподдерживаемый cipherSuites")
                    )
                }
                p["curvepreferences"]?.let {
                    tls.put(
                        "curvePreferences",
                        JSONArray(
                            (XrayTlsPolicy.curvePreferences(it)?.split(',')
                                ?: throw IllegalArgumentException("Неподдерживаемый curvePreferences"))
                        )
                    )
                }
                p["pcs"]?.let {
                    tls.put(
                        "pinnedPeerCertSha256",
                        XrayTlsPolicy.pinnedHashes(it) ?: throw IllegalArgumentException("Некорректный pinnedPeerCertSha256")
                    )
                }
                p["vcn"]?.let {
                    tls.put(
                        "verifyPeerCertByName",
                        XrayTlsPolicy.certificateNames(it) ?: throw IllegalArgumentException("Некорректный verifyPeerCertByName")
                    )
                }
                // The value is validated but written through unchanged.
                p["ech"]?.let {
                    require(XrayTlsPolicy.echConfigList(it)) { "Некорректный echConfigList" }
                    tls.put("echConfigList", it)
                }
                stream.put("tlsSettings", tls)
            }
        }

        return stream
    }

    /**
     * Accepts only 1, 0, true or false, after trimming and ignoring case; values like yes or on
     * throw.
     */
    private fun strictBoolean(value: String): Boolean = when (value.trim().lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> throw IllegalArgumentException("Ожидалось булево значение TLS")
    }

    /**
     * The UUID comes from userId, and flow is limited to xtls-rprx-vision over tcp. A config with
     * security none and encryption none is refused because it would be unencrypted. Reality is
     * allowed only with tcp, grpc or xhttp.
     */
    private fun buildVlessOutbound(server: ServerConfig): JSONObject {
        val p = paramsOf(server)
        val uuid = server.userId.orEmpty()
        if (uuid.isBlank() || !UUID_REGEX.matches(uuid)) {
            throw IllegalArgumentException("VLESS: неверный UUID")
        }
        val flow = p["flow"]?.trim().orEmpty()
        if (flow.isNotEmpty() && flow != "xtls-rprx-vision") {
            throw IllegalArgumentException("flow='$flow' не поддерживается")
        }
        // Duplicates the stream-level check so this function's Reality and encryption rules see
        // only valid values.
        val security = (p["security"] ?: "none").lowercase().trim()
        if (security !in setOf("reality", "tls", "none")) {
            throw IllegalArgumentException("security='$security' не поддерживается")
        }
        val encryption = p["encryption"]?.trim()?.takeIf { it.isNotEmpty() } ?: "none"
        if (
            security == "none" &&
            encryption.equals("none", ignoreCase = true)
        ) {
            throw IllegalArgumentException(
                "VLESS без TLS/Reality и с encryption=none запрещён: трафик не зашифрован"
            )
        }
        val transport = transportOf(p)
        if (security == "reality" && transport !in setOf("tcp", "grpc", "xhttp")) {
            throw IllegalArgumentException(
                "Reality не поддерживается с транспортом $transport"
            )
        }
        if (flow.isNotEmpty() && transport != "tcp") {
            throw IllegalArgumentException(
                "flow=xtls-rprx-vision требует транспорт tcp"
            )
        }

        val user = JSONObject()
            .put("id", uuid)
            .put("encryption", encryption)
        // flow is emitted only when set; the checks above already tie it to tcp.
        if (flow.isNotEmpty()) user.put("flow", flow)

        val vnext = JSONArray().put(
            JSONObject()
                .put("address", server.host)
                .put("port", server.port)
                .put("users", JSONArray().put(user))
        )

        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", vnext))
            .put("streamSettings", buildStreamSettings(p, server.host, security == "reality"))
    }

    /**
     * Handles the case where VMess links may put the cipher in security, in tls, or in scy. scy
     * wins; otherwise security is used as the cipher unless it is "tls"; otherwise auto. For
     * example, security=tls with no scy gives scy=auto and TLS on, while security=aes-128-gcm
     * gives that cipher and TLS only if tls=tls.
     */
    private fun buildVmessOutbound(server: ServerConfig): JSONObject {
        val p = paramsOf(server)
        val uuid = server.userId.orEmpty()
        if (uuid.isBlank() || !UUID_REGEX.matches(uuid)) {
            throw IllegalArgumentException("VMess: неверный UUID")
        }
        require(p["security"]?.lowercase() != "reality") {
            "VMess Reality не поддерживается этим builder"
        }
        require(p["tls"]?.trim()?.lowercase() in setOf(null, "", "none", "tls")) {
            "Неоднозначное значение VMess tls отклонено"
        }
        val scy = (p["scy"] ?: p["security"]?.lowercase()?.takeIf { it != "tls" } ?: "auto")
            .lowercase()
        require(scy in setOf("auto", "aes-128-gcm", "chacha20-poly1305")) {
            "VMess security='$scy' небезопасен или не поддерживается"
        }
        // aid must be absent or parse to 0, so "0" and "00" pass while "64" or "x" fail.
        require(p["aid"] == null || p["aid"]?.toIntOrNull() == 0) {
            "VMess: поддерживается только alterId=0"
        }
        val user = JSONObject()
            .put("id", uuid)
            .put("alterId", 0)
            .put("security", scy)

        val vnext = JSONArray().put(
            JSONObject()
                .put("address", server.host)
                .put("port", server.port)
                .put("users", JSONArray().put(user))
        )

        // Builds the stream params by overriding security with none or tls, so a cipher name in
        // security never reaches the stream-level security check. type is set from net before
        // type, which is the reverse of transportOf's precedence.
        val tls = p["tls"].equals("tls", ignoreCase = true) || p["security"]?.lowercase() == "tls"
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", vnext))
            .put(
                "streamSettings",
                buildStreamSettings(
                    p + mapOf(
                        "type" to (p["net"] ?: p["type"] ?: "tcp"),
                        "security" to if (tls) "tls" else "none"
                    ),
                    server.host,
                    false
                )
            )
    }

    /**
     * userId serves as the Trojan password. Only TLS is accepted, defaulting to tls when security
     * is absent, and it is forced into the stream params.
     */
    private fun buildTrojanOutbound(server: ServerConfig): JSONObject {
        val password = server.userId.orEmpty()
        if (password.isBlank()) {
            throw IllegalArgumentException("Trojan: отсутствует пароль")
        }
        val p = paramsOf(server)
        val security = (p["security"] ?: "tls").lowercase()
        require(security == "tls") {
            "Trojan: встроенный конфиг поддерживает только security=tls"
        }
        val stream = p + mapOf("security" to "tls")

        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "trojan")
            .put(
                "settings", JSONObject().put(
                    "servers", JSONArray().put(
                        JSONObject()
                            .put("address", server.host)
                            .put("port", server.port)
                            .put("password", password)
                    )
                )
            )
            .put("streamSettings", buildStreamSettings(stream, server.host, false))
    }

    /**
     * The method is trimmed, lowercased and limited to AEAD and 2022 ciphers. Plugins are
     * rejected, and the method is validated before the password is checked.
     */
    private fun buildShadowsocksOutbound(server: ServerConfig): JSONObject {
        val p = paramsOf(server)
        val method = p["method"]?.trim()?.lowercase().orEmpty()
        if (method.isBlank()) {
            throw IllegalArgumentException("Shadowsocks: отсутствует method")
        }
        require(
            method in setOf(
                "2022-blake3-aes-128-gcm",
                "2022-blake3-aes-256-gcm",
                "2022-blake3-chacha20-poly1305",
                "aes-128-gcm",
                "aes-256-gcm",
                "chacha20-poly1305",
                "chacha20-ietf-poly1305",
                "xchacha20-poly1305",
                "xchacha20-ietf-poly1305"
            )
        ) {
            "Shadowsocks: method='$method' небезопасен или не поддерживается"
        }
        require(p["plugin"].isNullOrBlank()) {
            "Shadowsocks plugin не поддерживается и не будет молча удалён"
        }

        val password = server.userId.orEmpty()
        if (password.isBlank()) {
            throw IllegalArgumentException("Shadowsocks: отсутствует пароль/ключ")
        }

        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "shadowsocks")
            .put(
                "settings", JSONObject().put(
                    "servers", JSONArray().put(
                        JSONObject()
                            .put("address", server.host)
                            .put("port", server.port)
                            .put("method", method)
                            .put("password", password)
                    )
                )
            )
            .put("streamSettings", buildStreamSettings(p, server.host, false))
    }
}
