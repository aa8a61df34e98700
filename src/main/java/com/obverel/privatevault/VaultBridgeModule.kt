/*
 * Takes a JSON string from React Native, encrypts it with an AES-GCM key kept in the Android
 * Keystore, and stores the Base64 ciphertext and its IV in a private SharedPreferences file. It
 * can also erase those two entries and send the user to the system autofill settings. The file
 * name, key alias and entry names must match the ones VaultPickerActivity reads, so both sides
 * must change together. Each sync replaces the previous ciphertext and IV as one pair.
 */
package com.obverel.privatevault

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * 橋接模組：從 React Native 把 JSON 字串傳給原生
 * 並且將其加密寫入原生偏好設定檔 (SharedPreferences)。
 */
class VaultBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "VaultBridge"
    }

    private val PREFS_NAME = "VaultAutofillPrefs"
    private val KEY_NAME = "VaultAutofillKey"
    private val DATA_KEY = "encrypted_credentials"
    private val IV_KEY = "crypto_iv"

    /**
     * Returns the keystore key stored under KEY_NAME. The first call creates a 256-bit AES key
     * limited to GCM with no padding, and later calls reuse it, so data written earlier can still
     * be decrypted. load(null) must run before the keystore can be queried.
     */
    private fun getSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        if (!keyStore.containsAlias(KEY_NAME)) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val parameterSpec = KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGenerator.init(parameterSpec)
            return keyGenerator.generateKey()
        }
        return keyStore.getKey(KEY_NAME, null) as SecretKey
    }

    @ReactMethod
    fun syncCredentials(jsonString: String, promise: Promise) {
        try {
            // Initialising without an IV makes the cipher supply a new IV on every call, which is
            // why the IV is read back and stored next to the ciphertext.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
            val iv = cipher.iv
            // The output bytes carry the GCM authentication tag along with the ciphertext, and
            // decryption checks that tag.
            val encryptedBytes = cipher.doFinal(jsonString.toByteArray(Charsets.UTF_8))

            val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Both entries go through one editor, so they are committed together. apply() writes
            // in the background, so the promise can resolve before the write reaches disk.
            prefs.edit()
                .putString(DATA_KEY, Base64.encodeToString(encryptedBytes, Base64.DEFAULT))
                .putString(IV_KEY, Base64.encodeToString(iv, Base64.DEFAULT))
                .apply()

            promise.resolve(true)
        } catch (e: Exception) {
            // Encryption runs before the editor is opened, so a keystore or cipher failure leaves
            // the stored pair unchanged.
            promise.reject("SYNC_ERROR", e)
        }
    }

    @ReactMethod
    fun clearCredentials(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Only the data and IV are removed. The keystore key stays, so a later sync reuses it.
            prefs.edit()
                .remove(DATA_KEY)
                .remove(IV_KEY)
                .apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("CLEAR_ERROR", e)
        }
    }

    /**
     * 引導使用者前往系統自動填入設定的 Intent
     */
    @ReactMethod
    fun openAutofillSettings(promise: Promise) {
        try {
            // 專門請求設定 Autofill Service 的 Settings Action
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
            // The package URI tells the settings screen which autofill service to offer.
            intent.data = Uri.parse("package:${reactApplicationContext.packageName}")
            // The activity is started from an application context rather than an Activity, so
            // NEW_TASK is required.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            // 失敗時退回去開啟一般設定頁面
            try {
                // If the autofill screen cannot be opened, the general settings screen is tried
                // instead, and the promise resolves false so JavaScript can tell the two outcomes
                // apart.
                val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                reactApplicationContext.startActivity(intent)
                promise.resolve(false)
            } catch (ex: Exception) {
                // The promise rejects only when both screens fail to open.
                promise.reject("OPEN_SETTINGS_ERROR", ex)
            }
        }
    }
}
