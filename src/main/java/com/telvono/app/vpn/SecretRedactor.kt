/*
 * Scrubs log text in one fixed order of regex passes: whole profile URIs and bearer tokens first,
 * then key=value or key: value secrets (quoted, bare, or with an unclosed quote at the very end),
 * then UUIDs, and last IPv6 and IPv4 addresses. Addresses are replaced by a tag from
 * LogAddressFingerprint rather than removed. The regexes find loose candidates, and isIpv6Literal
 * or isIpv4Literal must accept each one before it is replaced. timestampedLine adds the local
 * wall-clock time in front of a redacted message.
 */
package com.telvono.app.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object SecretRedactor {
    private val ipFingerprint = LogAddressFingerprint()
    private val uuidRegex =
        Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val profileUriRegex = Regex("\\b(?:vless|vmess|trojan|ss|hysteria2|hy2|tuic|wireguard|wg|https?)://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
    private val bearerTokenRegex = Regex("\\bBearer\\s+[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is the key, in optional quotes, plus its separator; group 2 is a double- or
     * single-quoted value with escapes, an earlier [REDACTED] marker, or a bare run up to
     * whitespace or one of , ; & quote } ]. For example, "pwd=abc&x=1" becomes
     * "pwd=[REDACTED]&x=1", and the bare key "id" is matched too.
     */
    private val assignmentSecretRegex = Regex(
        "(?i)((?:[\"']?\\b(?:password|passwd|pwd|passphrase|token|secret|api[_-]?key|access[_-]?token|refresh[_-]?token|authorization|private[_-]?key|pre[_-]?shared[_-]?key|public[_-]?key|short[_-]?id|pbk|sid|psk|uuid|id)\\b[\"']?)\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'|\\[REDACTED\\]|[^\\s,;&\"'}\\]]+)",
    )
    /**
     * Matches only at the end of input, for a quoted value whose closing quote is missing: "token:
     * \"abc" becomes "token: \"[REDACTED]".
     */
    private val unterminatedQuotedSecretRegex = Regex(
        "(?i)((?:[\"']?\\b(?:password|passwd|pwd|passphrase|token|secret|api[_-]?key|access[_-]?token|refresh[_-]?token|authorization|private[_-]?key|pre[_-]?shared[_-]?key|public[_-]?key|short[_-]?id|pbk|sid|psk|uuid|id)\\b[\"']?)\\s*[=:]\\s*)(\"(?:\\\\.|[^\"\\\\])*|'(?:\\\\.|[^'\\\\])*)\\z",
    )
    /**
     * The lookarounds keep it from matching inside a longer dotted number, so "1.2.3.4.5" is left
     * whole.
     */
    private val ipv4Regex = Regex("(?<![\\d.])\\d{1,3}(?:\\.\\d{1,3}){3}(?!\\.?\\d)")
    /**
     * Loose enough to match clock times like "12:30:45"; isIpv6Literal then rejects that candidate
     * (no "::" and only 3 groups), so it stays as text.
     */
    private val ipv6Regex = Regex(
        "(?<![0-9A-Za-z:])\\[?(?:[0-9A-Fa-f]{0,4}:){2,7}(?:\\d{1,3}(?:\\.\\d{1,3}){3}|[0-9A-Fa-f]{1,4})?(?:%[0-9A-Za-z._-]+)?]?",
    )

    fun redact(raw: String): String {
        if (raw.isEmpty()) return raw
        return raw
            .replace(profileUriRegex, "[REDACTED_URI]")
            .replace(bearerTokenRegex, "Bearer [REDACTED]")
            .replace(assignmentSecretRegex) { match ->
                val prefix = match.groupValues[1]
                // A quoted value keeps its own quote. A bare value after a JSON-style key gets
                // double quotes, so "\"token\": 123" becomes "\"token\": \"[REDACTED]\"" and stays
                // valid JSON.
                val quote = match.groupValues[2].first()
                    .takeIf { it == '"' || it == '\'' }
                    ?: '"'.takeIf { prefix.startsWith('"') && prefix.contains(':') }
                if (quote != null) "$prefix$quote[REDACTED]$quote" else "$prefix[REDACTED]"
            }
            .replace(unterminatedQuotedSecretRegex) { match ->
                "${match.groupValues[1]}${match.groupValues[2].first()}[REDACTED]"
            }
            .replace(uuidRegex, "[REDACTED_UUID]")
            .replace(ipv6Regex) { match ->
                if (isIpv6Literal(match.value)) hashIp(match.value) else match.value
            }
            .replace(ipv4Regex) { match ->
                if (isIpv4Literal(match.value)) hashIp(match.value) else match.value
            }
    }

    private fun isIpv4Literal(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() &&
                part.length <= 3 &&
                part.all(Char::isDigit) &&
                !(part.length > 1 && part.startsWith('0')) &&
                part.toInt() <= 255
        }
    }

    private fun isIpv6Literal(raw: String): Boolean {
        // Brackets and any zone suffix are dropped before checking, e.g. "[fe80::1%wlan0]" becomes
        // "fe80::1".
        val value = raw.removeSurrounding("[", "]").substringBefore('%')
        if (!value.contains(':')) return false

        var explicitGroups = 0
        // An embedded IPv4 tail stands for two 16-bit groups
        val core = if (value.contains('.')) {
            val ipv4 = value.substringAfterLast(':')
            if (!isIpv4Literal(ipv4)) return false
            explicitGroups += 2
            value.substringBeforeLast(':')
        } else {
            value
        }

        val hasCompression = core.contains("::")
        // More than one "::" makes the group count ambiguous, so the candidate is rejected.
        if (hasCompression && core.indexOf("::") != core.lastIndexOf("::")) return false

        core.split(':')
            .filter(String::isNotEmpty)
            .forEach { group ->
                explicitGroups += 1
                if (group.length > 4 || group.any { it !in '0'..'9' && it.lowercaseChar() !in 'a'..'f' }) {
                    return false
                }
            }

        return if (hasCompression) explicitGroups < 8 else explicitGroups == 8
    }

    /**
     * Normalizing first gives "[FE80::1%eth0]" and "fe80::1" the same tag.
     */
    private fun hashIp(raw: String): String {
        val normalized = raw
            .removeSurrounding("[", "]")
            .substringBefore('%')
            .lowercase(Locale.US)
        return "[IP:" + ipFingerprint.of(normalized) + "]"
    }

    fun timestampedLine(rawMessage: String): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // uses the device's default time zone.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        return "[$timestamp] ${redact(rawMessage)}"
    }
}
