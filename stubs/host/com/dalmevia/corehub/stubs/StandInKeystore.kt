// Stands in for the device's Android keystore: the JCA provider "AndroidKeyStore" that a phone
// supplies and Robolectric lacks. It keeps secret keys in memory (a KeyStore of type
// "AndroidKeyStore" and an AES KeyGenerator taking KeyGenParameterSpec), so the app's
// AndroidKeystoreKeyProvider runs unchanged. Its keys are plain AES keys, for the JDK's AES/GCM.
package com.dalmevia.corehub.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers one JCA provider under the keystore's name, whose KeyStore and AES KeyGenerator share
 * the entries map. Generating a key files it under the spec's alias, and the store then reads,
 * lists and deletes it once loaded. install must run before the app looks the provider up.
 */
object StandInKeystore {
    const val NAME = "AndroidKeyStore"

    /** While true, loading the keystore fails as a broken device keystore would. */
    @Volatile
    var refuse = false

    private class Entry(val key: Key, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    private val provider = object : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi()
            })
        }
    }

    /** Adds the provider once; a copy left by another class loader is replaced. */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present === provider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(provider)
    }

    private class StoreSpi : KeyStoreSpi() {
        private var loaded = false

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (refuse) throw IOException("keystore_unavailable")
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads from no stream")
            loaded = true
        }

        private fun <T> loadedThen(block: () -> T): T {
            if (!loaded) throw KeyStoreException("Uninitialized keystore")
            return block()
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = loadedThen { entries[alias]?.key }

        override fun engineContainsAlias(alias: String): Boolean = loadedThen { entries.containsKey(alias) }

        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

        override fun engineDeleteEntry(alias: String) = loadedThen { entries.remove(alias); Unit }

        override fun engineAliases(): Enumeration<String> = loadedThen { Collections.enumeration(entries.keys.toList()) }

        override fun engineSize(): Int = loadedThen { entries.size }

        override fun engineGetCreationDate(alias: String): Date? = loadedThen { entries[alias]?.created }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            loadedThen {
                if (key !is SecretKey) throw KeyStoreException("only secret keys are kept")
                entries[alias] = Entry(key, Date())
            }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded keys are not accepted")

        // Secret keys have no certificates.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificates are not kept")

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore is not stored to a stream")
    }

    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val given = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            // The spec reports -1 when no size was set; the keystore's AES default is 128 bits.
            val size = given.keySize.takeIf { it > 0 } ?: 128
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("unsupported AES key size $size")
            // Only the alias and size of the spec are used; its purposes, block modes, paddings
            // and authentication rules are ignored. A key here therefore serves any cipher use,
            // whereas the Android keystore refuses uses that the spec did not allow.
            spec = given
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val given = spec ?: throw IllegalStateException("Not initialized")
            val bits = given.keySize.takeIf { it > 0 } ?: 128
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[given.keystoreAlias] = Entry(key, Date())
            return key
        }
    }
}
