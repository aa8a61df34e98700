/*
 * Checks VaultBridgeModule's JavaScript-facing methods against private prefs, the in-memory
 * keystore and Robolectric's record of started activities. Sync must AES-GCM encrypt the JSON with
 * the keystore key VaultAutofillKey and store the ciphertext and IV in Base64. Clear must drop
 * both and keep the key. Opening autofill settings must try the service chooser, then general
 * settings, then reject.
 */
package com.obverel.privatevault

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import java.security.KeyStore
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VaultBridgeTest {

    private val json = """[{"serviceName":"Mail","username":"bob","password":"pw"},{"type":"CARD","cardNumber":"4111"}]"""

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    private fun keystore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The Base64 ciphertext and IV as stored; null when absent.
     */
    private fun storedPair() = vaultPrefs().let { it.getString("encrypted_credentials", null) to it.getString("crypto_iv", null) }

    @Test
    fun syncEncryptsTheJsonWithTheKeystoreKeyIntoPrivatePrefs() {
        assertEquals(true, syncVault(json).resolved)
        val (data, iv) = storedPair()
        assertFalse(data!!.contains("bob"))
        val key = keystore().getKey("VaultAutofillKey", null) as SecretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag and the stored IV; the whole decoded ciphertext, tag included, must
        // decrypt to the exact JSON.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)))
        assertEquals(json, String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8))

        assertEquals(true, syncVault("[]").resolved)
        // A second sync changes the stored pair, yet the same key object comes back, so the key is
        // made once and reused.
        assertNotEquals(data to iv, storedPair())
        assertSame(key, keystore().getKey("VaultAutofillKey", null))
    }

    @Test
    fun syncWithoutAKeystoreRejectsAndKeepsTheStoredPair() {
        syncVault(json)
        val before = storedPair()
        // Without the provider the keystore can't be opened; the sync must reject with SYNC_ERROR
        // and leave the old pair in place.
        Security.removeProvider("AndroidKeyStore")

        val promise = syncVault("[]")
        assertEquals("SYNC_ERROR", promise.rejectedCode)
        assertNull(promise.resolved)
        assertEquals(before, storedPair())
    }

    @Test
    fun clearRemovesBothEntriesAndKeepsTheKey() {
        syncVault(json)
        val promise = RecordingPromise()
        vaultBridge().clearCredentials(promise)

        assertEquals(true, promise.resolved)
        assertEquals(null to null, storedPair())
        assertTrue(keystore().containsAlias("VaultAutofillKey"))
    }

    @Test
    fun openAutofillSettingsStartsTheServiceChooserForThisPackage() {
        val promise = RecordingPromise()
        vaultBridge().openAutofillSettings(promise)

        assertEquals(true, promise.resolved)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
        assertEquals(Uri.parse("package:com.obverel.privatevault"), started.data)
        // Exactly FLAG_ACTIVITY_NEW_TASK, which a start from the application context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }

    @Test
    fun openAutofillSettingsFallsBackToTheGeneralSettingsThenRejects() {
        val app = RuntimeEnvironment.getApplication()
        // Makes startActivity throw when nothing resolves the intent, so neither settings screen
        // can open and the promise must reject.
        shadowOf(app).checkActivities(true)
        val nothing = RecordingPromise()
        vaultBridge().openAutofillSettings(nothing)
        assertEquals("OPEN_SETTINGS_ERROR", nothing.rejectedCode)

        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
        val fallback = RecordingPromise()
        vaultBridge().openAutofillSettings(fallback)
        // Once only general settings resolve, the promise resolves false, not the true of a
        // chooser start.
        assertEquals(false, fallback.resolved)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
