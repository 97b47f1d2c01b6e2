/*
 * Creates and checks salted password records stored as hex strings. create draws a random salt and
 * stores a PBKDF2-HMAC-SHA256 hash (120,000 iterations, 256 bits) tagged with "pbkdf2-sha256:".
 * verify picks the scheme from that prefix: tagged hashes are re-derived, and untagged ones are
 * checked as one SHA-256 of "salt:password". isLegacy reports the untagged form, and both checks
 * compare bytes with MessageDigest.isEqual.
 */
package com.dalmevia.corehub.data

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordHasher {
    private const val SALT_LENGTH_BYTES = 16
    private const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256
    private const val SCHEME_PREFIX = "pbkdf2-sha256:"
    private val secureRandom = SecureRandom()

    fun create(password: String): PasswordRecord {
        // Sixteen bytes give a 32-character hex salt. The stored hash is the prefix plus 64 hex
        // characters.
        val saltBytes = ByteArray(SALT_LENGTH_BYTES).also(secureRandom::nextBytes)
        return PasswordRecord(
            salt = saltBytes.toHex(),
            hash = SCHEME_PREFIX + derive(password, saltBytes).toHex()
        )
    }

    fun verify(password: String, record: PasswordRecord): Boolean {
        // Empty fields, such as those of a default stored account, never verify.
        if (record.salt.isBlank() || record.hash.isBlank()) {
            return false
        }
        return if (record.hash.startsWith(SCHEME_PREFIX)) {
            // Malformed hex after the prefix yields false rather than an exception.
            val expected = hexToBytesOrNull(record.hash.removePrefix(SCHEME_PREFIX))
                ?: return false
            val saltBytes = hexToBytesOrNull(record.salt) ?: return false
            val actual = derive(password, saltBytes)
            MessageDigest.isEqual(actual, expected)
        } else {
            // Here the salt is hashed as text, not decoded from hex. For example, salt "ab" and
            // password "pw" hash the bytes of "ab:pw".
            val expected = hexToBytesOrNull(record.hash) ?: return false
            val actual = legacySha256(password, record.salt)
            MessageDigest.isEqual(actual, expected)
        }
    }

    /**
     * A blank hash is not legacy, so an empty record reports false.
     */
    fun isLegacy(record: PasswordRecord): Boolean =
        record.hash.isNotBlank() && !record.hash.startsWith(SCHEME_PREFIX)

    private fun derive(password: String, saltBytes: ByteArray): ByteArray {
        val chars = password.toCharArray()
        val spec = PBEKeySpec(chars, saltBytes, ITERATIONS, KEY_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            // Runs in finally, so the spec's password copy is cleared even if the algorithm lookup
            // throws.
            spec.clearPassword()
        }
    }

    private fun legacySha256(password: String, salt: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray())

    /**
     * Each byte, negative ones included, becomes two lowercase digits, for example -1 becomes
     * "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun hexToBytesOrNull(hex: String): ByteArray? {
        // Odd length, non-hex characters or an empty string give null. Uppercase digits are
        // accepted.
        if (hex.length % 2 != 0 || !hex.matches(Regex("[0-9a-fA-F]+"))) {
            return null
        }
        return ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
