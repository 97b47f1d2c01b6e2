package com.dalmevia.corehub.data

import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.SecretKey

/**
 * 提供本機資料加密需要的金鑰。
 */
interface LocalDataKeyProvider {
    /** 取得現有金鑰；不存在時不得自行建立新金鑰。 */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getExisting(): SecretKey?

    /**
     * 取得或建立金鑰。
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getOrCreate(): SecretKey
}
