/*
 * Contract for encrypting and decrypting stored bytes; by default, no payload requires an upgrade.
 */
package com.telvono.app.core.storage

import java.io.IOException

interface ProfileCipher {
    @Throws(IOException::class)
    fun encrypt(plaintext: ByteArray): ByteArray
    @Throws(IOException::class)
    fun decrypt(payload: ByteArray): ByteArray
    fun requiresUpgrade(payload: ByteArray): Boolean = false
}
