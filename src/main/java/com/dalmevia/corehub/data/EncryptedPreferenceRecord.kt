/*
 * Keeps one string encrypted under a single SharedPreferences key, with a purpose string passed to
 * every encrypt and decrypt. The given legacy keys are removed only after a write has been
 * committed and read back.
 */
package com.dalmevia.corehub.data

import android.content.SharedPreferences
import java.io.IOException
import java.security.GeneralSecurityException

class EncryptedPreferenceRecord(
    private val preferences: SharedPreferences,
    private val encryptedKey: String,
    private val legacyKeys: Set<String>,
    private val cipher: LocalDataCipher,
    private val purpose: String
) {
    @Throws(IOException::class, GeneralSecurityException::class)
    fun read(): String? {
        // A missing key means no record and returns null. A key that is present but yields a null
        // string is raised as an error instead.
        if (preferences.contains(encryptedKey)) {
            val envelope = preferences.getString(encryptedKey, null)
                ?: throw IllegalStateException("encrypted_record_missing")
            return cipher.decrypt(envelope, purpose)
        }
        return null
    }

    fun write(plaintext: String) {
        val envelope = cipher.encrypt(plaintext, purpose)
        if (!preferences.edit().putString(encryptedKey, envelope).commit()) {
            throw IOException("encrypted_commit_failed")
        }
        // Decrypting the committed envelope and comparing it with the input proves the round trip,
        // so a failed write leaves the legacy keys in place.
        if (read() != plaintext) {
            throw IOException("encrypted_readback_failed")
        }
        clearLegacy()
    }

    @Throws(IOException::class)
    fun clearLegacy() {
        // Only legacy keys that are actually present are removed. When none are present, no editor
        // is opened and nothing is committed.
        val present = legacyKeys.filter(preferences::contains)
        if (present.isEmpty()) {
            return
        }
        val editor = preferences.edit()
        present.forEach(editor::remove)
        if (!editor.commit()) {
            throw IOException("legacy_cleanup_failed")
        }
    }
}
