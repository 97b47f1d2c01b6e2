/*
 * Encrypts and decrypts local strings with AES-GCM and produces the text envelope "v1:<Base64
 * IV>:<Base64 ciphertext>". The key comes from getOrCreate when encrypting and from getExisting
 * when decrypting. The purpose string is bound in as associated data, so an envelope only decrypts
 * under the same purpose it was written with.
 */
package com.dalmevia.corehub.data

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class AesGcmLocalDataCipher(
    private val keys: LocalDataKeyProvider
) : LocalDataCipher {
    override fun encrypt(plaintext: String, purpose: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the cipher picks a fresh random one, which is then read back
        // from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getOrCreate())
        cipher.updateAAD(associatedData(purpose))

        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // Decrypt accepts only a 12-byte IV, so a different size here would produce an envelope
        // that could never be read.
        require(cipher.iv.size == IV_BYTES) { "unsupported_local_iv" }
        return listOf(VERSION, encode(cipher.iv), encode(ciphertext)).joinToString(":")
    }

    override fun decrypt(envelope: String, purpose: String): String {
        val parts = envelope.split(':')
        if (parts.size != 3 || parts[0] != VERSION) {
            throw GeneralSecurityException("invalid_local_envelope")
        }
        val iv = decode(parts[1])
        val ciphertext = decode(parts[2])
        // For GCM, doFinal appends the tag to the ciphertext, so anything shorter than 128 / 8 =
        // 16 bytes cannot be valid.
        if (iv.size != IV_BYTES || ciphertext.size < TAG_BITS / Byte.SIZE_BITS) {
            throw GeneralSecurityException("invalid_local_envelope")
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, keys.getExisting(), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(associatedData(purpose))
        // doFinal throws AEADBadTagException, a GeneralSecurityException, when the key, IV,
        // purpose or data do not match.
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    private fun associatedData(purpose: String): ByteArray =
        "com.dalmevia.corehub|local-data|$VERSION|$purpose".toByteArray(Charsets.UTF_8)

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Malformed Base64 is mapped to the same envelope error.
     */
    private fun decode(value: String): ByteArray {
        return try {
            Base64.getDecoder().decode(value)
        } catch (error: IllegalArgumentException) {
            throw GeneralSecurityException("invalid_local_envelope")
        }
    }

    private companion object {
        const val VERSION = "v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val IV_BYTES = 12
    }
}
