/*
 * Declares local-data encryption as a string round trip tagged by a purpose label; either
 * direction may throw IO or security exceptions.
 */
package com.dalmevia.corehub.data

import java.io.IOException
import java.security.GeneralSecurityException

/**
 * 本機資料加解密抽象。
 */
interface LocalDataCipher {
    @Throws(IOException::class, GeneralSecurityException::class)
    fun encrypt(plaintext: String, purpose: String): String

    @Throws(IOException::class, GeneralSecurityException::class)
    fun decrypt(envelope: String, purpose: String): String
}
