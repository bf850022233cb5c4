/*
 * Sorts pasted or downloaded text into a subscription URL, a list of server configs, a limit
 * error, a provider refusal or an unknown result. `recognize` first handles wrapper links and bare
 * http(s) URLs, then hands off to `parseContent`. `parseContent` tries Xray JSON, then one level
 * of base64 decoding, then WireGuard text, then per-line protocol URIs. Size, line, length and
 * server-count limits stop processing early with `LimitExceeded`.
 */
package com.telvono.app.core

import com.telvono.app.core.model.Recognition
import com.telvono.app.core.model.ServerConfig
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

/** Detects and parses share links, base64 subscriptions, and JSON. */
object LinkRecognizer {
    /**
     * Case-insensitive; a match ends at whitespace, quotes or angle brackets, so several links on
     * one line are found separately.
     */
    private val URI_REGEX = Regex("(?i)(vless|vmess|trojan|ss|ssr|hysteria2|hy2|tuic|wireguard)://[^\\s\"'<>]+")
    private const val MAX_INPUT_CHARS = 4 * 1024 * 1024
    private const val MAX_LINES = 10_000
    private const val MAX_LINE_CHARS = 64 * 1024
    private const val MAX_SERVERS = 1000

    fun recognize(raw: String): Recognition {
        // Checked on the untrimmed input, before any copying by trim.
        if (raw.length > MAX_INPUT_CHARS) return Recognition.LimitExceeded("Subscription is too large")
        val text = raw.trim().removePrefix("\uFEFF").trimStart()
        if (text.isEmpty()) return Recognition.Empty

        // Wrapper links that carry a subscription URL
        val wrapped = when {
            text.startsWith("happ://add/", true) -> text.substring(11)
            // A missing target becomes "", which has no host and so ends up as `Unknown` below.
            text.startsWith("v2rayng://", true) -> wrapperTarget(text) ?: ""
            else -> null
        }
        wrapped?.let { target ->
            val uri = runCatching { URI(target) }.getOrNull()
            return if (uri?.host != null && (uri.scheme.equals("http", true) || uri.scheme.equals("https", true))) {
                Recognition.SubscriptionUrl(target)
            } else {
                Recognition.Unknown("Invalid subscription wrapper")
            }
        }
        // Only a single whitespace-free http(s) string counts as a subscription URL; anything else
        // falls through to content parsing.
        if ((text.startsWith("http://", true) || text.startsWith("https://", true)) && text.none(Char::isWhitespace)) {
            return Recognition.SubscriptionUrl(text)
        }

        return parseContent(text, depth = 0)
    }

