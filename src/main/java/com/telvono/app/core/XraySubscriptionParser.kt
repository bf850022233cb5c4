/*
 * Turns an Xray JSON subscription, either one config object or an array of them, into server
 * entries by rebuilding each supported outbound as a share URI and handing it to
 * ProtocolUriParser. parse picks the roots that carry an outbounds array, and for each outbound it
 * finds the endpoint and user, builds query parameters from streamSettings through
 * transportParams, and joins everything in shareUri. Validation is strict: any unknown, mistyped
 * or conflicting TLS or REALITY setting makes transportParams return null, and that outbound is
 * skipped. Per-root warnings and a provider-rejection count are gathered along the way and
 * returned together in Result.
 */
package com.telvono.app.core

import com.telvono.app.core.model.ServerConfig
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object XraySubscriptionParser {
    /**
     * providerRejected is true only when no server was produced and every root was flagged as a
     * provider dummy.
     */
    data class Result(val servers: List<ServerConfig>, val warnings: List<String>, val providerRejected: Boolean)

    fun parse(raw: String): Result? {
        /**
         * Whitespace is trimmed first, then a byte-order mark, then any whitespace after that
         * mark, so the first character can be checked for JSON.
         */
        val text = raw.trim().removePrefix("\uFEFF").trimStart()
        if (!text.startsWith('[') && !text.startsWith('{')) return null
        val declaredRoots = try {
            // For an array root, elements that are not objects are dropped silently.
            if (text.startsWith('[')) JSONArray(text).toList().mapNotNull { it as? JSONObject } else listOf(JSONObject(text))
        } catch (e: JSONException) {
            // Malformed JSON yields null, the same result as text that does not start with a
            // bracket or brace.
            return null
        }
        /**
         * Only objects with an outbounds array count as configs, so the numbers in warnings (index
         * + 1) count among these roots, not among all elements.
         */
        val roots = declaredRoots.filter { it.optJSONArray("outbounds") != null }
        if (roots.isEmpty()) return null

        val result = mutableListOf<ServerConfig>()
        val warnings = mutableListOf<String>()
        var providerRejected = 0
        roots.forEachIndexed { index, root ->
            val remark = root.optString("remarks", root.optString("remark", "Server"))
            val outbounds = root.optJSONArray("outbounds") ?: return@forEachIndexed
            val declared = outbounds.toList().mapNotNull { it as? JSONObject }
            var parsed = false
            var providerDummy = false
            for (outbound in declared) {
                // "shadowsocks" is folded into "ss" so that later protocol checks and the builder
                // choice need only one spelling.
                val protocol = outbound.optString("protocol").lowercase().let { if (it == "shadowsocks") "ss" else it }
                if (protocol !in setOf("vless", "vmess", "trojan", "ss")) continue
                // An outbound is treated as a provider placeholder only when the root's remark and
                // the outbound's own host and port both match the detector, and it then produces
                // no server.
                if (ProviderSupportDetector.isUnsupportedRemark(remark) && isDummyOutbound(outbound, protocol)) {
                    providerDummy = true
                    continue
                }
                val link = when (protocol) {
                    "vless" -> vlessUri(outbound, remark)
                    "vmess" -> vmessUri(outbound, remark)
                    "trojan" -> trojanUri(outbound, remark)
                    "ss" -> shadowsocksUri(outbound, remark)
                    else -> null
                }
                // A null link or a link that ProtocolUriParser cannot read is dropped without a
                // message, and parsed stays false for that outbound.
                link?.let(ProtocolUriParser::parse)?.let {
                    result += it
                    parsed = true
                }
            }
            // Each root with at least one placeholder outbound adds one to the rejection count,
            // even if other outbounds in it parsed.
            if (providerDummy) {
                providerRejected++
                warnings += "Провайдер отклонил совместимость конфига Xray ${index + 1}"
            }
            // A failure warning is added only for a root that produced nothing and had no
            // placeholder, so a root never gets both warnings.
            if (!parsed && !providerDummy) warnings += "Не удалось разобрать конфиг Xray ${index + 1}"
        }
        /**
         * For example, two roots that both hold only placeholders give an empty list, a count of 2
         * equal to roots.size, and providerRejected = true.
         */
        return Result(result, warnings, result.isEmpty() && providerRejected == roots.size)
    }

    private fun JSONArray.toList(): List<Any?> = List(length()) { get(it) }

    /**
     * Only the first vnext or servers entry is used. When that list is missing, a flat settings
     * object that has "address" serves as the endpoint.
     */
    private fun endpoint(outbound: JSONObject, protocol: String): JSONObject? {
        val settings = outbound.optJSONObject("settings") ?: return null
        return when (protocol) {
            "vless", "vmess" -> settings.optJSONArray("vnext")?.optJSONObject(0)
            "ss", "trojan" -> settings.optJSONArray("servers")?.optJSONObject(0)
            else -> null
        } ?: if (settings.has("address")) settings else null
    }

    private fun isDummyOutbound(outbound: JSONObject, protocol: String): Boolean {
        val node = endpoint(outbound, protocol) ?: return false
        return ProviderSupportDetector.isDummyHost(node.optString("address"), node.optInt("port", -1))
    }

    private fun vlessUri(outbound: JSONObject, remark: String): String? {
        val node = endpoint(outbound, "vless") ?: return null
        // When there is no users array, the endpoint itself is the user if it has an "id".
        // Otherwise the method returns null.
        val user = node.optJSONArray("users")?.optJSONObject(0) ?: if (node.has("id")) node else null ?: return null
        val params = transportParams(outbound.optJSONObject("streamSettings")) ?: return null
        params["encryption"] = user.optString("encryption", "none")
        user.optString("flow").takeIf { it.isNotBlank() }?.let { params["flow"] = it }
        return shareUri("vless", user.optString("id"), node.optString("address"), node.optInt("port", -1), params, remark)
    }

    private fun vmessUri(outbound: JSONObject, remark: String): String? {
        val node = endpoint(outbound, "vmess") ?: return null
        val user = node.optJSONArray("users")?.optJSONObject(0) ?: if (node.has("id")) node else null ?: return null
        val params = transportParams(outbound.optJSONObject("streamSettings")) ?: return null
        // The VMess cipher defaults to "auto" and alterId to 0 when absent.
        params["scy"] = user.optString("security", "auto")
        params["aid"] = user.optInt("alterId", 0).toString()
        return shareUri("vmess", user.optString("id"), node.optString("address"), node.optInt("port", -1), params, remark)
    }

    private fun trojanUri(outbound: JSONObject, remark: String): String? {
        val node = endpoint(outbound, "trojan") ?: return null
        val params = transportParams(outbound.optJSONObject("streamSettings")) ?: return null
        return shareUri("trojan", node.optString("password"), node.optString("address"), node.optInt("port", -1), params, remark)
    }

    private fun shadowsocksUri(outbound: JSONObject, remark: String): String? {
        val node = endpoint(outbound, "ss") ?: return null
        // Both method and password must be present. Their "method:password" pair is
        // base64url-encoded without padding and is already URL-safe, so shareUri must not encode
        // it again.
        val method = node.optString("method")
        val password = node.optString("password")
        val user = if (method.isBlank() || password.isBlank()) return null else
            Base64.getUrlEncoder().withoutPadding().encodeToString("$method:$password".toByteArray())
        val params = transportParams(outbound.optJSONObject("streamSettings")) ?: return null
        node.optString("plugin").takeIf { it.isNotBlank() }?.let { params["plugin"] = it }
        return shareUri("ss", user, node.optString("address"), node.optInt("port", -1), params, remark, userInfoAlreadyEncoded = true)
    }

    /**
     * A missing settings object, a missing path or a blank path all become "/".
     */
    private fun pathOf(settings: JSONObject?) = settings?.optString("path").orEmpty().ifBlank { "/" }

    private fun transportParams(stream: JSONObject?): MutableMap<String, String>? {
        val params = mutableMapOf<String, String>()
        // Without streamSettings the outbound gets an empty parameter map, so no type or security
        // is written.
        stream ?: return params
        val type = stream.optString("network", "tcp").lowercase()
        params["type"] = type
        val security = stream.optString("security", "none").lowercase()
        params["security"] = security
        // REALITY is accepted only over these transports. For example, network "ws" with security
        // "reality" rejects the whole outbound.
        if (security == "reality" && type !in listOf("tcp", "raw", "grpc", "xhttp", "splithttp")) return null
        when (type) {
            "ws", "websocket" -> {
                val settings = stream.optJSONObject("wsSettings")
                params["path"] = pathOf(settings)
                val headers = settings?.optJSONObject("headers")
                // An explicit host wins. Otherwise the first header whose name equals "Host" in
                // any case supplies it.
                val host = settings?.optString("host")?.takeIf { it.isNotBlank() } ?:
                    headers?.keys()?.asSequence()?.firstOrNull { it.equals("Host", true) }?.let(headers::optString)
                if (!host.isNullOrBlank()) params["host"] = host
            }
            "grpc" -> params["serviceName"] = stream.optJSONObject("grpcSettings")?.optString("serviceName").orEmpty()
            "xhttp", "splithttp" -> {
                // Prefer xhttpSettings, falling back to splithttpSettings.
                val settings = stream.optJSONObject("xhttpSettings") ?: stream.optJSONObject("splithttpSettings")
                params["path"] = pathOf(settings)
                settings?.optString("mode")?.takeIf { it.isNotBlank() }?.let { params["mode"] = it }
                settings?.optString("host")?.takeIf { it.isNotBlank() }?.let { params["host"] = it }
            }
        }
        // The return null inside these inline lambdas leaves transportParams itself, so one bad
        // TLS field rejects the outbound.
        stream.optJSONObject("tlsSettings")?.let { tls ->
            if (params["security"] != "tls") return null
            // Keys are matched case-insensitively against this list, so "ServerName" and
            // "servername" both map to serverName. An unlisted key rejects the block.
            val normalized = tls.normalized(mapOf(
                "allowinsecure" to "allowInsecure", "servername" to "serverName", "alpn" to "alpn",
                "enablesessionresumption" to "enableSessionResumption", "disablesystemroot" to "disableSystemRoot",
                "minversion" to "minVersion", "maxversion" to "maxVersion", "ciphersuites" to "cipherSuites",
                "fingerprint" to "fingerprint", "curvepreferences" to "curvePreferences",
                "pinnedpeercertsha256" to "pinnedPeerCertSha256", "verifypeercertbyname" to "verifyPeerCertByName",
                "echconfiglist" to "echConfigList", "usesystemca" to "useSystemCA",
            )) ?: return null
            // Every field must have its expected JSON type: ALPN and curve lists must be arrays of
            // non-blank strings, the flags must be booleans and the rest must be strings.
            val hasStrictValues = normalized.all { (key, value) ->
                when (key) {
                    "alpn", "curvePreferences" ->
                        value is JSONArray && value.toList().all { it is String && it.isNotBlank() }
                    "allowInsecure", "enableSessionResumption", "disableSystemRoot", "useSystemCA" -> value is Boolean
                    else -> value is String
                }
            }
            if (!hasStrictValues) return null
            // allowInsecure may be present only as false. A true value rejects the outbound.
            normalized["allowInsecure"]?.let { if (it == true) return null }
            (normalized["serverName"] as? String)?.takeIf { it.isNotBlank() }?.let { params["sni"] = it }
            (normalized["fingerprint"] as? String)?.takeIf { it.isNotBlank() }?.let { params["fp"] = it }
            val alpn = normalized["alpn"] as? JSONArray
            // For example, ["h2","http/1.1"] becomes "h2,http/1.1" here, and shareUri later
            // encodes the comma and slash.
            if (alpn != null && alpn.length() > 0) params["alpn"] = alpn.toList().joinToString(",")
            listOf("enableSessionResumption", "disableSystemRoot", "useSystemCA").forEach { name ->
                (normalized[name] as? Boolean)?.let { params[name] = it.toString() }
            }
            // An absent minVersion is treated as "1.2" and is always written out, so the URI
            // carries a minimum version even when the config gave none.
            val minVersion = normalized["minVersion"] as? String ?: "1.2"
            val maxVersion = normalized["maxVersion"] as? String
            // XrayTlsPolicy checks the version pair. If it refuses, the outbound is rejected
            // before any version is stored.
            if (!XrayTlsPolicy.versions(minVersion, maxVersion)) return null
            params["minVersion"] = minVersion
            maxVersion?.let { params["maxVersion"] = it }
            (normalized["cipherSuites"] as? String)?.let { params["cipherSuites"] = XrayTlsPolicy.cipherSuites(it) ?: return null }
            val curves = normalized["curvePreferences"] as? JSONArray
            if (curves != null && curves.length() > 0) params["curvePreferences"] =
                XrayTlsPolicy.curvePreferences(curves.toList().joinToString(",")) ?: return null
            (normalized["pinnedPeerCertSha256"] as? String)?.let { params["pcs"] = XrayTlsPolicy.pinnedHashes(it) ?: return null }
            (normalized["verifyPeerCertByName"] as? String)?.let { params["vcn"] = XrayTlsPolicy.certificateNames(it) ?: return null }
            (normalized["echConfigList"] as? String)?.let {
                if (!XrayTlsPolicy.echConfigList(it)) return null
                params["ech"] = it
            }
        }
        // realitySettings is allowed only when security is "reality", which mirrors the
        // tlsSettings check above.
        stream.optJSONObject("realitySettings")?.let { reality ->
            if (params["security"] != "reality") return null
            val normalized = reality.normalized(listOf(
                "show", "fingerprint", "serverName", "password", "publicKey", "shortId",
                "mldsa65Verify", "spiderX",
            ).associateBy { it.lowercase() }) ?: return null
            // Only "show" may be a boolean. Every other REALITY field must be a string.
            val hasStrictValues = normalized.all { (key, value) ->
                if (key == "show") value is Boolean else value is String
            }
            if (!hasStrictValues) return null
            (normalized["serverName"] as? String)?.takeIf { it.isNotBlank() }?.let { params["sni"] = it }
            val key = (normalized["publicKey"] as? String)?.takeIf { it.isNotBlank() }
            val legacy = (normalized["password"] as? String)?.takeIf { it.isNotBlank() }
            // publicKey and the older password field may both be given only if they are equal.
            // Either one alone is enough, and neither at all rejects the outbound.
            if (key != null && legacy != null && key != legacy) return null
            val publicKey = key ?: legacy ?: return null
            // The key must pass XrayTlsPolicy.base64Url with 32 as the length argument before it
            // is stored as pbk.
            if (!XrayTlsPolicy.base64Url(publicKey, 32)) return null
            params["pbk"] = publicKey
            (normalized["shortId"] as? String)?.takeIf { it.isNotBlank() }?.let {
                // A shortId must be even-length hex of at most 16 characters. For example, "a1b2"
                // passes, while "abc" (odd length) and "zz" (not hex) are rejected.
                if (it.length > 16 || it.length % 2 != 0 || !it.all(Char::isLetterOrDigit) ||
                    !it.matches(Regex("^[0-9a-fA-F]+$"))
                ) return null
                params["sid"] = it
            }
            (normalized["fingerprint"] as? String)?.takeIf { it.isNotBlank() }?.let { params["fp"] = it }
            (normalized["spiderX"] as? String)?.takeIf { it.isNotBlank() }?.let {
                // spiderX must be an absolute path, such as "/", or the outbound is rejected.
                if (!it.startsWith('/')) return null
                params["spx"] = it
            }
            (normalized["mldsa65Verify"] as? String)?.let {
                // mldsa65Verify goes through the same base64Url check, with 1952 as the length
                // argument.
                if (!XrayTlsPolicy.base64Url(it, 1952)) return null
                params["pqv"] = it
            }
        }
        return params
    }

    // Maps keys case-insensitively to their canonical names; unknown, null or duplicate keys reject the object.
    private fun JSONObject.normalized(names: Map<String, String>): Map<String, Any>? {
        val values = linkedMapOf<String, Any>()
        for (name in keys().asSequence()) {
            // Keys are lowercased before lookup, so names must hold lowercase keys mapped to
            // canonical names.
            val canonical = names[name.lowercase()] ?: return null
            val value = get(name)
            // put returns the earlier value when two keys differ only in case, for example "SNI"
            // and "sni" both mapping to one name, and that rejects the object. An explicit JSON
            // null rejects it too.
            if (value == JSONObject.NULL || values.put(canonical, value) != null) return null
        }
        return values
    }

    private fun shareUri(
        scheme: String,
        userInfo: String,
        host: String,
        port: Int,
        params: Map<String, String>,
        remark: String,
        userInfoAlreadyEncoded: Boolean = false,
    ): String {
        // An IPv6 literal is bracketed so its colons are not read as the port separator. For
        // example, 2001:db8::1 becomes [2001:db8::1].
        val hostPart = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
        // The query keeps the map's insertion order, so type and security come first.
        val query = params.entries.joinToString("&") { "${it.key.enc()}=${it.value.enc()}" }
        return buildString {
            append(scheme).append("://")
            // Usernames and passwords are percent-encoded unless the caller already produced
            // URL-safe text, as the shadowsocks builder does.
            append(if (userInfoAlreadyEncoded) userInfo else userInfo.enc())
            append('@').append(hostPart).append(':').append(port)
            if (query.isNotEmpty()) append('?').append(query)
            append('#').append(remark.enc())
        }
    }

    /**
     * URLEncoder writes spaces as "+" and a literal plus as "%2B", so this replacement changes
     * only spaces. For example, "My Server" becomes "My%20Server".
     */
    private fun String.enc() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
