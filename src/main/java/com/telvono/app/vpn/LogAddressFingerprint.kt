/*
 * Turns addresses into short keyed hashes, so equal addresses match in logs unseen.
 */
package com.telvono.app.vpn

import java.util.Locale
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

internal class LogAddressFingerprint {
    // Random key per instance, so fingerprints only correlate within this instance's lifetime.
    private val key =
        KeyGenerator
            .getInstance(
                "HmacSHA256",
            ).apply { init(256) }
            .generateKey()

    fun of(address: String): String {
        // A new Mac per call avoids sharing one across threads.
        val mac = Mac.getInstance("HmacSHA256").apply { init(key) }
        // Keeps the first 6 bytes of the HMAC, giving 12 lowercase hex characters.
        return mac
            .doFinal(address.toByteArray())
            .take(6)
            .joinToString("") { String.format(Locale.ROOT, "%02x", (it.toInt() and 0xff)) }
    }
}