    private fun parseContent(raw: String, depth: Int): Recognition {
        if (raw.length > MAX_INPUT_CHARS) return Recognition.LimitExceeded("Decoded subscription is too large")
        val text = raw.trimStart().removePrefix("\uFEFF").trimStart()
        // The nesting check runs before the Xray parser, so deeply nested JSON is rejected without
        // being parsed.
        val nesting = if (text.startsWith('{') || text.startsWith('[')) {
            SubscriptionJson.nesting(text)
        } else {
            null
        }
        if (nesting == SubscriptionJson.Nesting.TOO_DEEP) {
            return Recognition.LimitExceeded("Subscription JSON is nested too deeply")
        }
        if (nesting == SubscriptionJson.Nesting.OK) {
            // A null result means the text was not Xray JSON, and parsing continues with the other
            // formats.
            XraySubscriptionParser.parse(text)?.let { parsed ->
                if (parsed.providerRejected) return Recognition.ProviderUnsupported
                if (parsed.servers.size > MAX_SERVERS) return Recognition.LimitExceeded("Too many server profiles")
                return if (parsed.servers.isNotEmpty()) {
                    Recognition.Servers(parsed.servers, parsed.warnings)
                } else {
                    Recognition.Unknown("No supported outbounds in Xray configuration")
                }
            }
        }

        // Only a single-line body at depth 0 is decoded, and the decoded text is parsed at depth
        // 1, so base64 is unwrapped at most once.
        if (depth == 0 && raw.none { it == '\r' || it == '\n' } && looksLikeBase64(raw)) {
            tryDecodeBase64(raw)?.let { return parseContent(it, depth + 1) }
        }

        val lines = buildList {
            raw.lineSequence().forEachIndexed { index, line ->
                if (index >= MAX_LINES) return Recognition.LimitExceeded("Subscription has too many lines")
                if (line.length > MAX_LINE_CHARS) return Recognition.LimitExceeded("Subscription line is too long")
                line.trim().takeIf(String::isNotEmpty)?.let(::add)
            }
        }
        // Skips `#` comments and `;` lines, so a commented header still counts as WireGuard when
        // its first real line is "[Interface]".
        val firstMeaningful = lines.asSequence()
            .map { it.substringBefore('#').trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith(';') }
        if (firstMeaningful == "[Interface]") {
            // The whole raw text goes to the WireGuard parser, not the filtered lines.
            return WireGuardTextImport.parse(raw)
                ?.let { Recognition.Servers(listOf(it), emptyList()) }
                ?: Recognition.Unknown("Unsupported WireGuard configuration")
        }

        val servers = mutableListOf<ServerConfig>()
        var hasRejectedHost = false
        val diagnostics = mutableListOf<String>()
        lines.forEachIndexed { index, line ->
            val lineUris = extractUris(line)
            val parsed = if (lineUris.isNotEmpty()) {
                lineUris.mapNotNull(ProtocolUriParser::parse)
            } else {
                ProtocolUriParser.parse(line)?.let(::listOf).orEmpty()
            }
            if (parsed.isEmpty()) {
                // Line numbers count only non-blank lines, so they can differ from the positions
                // in the raw text.
                if (line.contains("://")) diagnostics += "Не удалось разобрать строку ${index + 1}"
            } else {
                // A server is dropped only when both its host/port and its remark match the
                // provider-refusal checks.
                val accepted = parsed.filterNot { ProviderSupportDetector.isDummyHost(it.host, it.port) && ProviderSupportDetector.isUnsupportedRemark(it.remark) }
                if (accepted.size != parsed.size) {
                    hasRejectedHost = true
                    diagnostics += "Провайдер отклонил совместимость в строке ${index + 1}"
                }
                servers += accepted
                // Checked after a whole line is added, so one line with many URIs can push the
                // count over the limit.
                if (servers.size > MAX_SERVERS) return Recognition.LimitExceeded("Too many server profiles")
            }
        }
        if (servers.isNotEmpty()) return Recognition.Servers(servers, diagnostics)

        // Handles base64 wrapped across several lines: the lines are joined without separators
        // before decoding.
        if (depth == 0 && lines.isNotEmpty() && lines.all(::looksLikeBase64)) {
            tryDecodeBase64(lines.joinToString(""))?.let { return parseContent(it, depth + 1) }
        }

        return when {
            hasRejectedHost || ProviderSupportDetector.isRejectedUriSubscription(raw) -> Recognition.ProviderUnsupported
            else -> Recognition.Unknown("Не найдено ни ссылок протоколов, ни base64-подписки")
        }
    }

    fun extractUris(text: String): List<String> =
        URI_REGEX.findAll(text).map(MatchResult::value).toList()

    /**
     * Accepts both the standard and URL-safe base64 alphabets plus padding, so either decoder may
     * succeed.
     */
    private fun looksLikeBase64(value: String): Boolean =
        value.all { char ->
            char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                char == '+' || char == '/' || char == '=' || char == '-' || char == '_'
        }

    private fun wrapperTarget(text: String): String? {
        runCatching {
            val uri = URI(text)
            // Only the install-config and install-sub authorities with an empty or root path
            // qualify; a bad URI makes `runCatching` yield null.
            if (uri.rawAuthority?.lowercase() in setOf("install-config", "install-sub") &&
                (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")
            ) {
                // Exactly one `url=` parameter is required; zero or several yield null.
                val encoded = uri.rawQuery?.split('&')
                    ?.filter { it.startsWith("url=") }
                    ?.singleOrNull()
                    ?.substring(4)
                    ?: return null
                // `URLDecoder` turns '+' into a space, so '+' is escaped first to keep literal
                // plus signs.
                return URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
            }
        }
        return null
    }

    internal fun tryDecodeBase64(s: String): String? =
        try {
            // Invalid UTF-8 bytes become replacement characters rather than an error; only
            // malformed base64 triggers the URL-safe retry.
            String(Base64.getDecoder().decode(s), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            try {
                String(Base64.getUrlDecoder().decode(s), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
}
