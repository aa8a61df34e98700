/*
 * Answers Android autofill requests by decrypting a stored credential list, finding login fields
 * on the requesting screen and offering matching entries as datasets. onFillRequest drives every
 * step in order: it reads the Base64 ciphertext and IV from SharedPreferences, decrypts them with
 * an AndroidKeyStore key, parses the JSON into string maps, and walks the view tree for username
 * and password fields. It then matches entries by web domain (trusted only when the requester is a
 * browser) or by package name. It offers up to five matches plus a search dataset that opens
 * VaultPickerActivity. Missing data, failed decryption, no entries or no fields all end in
 * callback.onSuccess(null), meaning no suggestions.
 */
package com.obverel.privatevault

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.view.inputmethod.EditorInfo
import android.widget.RemoteViews
import java.net.URI
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray

class VaultAutofillService : AutofillService() {

    /**
     * The prefs file name and its two keys must match wherever the encrypted list and its IV are
     * written, and KEY_NAME is the AndroidKeyStore alias that decryptData loads.
     */
    companion object {
        private const val TAG = "CloudPasswordAutofill"
        private const val KEY_NAME = "VaultAutofillKey"
        private const val PREFS_NAME = "VaultAutofillPrefs"
        private const val DATA_KEY = "encrypted_credentials"
        private const val IV_KEY = "crypto_iv"
        const val EXTRA_AUTOFILL_IDS = "autofill_ids_json"
    }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback
    ) {
        // The last fill context describes the screen that is asking now; earlier ones belong to
        // previous screens of the same session.
        val fillContext = request.fillContexts.last()
        val structure = fillContext.structure

        val responseBuilder = FillResponse.Builder()

        // 1. Read and decrypt data from SharedPreferences
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encryptedB64 = prefs.getString(DATA_KEY, null)
        val ivB64 = prefs.getString(IV_KEY, null)

        // Both strings are needed together: the IV is required to decrypt the ciphertext, so if
        // either is missing there is nothing to offer.
        if (encryptedB64 == null || ivB64 == null) {
            callback.onSuccess(null)
            return
        }

        val jsonStr: String
        try {
            // A missing key alias, malformed Base64 or a failed GCM tag check all throw here, and
            // each case is handled the same way.
            jsonStr = decryptData(encryptedB64, ivB64)
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed", e)
            callback.onSuccess(null)
            return
        }

        // 2. Parse credentials
        val credentials = parseJson(jsonStr)
        // parseJson yields an empty list both for an empty array and for JSON that fails before
        // the first entry.
        if (credentials.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        // 3. Find input fields
        val fields = findAutofillFields(structure)
        // One field is enough to offer datasets; the other id stays null and is simply not filled.
        if (fields.usernameId == null && fields.passwordId == null) {
            callback.onSuccess(null)
            return
        }

        // 4. Identify context (Package or Web Domain)
        val packageName = structure.activityComponent.packageName ?: ""
        // Any app can set a web domain in its structure, so one is only trusted from a browser.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_ALL lists every installed activity that can open a browsable https link, and the
        // requester counts as a browser only if its package is among them.
        val isBrowser = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)
            .any { it.activityInfo.packageName == packageName }
        val rawWebDomain = if (isBrowser) findWebDomain(structure) else null
        val webDomain = rawWebDomain?.let { normalizeDomain(it) }
        Log.d(TAG, "Context — Package: $packageName, Domain: $webDomain")

        // 5. Filter and Sort credentials
        val matched = mutableListOf<Map<String, String>>()
        val nonMatched = mutableListOf<Map<String, String>>()

        for (entry in credentials) {
            val url = entry["url"] ?: ""
            val serviceName = entry["serviceName"] ?: ""

            val entryDomain = if (url.isNotBlank()) normalizeDomain(url) else null
            
            // Domain match first; otherwise fall back to matching by package name
            val isMatch = (webDomain != null && entryDomain != null &&
                (entryDomain == webDomain || 
                entryDomain.endsWith(".$webDomain") || 
                webDomain.endsWith(".$entryDomain"))) ||
                (packageName.isNotBlank() &&
                (url.contains(packageName, ignoreCase = true) || 
                serviceName.contains(packageName.substringAfterLast("."), ignoreCase = true)))

            // Domains match when equal or when one is a subdomain of the other, so a page on
            // "login.example.com" matches an entry for "example.com". Otherwise the package name
            // must appear in the URL, or its last segment must appear in the service name; for
            // "com.example.app" that segment is "app".
            if (isMatch) {
                matched.add(entry)
            } else {
                nonMatched.add(entry)
            }
        }

        // 6. Build Datasets
        // Only matched entries, up to limit of 5; the others stay behind the search entry
        val finalList = matched.take(5)

        for (entry in finalList) {
            val type = entry["type"] ?: "PASSWORD"
            val username = entry["username"] ?: ""
            val password = entry["password"] ?: ""
            val serviceName = entry["serviceName"] ?: "Cloud Password"

            // Card entries reuse the two detected fields: the cardholder name goes into the
            // username slot and the full number into the password slot. The label shows the last
            // four digits, so "4111111111111111" shows "1111", and a number shorter than four
            // digits is shown whole.
            if (type == "CARD") {
                val cardNumber = entry["cardNumber"] ?: ""
                val cardholderName = entry["cardholderName"] ?: ""
                val last4 = if (cardNumber.length >= 4) cardNumber.takeLast(4) else cardNumber
                val brand = entry["brand"] ?: "Card"
                val presentation = buildPresentation("💳 $brand (****$last4)")
                
                val dataset = Dataset.Builder()
                fields.usernameId?.let { dataset.setValue(it, AutofillValue.forText(cardholderName), presentation) }
                fields.passwordId?.let { dataset.setValue(it, AutofillValue.forText(cardNumber), presentation) }
                responseBuilder.addDataset(dataset.build())
            } else {
                val isMatched = matched.contains(entry)
                val presentation = buildPresentation(if (isMatched) "🔑 $serviceName ($username)" else "$serviceName ($username)")
                
                val dataset = Dataset.Builder()
                fields.usernameId?.let { dataset.setValue(it, AutofillValue.forText(username), presentation) }
                fields.passwordId?.let { dataset.setValue(it, AutofillValue.forText(password), presentation) }
                responseBuilder.addDataset(dataset.build())
            }
        }

        // 7. Add 'Search' entry to open the Vault Picker Activity
        val searchPresentation = buildPresentation("🔍 搜尋 Cloud Password...")
        // The picker is launched as an authentication intent, so it receives the field ids below
        // to build its own fill result.
        val intent = Intent(this, VaultPickerActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // The ids are added username first, then password; the two booleans tell the picker which
        // of them are present, because the list alone cannot show which role a single id has.
        val ids = ArrayList<AutofillId>()
        fields.usernameId?.let { ids.add(it) }
        fields.passwordId?.let { ids.add(it) }
        
        intent.putParcelableArrayListExtra("autofill_ids", ids)
        intent.putExtra("is_username_present", fields.usernameId != null)
        intent.putExtra("is_password_present", fields.passwordId != null)

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 100, so the
        // extras always describe this request. FLAG_MUTABLE lets the framework add its autofill
        // extras when it launches the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            100, 
            intent, 
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val searchDataset = Dataset.Builder()
        // A null value shows the label without filling anything; because of setAuthentication,
        // picking this row launches the picker instead of filling.
        fields.usernameId?.let { searchDataset.setValue(it, null, searchPresentation) }
        fields.passwordId?.let { searchDataset.setValue(it, null, searchPresentation) }
        searchDataset.setAuthentication(pendingIntent.intentSender)
        responseBuilder.addDataset(searchDataset.build())

        callback.onSuccess(responseBuilder.build())
    }

    /**
     * The RemoteViews are drawn by the system, which is why they are built from the service's
     * package and a platform layout holding one text row.
     */
    private fun buildPresentation(text: String): RemoteViews {
        return RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, text)
        }
    }

    /**
     * Searches every window breadth-first, using the list as a queue, and returns the first
     * non-blank web domain found, or null if no node has one.
     */
    private fun findWebDomain(structure: AssistStructure): String? {
        val nodes = mutableListOf<AssistStructure.ViewNode>()
        for (i in 0 until structure.windowNodeCount) {
            nodes.add(structure.getWindowNodeAt(i).rootViewNode)
        }

        while (nodes.isNotEmpty()) {
            val node = nodes.removeAt(0)
            val webDomain = node.webDomain
            if (!webDomain.isNullOrBlank()) return webDomain

            for (i in 0 until node.childCount) {
                nodes.add(node.getChildAt(i))
            }
        }
        return null
    }

    private fun normalizeDomain(raw: String): String {
        return try {
            var clean = raw.trim().lowercase()
            if (!clean.contains("://")) {
                clean = "https://$clean"
            }
            val uri = URI(clean)
            val host = uri.host ?: clean
            if (host.startsWith("www.")) {
                host.removePrefix("www.")
            } else {
                host
            }
        } catch (e: Exception) {
            raw.lowercase().removePrefix("www.").substringBefore("/")
        }
    }

    /**
     * Uses AES-GCM with a 128-bit tag and the stored IV. doFinal checks the tag, so tampered data
     * or a different key throws instead of returning text. A missing key alias also throws,
     * because of the cast.
     */
    private fun decryptData(encryptedBase64: String, ivBase64: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val secretKey = keyStore.getKey(KEY_NAME, null) as SecretKey

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, Base64.decode(ivBase64, Base64.DEFAULT))
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

        val decryptedBytes = cipher.doFinal(Base64.decode(encryptedBase64, Base64.DEFAULT))
        return String(decryptedBytes, Charsets.UTF_8)
    }

    /**
     * Each id holds the first field found for that role; null means no such field was seen.
     */
    private data class AutofillFields(
        var usernameId: AutofillId? = null,
        var passwordId: AutofillId? = null
    )

    /**
     * Every value is read with optString, so nested objects or numbers become their JSON text. An
     * element that is not an object throws and ends parsing, but the entries already added are
     * kept.
     */
    private fun parseJson(json: String): List<Map<String, String>> {
        val list = mutableListOf<Map<String, String>>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val map = mutableMapOf<String, String>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = obj.optString(key)
                }
                list.add(map)
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse error", e)
        }
        return list
    }

    /**
     * Windows and then children are visited breadth-first, and each role keeps its first hit, so
     * shallower and earlier fields win. When a node's hints include both a username-type hint and
     * a password hint, the username check runs first.
     */
    private fun findAutofillFields(structure: AssistStructure): AutofillFields {
        val fields = AutofillFields()

        // BFS queue for traversing the view tree
        val queue = mutableListOf<AssistStructure.ViewNode>()
        for (i in 0 until structure.windowNodeCount) {
            queue.add(structure.getWindowNodeAt(i).rootViewNode)
        }

        while (queue.isNotEmpty()) {
            val node = queue.removeAt(0)

            // Android 14 and up add "passwordAuto" to every password field's hints, so it is left
            // out here: a field with no hints of its own still reaches the fallback below.
            val hints = node.autofillHints?.filter { it != View.AUTOFILL_HINT_PASSWORD_AUTO }
            if (hints != null && hints.isNotEmpty()) {
                if (hints.contains(View.AUTOFILL_HINT_USERNAME) || 
                    hints.contains(View.AUTOFILL_HINT_EMAIL_ADDRESS) ||
                    hints.contains(View.AUTOFILL_HINT_PHONE)) {
                    if (fields.usernameId == null) fields.usernameId = node.autofillId
                } else if (hints.contains(View.AUTOFILL_HINT_PASSWORD)) {
                    if (fields.passwordId == null) fields.passwordId = node.autofillId
                }
            } else {
                // Heuristic fallback for views without autofill hints
                val className = node.className ?: ""
                if (className.contains("EditText") && node.autofillId != null) {
                    val idLower = (node.idEntry ?: "").lowercase()
                    
                    // The mask keeps only the variation bits: an inputType of 0x81 (text class
                    // plus password variation) masks to 0x80, which is
                    // TYPE_TEXT_VARIATION_PASSWORD.
                    val maskedInputType = node.inputType and EditorInfo.TYPE_MASK_VARIATION
                    val isPassword = (maskedInputType == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                            maskedInputType == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    
                    // A password input type takes priority over id names. An id is then tested for
                    // username words before "pass", so "user_pass" is treated as a username field.
                    if (isPassword && fields.passwordId == null) {
                        fields.passwordId = node.autofillId
                    } else if ((idLower.contains("user") || idLower.contains("email") || idLower.contains("login") || idLower.contains("account")) && fields.usernameId == null) {
                        fields.usernameId = node.autofillId
                    } else if (idLower.contains("pass") && fields.passwordId == null) {
                        fields.passwordId = node.autofillId
                    }
                }
            }

            for (i in 0 until node.childCount) {
                queue.add(node.getChildAt(i))
            }
        }

        return fields
    }

    /**
     * The request is acknowledged without being read, so nothing from it is stored.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onSuccess()
    }
}
