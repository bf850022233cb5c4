/*
 * Derives a device hash from a seed, which fromContext takes from the Android ID. forRequest
 * returns the hash only when source and destination are both https, share one fixed host with port
 * 443, and have a raw path starting with /sub/ that has no backslash or dot segments. In every
 * other case it returns null. The hash is the lowercase hex SHA-256 of a fixed label, the origin
 * and the seed, so it is stable for each seed.
 */
package com.telvono.app.core.net

import android.content.Context
import android.provider.Settings
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Device hash sent only for subscription requests whose source and
 * destination both stay on the Telvono panel origin under /sub/.
 */
class SubscriptionDeviceId(private val seed: String) {
    internal fun forRequest(source: URI, destination: URI): String? {
        val sourceOrigin = httpsOrigin(source) ?: return null
        if (sourceOrigin != TELVONO_SUBSCRIPTION_ORIGIN ||
            sourceOrigin != httpsOrigin(destination) ||
            !isSubscriptionPath(source) ||
            !isSubscriptionPath(destination)) {
            return null
        }
        val material = "telvono-subscription-hwid-v1\n$sourceOrigin\n" +
            seed
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(Locale.ROOT, byte) }
    }

    private fun isSubscriptionPath(uri: URI): Boolean {
        val decodedPath = uri.path ?: return false
        val encodedPath = uri.rawPath
        // The raw path is checked for the prefix and the decoded path for segments, so %2e%2e
        // still counts as a dot segment.
        if (!encodedPath.startsWith("/sub/") ||
            decodedPath.contains('\\') ||
            decodedPath.split('/').any { segment ->
                segment == "." || segment == ".."
            }) {
            return false
        }
        return true
    }

    private fun httpsOrigin(uri: URI): String? {
        if (!uri.scheme.equals("https", ignoreCase = true)) {
            return null
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val port = if (uri.port == -1) 443 else uri.port
        return "$host:$port"
    }

    companion object {
        const val SUBSCRIPTION_HOST = "203.0.113.10"
        private const val TELVONO_SUBSCRIPTION_ORIGIN =
            "203.0.113.10:443"

        fun fromContext(context: Context): SubscriptionDeviceId? {
            val id = try {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } catch (_: SecurityException) {
                null
            } ?: return null
            return id.takeIf(String::isNotBlank)?.let(::SubscriptionDeviceId)
        }
    }
}
