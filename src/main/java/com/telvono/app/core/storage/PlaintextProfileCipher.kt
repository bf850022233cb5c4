/*
 * Pass-through cipher: both directions return the given array unchanged, without copying it.
 */
package com.telvono.app.core.storage

internal object PlaintextProfileCipher : ProfileCipher {
    override fun encrypt(plaintext: ByteArray): ByteArray = plaintext
    override fun decrypt(payload: ByteArray): ByteArray = payload
}
