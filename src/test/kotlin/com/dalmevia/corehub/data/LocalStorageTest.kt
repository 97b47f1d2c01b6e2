/*
 * Checks local account and state storage through UIHSStoreViewModel with StandInKeystore
 * installed. Plain legacy preferences are rewritten as encrypted envelopes on first load. A legacy
 * salted SHA-256 password still signs in and is rehashed to PBKDF2, and sign-in survives restarts
 * without the phone number or hash appearing in the files. A refused keystore leaves the view
 * model with storageError and no store until reload. reply waits on the main looper for
 * asynchronous callbacks, and restart closes a store before building the next over the same
 * preferences.
 */
package com.dalmevia.corehub.data

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalmevia.corehub.stubs.StandInKeystore
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = app.getSharedPreferences("uihs-account", Context.MODE_PRIVATE)
    private val state = app.getSharedPreferences("uihs-demo", Context.MODE_PRIVATE)

    @Before fun install() = StandInKeystore.install()
    /**
     * refuse is reset after each test so a refusal cannot carry into the next test.
     */
    @After fun accept() { StandInKeystore.refuse = false }

    /**
     * The result is wrapped in an array so that a null reply (success) differs from no reply yet.
     * After 30 s without a reply, `result!!` throws.
     */
    private fun reply(start: ((String?) -> Unit) -> Unit): String? {
        var result: Array<String?>? = null
        start { result = arrayOf(it) }
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        return result!!.single()
    }

    private fun restart(old: UIHSStore): UIHSStore {
        // The old store is closed first; the new view model then reads only what was written to
        // the preferences.
        old.close()
        return UIHSStoreViewModel(app).store!!
    }

    @Test
    fun legacyAccountMigratesSignsInAndStaysEncryptedAcrossRestarts() {
        // The legacy hash is the lowercase hex SHA-256 of "salt:password", here built from the
        // salt written below and the password "secret1".
        val legacyHash = MessageDigest.getInstance("SHA-256").digest("abcd1234:secret1".toByteArray()).joinToString("") { "%02x".format(it) }
        account.edit().putInt("schemaVersion", 2).putString("userName", "Ann")
            .putString("userAccount", "ann@example.com").putString("passwordSalt", "abcd1234")
            .putString("passwordHash", legacyHash).commit()
        state.edit().putString("state", """{"schemaVersion":2,"scenes":[{"id":"s1"}]}""").commit()

        val store = UIHSStoreViewModel(app).store!!
        assertEquals("ann@example.com", store.userAccount)
        // After the first load only the encrypted keys remain; the plain legacy keys are gone from
        // both files.
        assertEquals(setOf("encrypted_account_v1"), account.all.keys)
        assertEquals(setOf("encrypted_state_v1"), state.all.keys)
        // A wrong password yields the error text rather than null.
        assertEquals("账号或密码不正确", reply { store.loginUserAsync("ann@example.com", "secret2", it) })
        // The account is accepted with a leading space and different letter case.
        assertNull(reply { store.loginUserAsync(" ANN@example.com", "secret1", it) })
        // A successful legacy sign-in replaces the stored hash with a pbkdf2-sha256 record.
        assertTrue(store.isSignedIn && LocalStateStore(app).readAccount().passwordHash.startsWith("pbkdf2-sha256:"))

        val second = restart(store)
        assertTrue(second.isSignedIn)
        // Registering while signed in replaces the account, as the next restart shows.
        assertNull(reply { second.registerUserAsync("Bo", "13800138000", "secret12", "secret12", it) })
        val third = restart(second)
        assertTrue(third.isSignedIn)
        assertEquals("13800138000", third.userAccount)
        val stored = LocalStateStore(app).readAccount()
        // Joins the raw stored values of both files; neither the phone number nor the stored hash
        // may appear in them.
        val written = (account.all.values + state.all.values).joinToString()
        assertFalse(written.contains("13800138000") || written.contains(stored.passwordHash))
    }

    @Test
    fun refusedKeystoreShowsStorageErrorUntilReload() {
        StandInKeystore.refuse = true
        val model = UIHSStoreViewModel(app)
        assertTrue(model.storageError && model.store == null)
        StandInKeystore.refuse = false
        model.reload()
        // After a successful reload there is no error and nobody is signed in, since no account
        // was ever written.
        assertFalse(model.storageError || model.store!!.isSignedIn)
    }
}
