/*
 * Supplies one 256-bit AES key kept in the Android Keystore under a fixed alias, limited to GCM
 * without padding. getOrCreate generates the key on first use, while getExisting only looks it up
 * and throws if it is absent.
 */
package com.dalmevia.corehub.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreKeyProvider : LocalDataKeyProvider {
    override fun getOrCreate(): SecretKey =
        synchronized(keyLock) {
            val keyStore = loadStore()
            // An existing key is returned early, so a new key is generated only when the alias is
            // missing.
            if (keyStore.containsAlias(KEY_ALIAS)) return existingKey(keyStore)

            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).run {
                // Because randomized encryption is required, the keystore rejects IVs supplied by
                // the caller during encryption.
                init(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
                generateKey()
            }
        }

    override fun getExisting(): SecretKey =
        synchronized(keyLock) { existingKey(loadStore()) }

    /**
     * The AndroidKeyStore type needs no input stream or password, so load takes null.
     */
    private fun loadStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun existingKey(keyStore: KeyStore): SecretKey =
        keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: throw GeneralSecurityException("local_key_missing")

    private companion object {
        // The lock lives in the companion, so it is shared by every instance and concurrent first
        // calls cannot generate the key twice.
        val keyLock = Any()
        const val KEY_ALIAS = "com.dalmevia.corehub.local-data.v1"
        const val PROVIDER = "AndroidKeyStore"
    }
}
