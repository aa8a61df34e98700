/*
 * Shows a full-screen list of stored credentials so the user can pick one to fill a form through
 * the autofill framework. onCreate reads the target autofill IDs and field flags from the
 * launching intent and builds the views. It then decrypts the entries written by VaultBridgeModule
 * with the same keystore key and parses them into string maps. The search box rebuilds
 * filteredCredentials from allCredentials, and both the adapter and the click handler index into
 * filteredCredentials, so a tapped row always matches the one shown. Picking a row returns a
 * FillResponse with one Dataset, and cancelling returns RESULT_CANCELED.
 */
package com.obverel.privatevault

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray

/**
 * 一個輕量的彈出視窗，
 * 讓使用者點選保險庫內的帳號來自動填入表單。
 */
class VaultPickerActivity : AppCompatActivity() {

    /**
     * These names must equal the bridge module's. Otherwise loadCredentials finds no data, or has
     * no key to decrypt with.
     */
    companion object {
        private const val TAG = "VaultPickerActivity"
        private const val PREFS_NAME = "VaultAutofillPrefs"
        private const val KEY_NAME = "VaultAutofillKey"
        private const val DATA_KEY = "encrypted_credentials"
        private const val IV_KEY = "crypto_iv"
    }

    /**
     * allCredentials holds the full decrypted list. filteredCredentials is reassigned on every
     * search and never edited in place.
     */
    private var allCredentials: List<Map<String, String>> = emptyList()
    private var filteredCredentials: MutableList<Map<String, String>> = mutableListOf()
    /**
     * Index 0 receives the username, or the password when it is the only field. Index 1 receives
     * the password.
     */
    private var autofillIds: List<AutofillId> = emptyList()
    private var isUsernamePresent = true
    private var isPasswordPresent = true

    /**
     * Assigned in setupContentView, which must run before loadCredentials calls
     * notifyDataSetChanged on it.
     */
    private lateinit var adapter: CredentialAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 接收啟動本 Activity 時帶來的表單所有代號
        autofillIds = intent.getParcelableArrayListExtra<AutofillId>("autofill_ids") ?: emptyList()
        isUsernamePresent = intent.getBooleanExtra("is_username_present", true)
        isPasswordPresent = intent.getBooleanExtra("is_password_present", true)

