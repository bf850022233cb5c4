package com.telvono.app.core

import com.telvono.app.core.model.ServerConfig
import java.net.InetAddress
import java.util.Base64

/** Limits native config import to a single-peer WireGuard file. */
object WireGuardTextImport {
    private val interfaceFields = setOf("PrivateKey", "Address")
    private val peerFields = setOf("Endpoint", "AllowedIPs", "PublicKey", "PresharedKey", "PersistentKeepalive")
    private val defaultRoutes = setOf("0.0.0.0/0", "::/0")

    fun parse(text: String): ServerConfig? {
        // Input longer than 16 * 1024 = 16384 characters is rejected before any parsing.
        if (text.length > 16 * 1024) return null
        val sections = linkedMapOf<String, LinkedHashMap<String, String>>()
        // Stays empty until a header is seen, so a key line before any header finds no map and
        // returns null.
        var current = ""
        for (line in text.lineSequence()) {
            // Text after '#' is dropped as a comment, and lines starting with ';' are skipped.
            val value = line.substringBefore('#').trim()
            if (value.isEmpty() || value.startsWith(';')) continue
            if (value.startsWith('[')) {
                // A header other than the two allowed ones, or a repeated header (put returns the
                // earlier map), rejects the whole file.
                if (value !in setOf("[Interface]", "[Peer]") ||
                    sections.put(value, linkedMapOf()) != null) {
                    return null
                }
                current = value
                continue
            }
            val fields = sections[current] ?: return null
            val key = value.substringBefore('=').trim()
            // A line without '=' gets an empty value and is rejected.
            val fieldValue = value.substringAfter('=', "").trim()
            if (key !in (if (current == "[Interface]") interfaceFields else peerFields) ||
                fieldValue.isEmpty() || fields.put(key, fieldValue) != null
            ) return null
        }
        val iface = sections["[Interface]"] ?: return null
        val peer = sections["[Peer]"] ?: return null
        // PresharedKey is optional but, when present, must pass the same key check.
        if (!key(iface["PrivateKey"]) || !key(peer["PublicKey"]) ||
            peer["PresharedKey"]?.let { !key(it) } == true) {
            return null
        }
        val keepalive = peer["PersistentKeepalive"]?.toIntOrNull()
        // A keepalive that is not an integer makes toIntOrNull give null, which falls outside
        // 0..65535 and rejects the file.
        if ("PersistentKeepalive" in peer && keepalive !in 0..65535) return null
        val addresses = iface["Address"]?.split(',')?.map(String::trim) ?: return null
        if (addresses.any { !address(it) }) return null
        val allowed = peer["AllowedIPs"]?.split(',')?.map(String::trim)?.toSet() ?: return null
        val expectedAllowed = addresses.map { if (':' in it.substringBefore('/')) "::/0" else "0.0.0.0/0" }.toSet()
        if (!defaultRoutes.containsAll(allowed) || allowed != expectedAllowed) return null
        val endpoint = peer["Endpoint"] ?: return null
        val hostPort = ProtocolUriParser.endpoint(endpoint, null) ?: return null
        // Rebuilt from the parsed maps, so comments, blank lines and spacing are dropped and
        // sections keep their input order.
        val normalized = sections.entries.joinToString("\n") { (name, fields) ->
            "$name\n" + fields.entries.joinToString("\n") { (key, value) -> "$key = $value" }
        }
        val config = Base64.getEncoder().encodeToString(normalized.toByteArray())
        return ServerConfig(
            "wireguard",
            hostPort.first,
            hostPort.first,
            hostPort.second,
            null,
            mapOf("config" to normalized),
            "wireguard://$config#${hostPort.first}",
        )
    }

    /**
     * Accepts only 44-character standard base64 that decodes to 32 bytes; invalid base64 gives
     * false.
     */
    private fun key(value: String?) =
        value != null && value.length == 44 &&
            try {
                Base64.getDecoder().decode(value).size == 32
            } catch (e: IllegalArgumentException) {
                false
            }

    private fun address(value: String): Boolean {
        val ip = value.substringBefore('/')
        val prefix = value.substringAfter('/', "").toIntOrNull() ?: return false
        if (':' in ip) {
            // Only hex digits, ':' and '.' may reach InetAddress, and the parsed result must be 16
            // bytes.
            if (prefix !in 0..128 || ip.any { it !in "0123456789abcdefABCDEF:." }) return false
            return runCatching { InetAddress.getByName(ip).address.size == 16 }.getOrDefault(false)
        }
        val parts = ip.split('.')
        return prefix in 0..32 && parts.size == 4 && parts.all {
            it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } && it.toInt() in 0..255
        }
    }
}
