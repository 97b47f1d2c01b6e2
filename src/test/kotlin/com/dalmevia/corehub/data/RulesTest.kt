/*
 * Unit checks of pure rules and codecs. They cover AES-GCM local envelopes and their purpose
 * binding, EncryptedPreferenceRecord's write-and-verify, schema migrations, LocalStateStore
 * failure handling and password records. They also cover center endpoint parsing and URL
 * normalising, Wi-Fi security and band labels, remote button layout, RF signal limits and vehicle
 * expiry. Most assertions compare whole lists of results, so one line checks many cases in order.
 */
package com.dalmevia.corehub.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalmevia.corehub.model.*
import com.dalmevia.corehub.stubs.StandInKeystore
import java.security.GeneralSecurityException
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * fail throws AssertionError, an Error rather than an Exception, so it escapes the catch and
     * fails the test when the block does not throw.
     */
    private fun fails(block: () -> Unit) = try { block(); fail("no error") } catch (_: Exception) {}

    @Test
    fun envelopeAndMigrationErrors() {
        StandInKeystore.install()
        val cipher = AesGcmLocalDataCipher(AndroidKeystoreKeyProvider())
        val envelope = cipher.encrypt("{}", "account")
        assertEquals("{}", cipher.decrypt(envelope, "account"))
        // An envelope has three colon-separated parts: version, IV and body.
        val (_, iv, body) = envelope.split(':')
        // An unknown version, a missing body, a replaced IV and a body that is not Base64 must all
        // raise GeneralSecurityException with the same message.
        for (bad in listOf("v2:$iv:$body", "v1:$iv", "v1:AAAA:$body", "v1:$iv:!!"))
            try { cipher.decrypt(bad, "account"); fail(bad) } catch (e: GeneralSecurityException) { assertEquals("invalid_local_envelope", e.message) }
        // An envelope written for one purpose does not decrypt under another.
        fails { cipher.decrypt(envelope, "state") }

        val app: Context = ApplicationProvider.getApplicationContext()
        val (s, a) = listOf("s", "a").map { app.getSharedPreferences(it, 0) }
        a.edit().putString("old", "x").commit()
        // This cipher decrypts to text other than what was written, so the record's read-back
        // check cannot match.
        val liar = object : LocalDataCipher {
            override fun encrypt(plaintext: String, purpose: String) = "e"
            override fun decrypt(envelope: String, purpose: String) = "other"
        }
        // write stores the envelope and reads it back; the mismatch makes it throw.
        fails { EncryptedPreferenceRecord(a, "enc", setOf("old"), liar, "p").write("x") }
        assertTrue(a.contains("old")) // legacy copy kept until the envelope reads back

        // Version 0 and a version above the target of 3 both give null: there is no migration path
        // for them.
        assertNull(migrateSchemaVersion(0, 3)); assertNull(migrateSchemaVersion(4, 3))
        val migrated = migrateStateSchema(JSONObject("""{"selectedControllerId":"c","scenes":[{"version":""},{"version":"7"}],
            "vehicles":[{"sceneId":""}],"cameras":[{"id":"x","rtspUrl":"demo://a"},{"id":"y","rtspUrl":"rtsp://h/1"}]}"""), 3)!!
        assertEquals(listOf(1, 0, 1), listOf("scenes", "vehicles", "cameras").map { migrated.getJSONArray(it).length() })
        assertEquals("", migrated.getString("selectedControllerId"))
        // A guest account migrates to signed out, with an empty user name, no guest key and
        // schemaVersion 3.
        val guest = migrateAccountSchema(JSONObject("""{"schemaVersion":2,"guest":true,"signedIn":true,"userName":"G"}"""), 3)!!
        assertEquals(listOf(false, "", false, 3), listOf(guest.getBoolean("signedIn"), guest.getString("userName"), guest.has("guest"), guest.getInt("schemaVersion")))

        val local = LocalStateStore(s, a, cipher)
        // This read succeeds, so the failures below come from the bad state written next.
        local.readAccount()
        // scenes as an object instead of an array makes readState throw.
        s.edit().putString("state", """{"schemaVersion":3,"scenes":{}}""").commit()
        fails { local.readState() }
        fails { local.readAccount() } // one failure blocks the store
        // A schemaVersion above the supported 3 fails even on a fresh store.
        s.edit().putString("state", """{"schemaVersion":4}""").commit()
        fails { LocalStateStore(s, a, cipher).readState() }
    }

    @Test
    fun passwordRecords() = with(PasswordHasher) {
        val record = create("pw123456")
        assertTrue(verify("pw123456", record) && !isLegacy(record) && !verify("pw123457", record))
        // Uppercase hex of SHA-256 over "salt:password"; verify accepts it as legacy.
        val legacy = PasswordRecord("0a1b", MessageDigest.getInstance("SHA-256").digest("0a1b:pw".toByteArray()).joinToString("") { "%02X".format(it) })
        assertTrue(isLegacy(legacy) && verify("pw", legacy) && !verify("pw2", legacy))
        // A blank salt, a malformed pbkdf2 record and a hash with an extra digit all verify as
        // false rather than throwing.
        for (bad in listOf(legacy.copy(salt = ""), legacy.copy(hash = "pbkdf2-sha256:ab"), legacy.copy(hash = legacy.hash + "0")))
            assertFalse(verify("pw", bad))
    }

    @Test
    fun endpointParsing() {
        // Center-ID is trimmed and lowercased, with runs of other characters turned into hyphens,
        // so " Hub 01/A " gives center:hub-01-a. The host loses its leading slash, the path loses
        // its trailing slash, and apiVersion comes out as "1".
        val stable = parseCenterEndpoint("Hall", "/192.0.2.5", 8444, mapOf("Center-ID" to " Hub 01/A ", "path" to "v1/", "Display-Name" to "Main"))!!
        assertEquals(listOf("center:hub-01-a", "Main", "https://192.0.2.5:8444/v1", "1"), listOf(stable.id, stable.displayName, stable.apiBaseUrl, stable.apiVersion))
        // With a blank name and no center id, the id is built from the default name, host and
        // port, and identityStable is false. The IPv6 host is bracketed, with its % escaped as
        // %25.
        val loose = parseCenterEndpoint(" ", "fe80::1%wlan0", 8081, mapOf("scheme" to "HTTPS"))!!
        assertEquals(listOf("endpoint:uihs home center|fe80::1%wlan0|8081", "https://[fe80::1%25wlan0]:8081/api", false),
            listOf(loose.id, loose.apiBaseUrl, loose.identityStable))
        // Port 0, and a host that is empty after trimming, both give null.
        assertNull(parseCenterEndpoint("x", "192.0.2.5", 0, emptyMap())); assertNull(parseCenterEndpoint("x", " / ", 80, emptyMap()))
        // Normalising trims the input, lowercases the scheme and drops a trailing slash; an empty
        // path becomes /api. Non-HTTP schemes and non-URLs give an empty string.
        assertEquals("http://h.lan:8081/api", normalizeCenterApiBaseUrl(" HTTP://h.lan:8081/api/ "))
        assertEquals("https://h.lan/api", normalizeCenterApiBaseUrl("https://h.lan/"))
        assertEquals(listOf("", "", ""), listOf("ftp://h/api", "no url", "").map(::normalizeCenterApiBaseUrl))
        // A bare host gets http, port 8081 and /api.
        assertEquals("http://192.0.2.9:8081/api", manualCenterApiBaseUrl(" 192.0.2.9 "))
    }

    @Test
    fun wifiSecurityAndBands() {
        val caps = listOf("[WPA2-EAP-CCMP][ESS]", "[WEP][ESS]", "[WPA2-PSK-CCMP][RSN-SAE-CCMP][ESS]", "[RSN-SAE-CCMP][ESS]",
            "[WPA2-PSK-CCMP][ESS]", "[RSN-OWE-CCMP][ESS]", "[ESS]", "", "[IBSS]")
        // EAP wins over any other mark, and PSK with SAE is WPA2_WPA3. ESS alone or an empty
        // string is OPEN, and IBSS is UNKNOWN.
        assertEquals(listOf(WifiSecurity.ENTERPRISE, WifiSecurity.WEP, WifiSecurity.WPA2_WPA3, WifiSecurity.WPA3, WifiSecurity.WPA2,
            WifiSecurity.OWE, WifiSecurity.OPEN, WifiSecurity.OPEN, WifiSecurity.UNKNOWN), caps.map(::securityType))
        // Frequencies in MHz: 5955 gives 6 GHz, 5180 gives 5 GHz, 2412 gives 2.4 GHz, and 0 gives
        // the unknown-band label.
        assertEquals(listOf("6 GHz", "5 GHz", "2.4 GHz", "未知频段"), listOf(5955, 5180, 2412, 0).map(::frequencyBand))
        // cleanSsid strips the outer quotes and quoted() wraps the text again, escaping the inner
        // quote.
        assertEquals("\"a\\\"b\"", "\"a\"b\"".cleanSsid().quoted())
        val manual = manualWifiAccessPoint(" Lab ", open = false)
        // A manual network that is not open defaults to WPA2.
        assertEquals(WifiSecurity.WPA2, manual.security)
        assertFalse(manual.copy(security = WifiSecurity.WEP).supported) // SDK 35
    }

    @Test
    fun remoteLayout() {
        // Builds learned, enabled IR buttons; only "temp" is marked as an AC button.
        fun b(key: String, ac: Boolean = false) = IrRemoteButton(key, key, "ir", true, "learned", ac)
        val keys = listOf("power", "up", "down", "ok", "enter", "vol_up", "vol_down", "ch_up", "num_1", "0", "key_2", "mute", "temp", "custom")
        val plan = RemoteLayout.classify(keys.map { b(it, it == "temp") })
        // The volume rocker's second key is vol_down. No channel rocker forms because only ch_up
        // exists.
        assertEquals(listOf("power", "vol_down", null), listOf(plan.power?.key, plan.volumeRocker?.second?.key, plan.channelRocker))
        assertEquals(setOf("up", "down", "ok"), plan.dpad.keys)
        // "temp", the AC button, is in none of the groups checked here.
        assertEquals(listOf("num_1", "key_2", "0", "mute"), (plan.digits + plan.commons).map { it.key })
        assertEquals(listOf("enter", "ch_up", "custom"), plan.others.map { it.key })
        val loose = RemoteLayout.classify(listOf(b("up"), b("left")))
        // up and left alone form no D-pad, and both fall to others in their given order.
        assertTrue(loose.dpad.isEmpty()); assertEquals(listOf("up", "left"), loose.others.map { it.key })
    }

    @Test
    fun rfValidation() {
        val ok = RfSignal(433_920_000, 0, 2400, "a1B2")
        // A payload of 255 bytes passes; 256 bytes fail below.
        assertNull(ok.validationError()); assertNull(ok.copy(payloadHex = "ab".repeat(255)).validationError())
        // Only the first four characters of each message are compared. Frequencies of 0 and 2^32,
        // modulation 3 and rate 65536 fail, as do odd-length, oversized and non-hex payloads.
        val errors = listOf(ok.copy(freqHz = 0), ok.copy(freqHz = 1L shl 32), ok.copy(modulation = 3), ok.copy(dataRate = 65536),
            ok.copy(payloadHex = "abc"), ok.copy(payloadHex = "ab".repeat(256)), ok.copy(payloadHex = "zz")).map { it.validationError()?.take(4) }
        assertEquals(listOf("射频频率", "射频频率", "请选择 ", "射频速率", "射频信号", "射频信号", "射频信号"), errors)
    }

    @Test
    fun vehicleExpiry() {
        val visitor = Vehicle("v", "c", "A1", "n", VehicleType.VISITOR, VehicleStatus.ENABLED, "2024-05-01")
        val cases = listOf(visitor to "2024-05-02", visitor to "2024-05-01", visitor.copy(type = VehicleType.RESIDENT) to "2024-05-02",
            visitor.copy(validUntil = " ") to "2024-05-02")
        // Only a visitor whose validUntil is before today is expired. The same day, a resident, or
        // a blank validUntil all count as not expired.
        assertEquals(listOf(true, false, false, false), cases.map { (v, today) -> VehicleRules.isExpired(v, today) })
    }
}