        setupContentView()
        loadCredentials()
    }

    private fun setupContentView() {
        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1A1A1A"))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Header Title
        val titleView = TextView(this).apply {
            text = "Cloud Password"
            textSize = 20f
            setTextColor(Color.parseColor("#FFC107"))
            typeface = Typeface.DEFAULT_BOLD
            setPadding(48, 48, 48, 16)
        }
        rootLayout.addView(titleView)

        // Search Bar
        val searchInput = EditText(this).apply {
            hint = "搜尋服務名稱、帳號..."
            setHintTextColor(Color.parseColor("#888888"))
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#2D2D2D"))
            setPadding(32, 24, 32, 24)
            textSize = 16f

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    filterCredentials(s?.toString() ?: "")
                }
            })
        }
        val searchParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(32, 8, 32, 8)
        }
        rootLayout.addView(searchInput, searchParams)

        // List
        adapter = CredentialAdapter()
        val listView = ListView(this).apply {
            this.adapter = this@VaultPickerActivity.adapter
            setDivider(ColorDrawable(Color.parseColor("#444444")))
            dividerHeight = 1
            // position counts rows in filteredCredentials, the same list getView reads, so the
            // click returns the row the user saw.
            setOnItemClickListener { _, _, position, _ ->
                onCredentialSelected(filteredCredentials[position])
            }
        }
        // A height of 0 with weight 1 lets the list fill the space left between the search bar and
        // the cancel button.
        rootLayout.addView(
            listView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )
        )

        // Cancel Button
        val cancelButton = Button(this).apply {
            text = "取消"
            setTextColor(Color.parseColor("#888888"))
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { cancelAutofill() }
        }
        rootLayout.addView(cancelButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(rootLayout)
    }

    /**
     * If either stored entry is missing, the activity finishes without setting a result, so the
     * caller gets the default RESULT_CANCELED.
     */
    private fun loadCredentials() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val encryptedBase64 = prefs.getString(DATA_KEY, null)
        val ivBase64 = prefs.getString(IV_KEY, null)

        if (encryptedBase64 == null || ivBase64 == null) {
            Toast.makeText(this, "保險庫未同步，請先開啟主程式。", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        try {
            // If decryption succeeds but the JSON is malformed, parseJson returns whatever it
            // collected. That can give an empty list instead of closing the activity.
            val decryptedJson = decryptData(encryptedBase64, ivBase64)
            allCredentials = parseJson(decryptedJson)
            filteredCredentials = allCredentials.toMutableList()
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e(TAG, "Load credentials failed", e)
            Toast.makeText(this, "解密失敗，請重新開啟主程式。", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * The query is trimmed and lowercased before matching. For example, "  Mail " becomes "mail"
     * and matches a serviceName of "Gmail". A blank query restores the full list.
     */
    private fun filterCredentials(query: String) {
        val lowercaseQuery = query.trim().lowercase()
        if (lowercaseQuery.isEmpty()) {
            filteredCredentials = allCredentials.toMutableList()
        } else {
            filteredCredentials = allCredentials.filter { item ->
                val name = item["serviceName"]?.lowercase() ?: ""
                val user = item["username"]?.lowercase() ?: ""
                val url = item["url"]?.lowercase() ?: ""
                name.contains(lowercaseQuery) || user.contains(lowercaseQuery) || url.contains(lowercaseQuery)
            }.toMutableList()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * CARD entries reuse the two fill slots: cardholderName goes into the username slot and
     * cardNumber into the password slot. An entry with no type is treated as PASSWORD.
     */
    private fun onCredentialSelected(cred: Map<String, String>) {
        val type = cred["type"] ?: "PASSWORD"
        val username = if (type == "CARD") cred["cardholderName"] ?: "" else cred["username"] ?: ""
        val password = if (type == "CARD") cred["cardNumber"] ?: "" else cred["password"] ?: ""

        // With no target IDs there is nothing to fill, so the activity closes without a result.
        if (autofillIds.isEmpty()) {
            Log.w(TAG, "No autofill IDs received")
            finish()
            return
        }

        val replyIntent = Intent()

        // 建立自動填入回應
        val responseBuilder = FillResponse.Builder()
        // setValue needs a presentation view. Its label reads, for example, "Mail (user1)".
        val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, "${cred["serviceName"]} ($username)")
        }

        val datasetBuilder = Dataset.Builder()
        // 根據表單結構動態注入 (這裡主要是填入用戶名與密碼)
        if (isUsernamePresent && autofillIds.isNotEmpty()) {
            datasetBuilder.setValue(autofillIds[0], AutofillValue.forText(username), presentation)
        }
        if (isPasswordPresent && autofillIds.size > 1) {
            datasetBuilder.setValue(autofillIds[1], AutofillValue.forText(password), presentation)
        } else if (isPasswordPresent && autofillIds.size == 1 && !isUsernamePresent) {
            // 如果表單只有密碼欄位
            datasetBuilder.setValue(autofillIds[0], AutofillValue.forText(password), presentation)
        }

        responseBuilder.addDataset(datasetBuilder.build())

        // 將結果封裝回給 Android AutofillFramework
        replyIntent.putExtra(
            android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,
            responseBuilder.build()
        )

        setResult(RESULT_OK, replyIntent)
        finish()
    }

    /**
     * An explicit RESULT_CANCELED tells the framework nothing was chosen.
     */
    private fun cancelAutofill() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Every method reads the filteredCredentials field when it is called. After the field is
     * reassigned, notifyDataSetChanged is enough to refresh the list.
     */
    private inner class CredentialAdapter : BaseAdapter() {
        override fun getCount(): Int = filteredCredentials.size
        override fun getItem(position: Int): Map<String, String> = filteredCredentials[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Each call builds a two-line row: a title with an icon, then the account line below it.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = filteredCredentials[position]
            val type = item["type"] ?: "PASSWORD"
            val container = LinearLayout(this@VaultPickerActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 28, 48, 28)
                setBackgroundColor(Color.parseColor("#2D2D2D"))
            }

            val nameView = TextView(this@VaultPickerActivity).apply {
                text = if (type == "CARD") {
                    val cardBrand = item["brand"] ?: "Card"
                    val cardNum = item["cardNumber"] ?: ""
                    // Example: a cardNumber of "1234567812345678" gives "****5678". A number
                    // shorter than four characters is shown whole.
                    val lastFour = if (cardNum.length >= 4) cardNum.takeLast(4) else cardNum
                    "💳 $cardBrand (****$lastFour)"
                } else {
                    "🔑 ${item["serviceName"] ?: "Unknown"}"
                }
                textSize = 15f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
            }

            val accountView = TextView(this@VaultPickerActivity).apply {
                text = if (type == "CARD") {
                    item["cardholderName"] ?: ""
                } else {
                    item["username"] ?: ""
                }
                textSize = 13f
                setTextColor(Color.parseColor("#888888"))
            }

            container.addView(nameView)
            container.addView(accountView)
            return container
        }
    }

    /**
     * Fetches the existing key without creating one, so a missing alias makes the cast fail.
     * loadCredentials catches that failure.
     */
    private fun decryptData(encryptedBase64: String, ivBase64: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val secretKey = keyStore.getKey(KEY_NAME, null) as SecretKey

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, Base64.decode(ivBase64, Base64.DEFAULT))
        // The 128-bit tag length and the IV must match the values used at encryption. doFinal then
        // verifies the tag and throws if the data or the IV was altered.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

        val decryptedBytes = cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT))
        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * Expects a top-level array of objects, and each value is read back as a string through
     * optString. Any exception stops parsing and returns the objects collected so far, which may
     * be none.
     */
    private fun parseJson(json: String): List<Map<String, String>> {
        val list = mutableListOf<Map<String, String>>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val map = mutableMapOf<String, String>()
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    map[key] = obj.optString(key)
                }
                list.add(map)
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse error", e)
        }
        return list
    }
}
