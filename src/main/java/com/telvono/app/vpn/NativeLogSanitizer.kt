/*
 * Runs SecretRedactor over a possibly null message before truncating it to maxChars.
 */
package com.telvono.app.vpn

internal object NativeLogSanitizer {
    fun sanitize(message: String?, maxChars: Int = 200): String {
        require(maxChars >= 0)
        return SecretRedactor.redact(message.orEmpty()).take(maxChars)
    }
}
