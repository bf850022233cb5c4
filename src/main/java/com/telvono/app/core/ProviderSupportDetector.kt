package com.telvono.app.core

import java.net.URLDecoder
import java.util.Locale

/**
 * Recognizes the placeholder profiles a subscription provider serves to clients it does not
 * support: an unusable endpoint whose remark says the app is not supported.
 */
object ProviderSupportDetector {
    private val placeholderHosts = setOf("0.0.0.0", "::", "127.0.0.1", "::1", "localhost")
    private val unsupportedMarkers = listOf("not supported", "unsupported", "не поддерживается", "не поддерживает")

    fun isDummyHost(host: String, port: Int): Boolean =
        host.trim().removeSurrounding("[", "]").lowercase(Locale.ROOT) in placeholderHosts || port !in 2..65535

    fun isUnsupportedRemark(remark: String): Boolean =
        remark.lowercase(Locale.ROOT).let { text -> unsupportedMarkers.any(text::contains) }

    /** True when every share link in [raw] is such a placeholder, parseable or not. */
    fun isRejectedUriSubscription(raw: String): Boolean {
        val uris = LinkRecognizer.extractUris(raw)
        return uris.isNotEmpty() && uris.all { uri ->
            val body = uri.substringAfter("://")
            val authority = body.substringBefore('#').substringBefore('?').substringAfterLast('@').substringBefore('/')
            val remark = runCatching {
                URLDecoder.decode(body.substringAfter('#', "").replace("+", "%2B"), "UTF-8")
            }.getOrDefault("")
            val host = if (authority.startsWith('[')) authority.substringBefore(']') + "]" else authority.substringBeforeLast(':')
            val port = if (authority.startsWith('[')) authority.substringAfter("]:", "") else authority.substringAfterLast(':', "")
            isDummyHost(host, port.toIntOrNull() ?: -1) && isUnsupportedRemark(remark)
        }
    }
}
