/*
 * Checks TLS option strings from Xray imports against fixed allow-lists and patterns. Methods
 * return either a normalized string or null, or a Boolean verdict. List inputs are split and
 * trimmed, rejected as a whole if no items remain or any item fails, and then rejoined with a
 * fixed separator.
 */
package com.telvono.app.core

import java.util.Base64
import java.util.Locale

/** Validates and normalizes TLS settings of native Xray imports. */
object XrayTlsPolicy {
    private val HEX = Regex("[0-9a-fA-F]+")
    private val BASE64_URL = Regex("[A-Za-z0-9_-]+={0,2}")
    private val SUPPORTED_CURVES = setOf(
        "curvep256",
        "curvep384",
        "curvep521",
        "x25519",
        "x25519kyber768draft00",
        "x25519mlkem768",
        "secp256r1mlkem768",
    )
    private val SUPPORTED_CIPHERS = setOf(
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    )

    /**
     * Colons are stripped after trimming, so colon-separated fingerprints must reduce to 64 hex
     * characters. Any other item rejects the whole list.
     */
    fun pinnedHashes(value: String) = value.split(',')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .takeIf(List<String>::isNotEmpty)
        ?.map { it.replace(":", "") }
        ?.takeIf { it.all { hash -> hash.length == 64 && HEX.matches(hash) } }
        ?.joinToString(",")

    /**
     * Names are only trimmed and filtered for blanks, not otherwise validated; returns null when
     * none remain.
     */
    fun certificateNames(value: String) = value.split(',')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .takeIf(List<String>::isNotEmpty)
        ?.joinToString(",")

    /**
     * Versions compare as strings, which orders "1.2" before "1.3". A missing maximum only
     * requires a supported minimum.
     */
    fun versions(minimum: String, maximum: String?): Boolean {
        val supported = setOf("1.2", "1.3")
        return minimum in supported && (maximum == null || maximum in supported) &&
            (maximum == null || minimum <= maximum)
    }

    /**
     * Names are uppercased and output is colon-joined. For example, "tls_aes_128_gcm_sha256,
     * TLS_AES_256_GCM_SHA384" becomes "TLS_AES_128_GCM_SHA256:TLS_AES_256_GCM_SHA384", with the
     * empty piece between ',' and ' ' filtered out.
     */
    fun cipherSuites(value: String) = value.split(':', ',', ' ')
        .map { it.trim().uppercase(Locale.ROOT) }
        .filter(String::isNotEmpty)
        .takeIf { it.isNotEmpty() && it.all(SUPPORTED_CIPHERS::contains) }
        ?.joinToString(":")

    /**
     * Empty items are not filtered here, so a trailing comma or blank input fails the allow-list
     * and returns null.
     */
    fun curvePreferences(value: String) = value.split(',')
        .map { it.trim().lowercase(Locale.ROOT) }
        .takeIf { it.isNotEmpty() && it.all(SUPPORTED_CURVES::contains) }
        ?.joinToString(",")

    /**
     * Uses the standard base64 alphabet; malformed input is caught and reported as false.
     */
    fun echConfigList(value: String): Boolean =
        runCatching { value.isNotBlank() && Base64.getDecoder().decode(value).isNotEmpty() }
            .getOrDefault(false)

    /**
     * The regex allows only URL-safe characters with up to two '=' pads, and the decoded length
     * must equal expectedBytes.
     */
    fun base64Url(value: String, expectedBytes: Int) =
        BASE64_URL.matches(value) &&
            runCatching { Base64.getUrlDecoder().decode(value).size == expectedBytes }
                .getOrDefault(false)
}
