/*
 * Runs VaultAutofillService and VaultPickerActivity under Robolectric as Android would. Each test
 * stores a vault through the bridge, shows fields in a throwaway activity, snapshots its view tree
 * and passes it to onFillRequest. The answer is read back as labels and field values, and the
 * search dataset's authentication intent starts the picker, whose list, search box and result are
 * checked. fieldIds always holds the most recent form's ids.
 */
package com.obverel.privatevault

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AutofillTest {

    /**
     * The picker's list positions follow this stored order. Only Example and the card match the
     * web field's domain; the card's example.com is expected to cover login.example.com.
     */
    private val vault = """[
        {"serviceName":"Mail","username":"bob","password":"pw2","url":"https://post.test"},
        {"type":"PASSWORD","serviceName":"Example","username":"ann","password":"pw1","url":"https://login.example.com"},
        {"type":"CARD","brand":"Visa","cardNumber":"4111111111111234","cardholderName":"Ann Lee","url":"example.com"}
    ]"""

    /** A field of another app's web form on login.example.com. */
    private class WebField(context: Context) : EditText(context) {
        override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
            super.onProvideAutofillStructure(structure, flags)
            structure.setWebDomain("login.example.com")
        }
    }

    private fun usernameField(context: Context) = WebField(context).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME) }

    private fun passwordField(context: Context) =
        EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }

    private lateinit var fieldIds: List<AutofillId>

    /** Shows the fields in another app's activity, a browser's if asked, and sends its structure to the service as Android does. */
    private fun fill(vararg fields: (Context) -> View, browser: Boolean = false): FillResponse? {
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A VIEW, BROWSABLE, https intent filter on the form's own activity makes its app look
        // like a browser to the package manager.
        if (browser) shadowOf(form.packageManager).apply {
            addActivityIfNotPresent(form.componentName)
            val filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") }
            addIntentFilterForActivity(form.componentName, filter)
        }
        val views = fields.map { it(form) }
        form.setContentView(LinearLayout(form).apply { views.forEach { addView(it) } })
        // Runs pending main-thread work so the new content is attached before ids are read.
        shadowOf(Looper.getMainLooper()).idle()
        fieldIds = views.map { it.autofillId }
        // Hidden platform constructor that snapshots the activity's view tree; the component name
        // ties it to the form's app.
        val structure = AssistStructure(form, true, 0).apply { setActivityComponent(form.componentName) }
        // One fill context, focused on the first field, under request id 1.
        val request = FillRequest(1, arrayListOf(FillContext(1, structure, fieldIds[0])), emptyList(), null, 0, null, null)
        var response: FillResponse? = null
        // Only onSuccess is recorded. A failure and a null answer both give null, as would an
        // answer sent after onFillRequest returns.
        val callback = FillCallback(object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(fillResponse: FillResponse?) { response = fillResponse }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
            override fun asBinder(): IBinder? = null
        }, 1)
        Robolectric.setupService(VaultAutofillService::class.java).onFillRequest(request, CancellationSignal(), callback)
        return response
    }

    private fun label(dataset: Dataset): String {
        val app = RuntimeEnvironment.getApplication()
        // The label must sit in android.R.id.text1 of the first field's presentation.
        val row = dataset.getFieldPresentation(0)!!.apply(app, FrameLayout(app))
        return row.findViewById<TextView>(android.R.id.text1)!!.text.toString()
    }

    /**
     * A value that isn't text becomes null.
     */
    private fun values(dataset: Dataset) = dataset.fieldIds!!.zip(dataset.fieldValues!!.map { it?.textValue?.toString() })

    /** The picker as the search entry's authentication starts it. */
    private fun openPicker(response: FillResponse): VaultPickerActivity {
        // Relies on the search entry being the last dataset; RoboIntentSender exposes the intent
        // the picker is started with.
        val sender = response.datasets!!.last().authentication as RoboIntentSender
        val intent = shadowOf(sender.pendingIntent).savedIntent
        return Robolectric.buildActivity(VaultPickerActivity::class.java, intent).setup().get()
    }

    /**
     * The picker's root layout; the tests use child 1 as the search box, 2 as the list and 3 as
     * the cancel button.
     */
    private fun pickerViews(picker: Activity) = picker.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun pickedValues(picker: Activity): List<Pair<AutofillId, String?>> {
        val result = shadowOf(picker).resultIntent.getParcelableExtra<FillResponse>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        // single() fails unless exactly one dataset was returned.
        return values(result.datasets!!.single())
    }

    /**
     * A new empty keystore for each test, so no key carries over.
     */
    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    @Test
    fun fillOffersOnlyTheEntriesMatchingABrowsersDomainAndASearchEntry() {
        syncVault(vault)
        val datasets = fill(::usernameField, ::passwordField, browser = true)!!.datasets!!
        val (user, password) = fieldIds

        // Example, the card and the search entry; Mail's post.test is left out.
        assertEquals(3, datasets.size)
        assertEquals("🔑 Example (ann)", label(datasets[0]))
        assertEquals(listOf(user to "ann", password to "pw1"), values(datasets[0]))
        // A card fills the username field with the holder's name and the password field with the
        // number.
        assertEquals(listOf(user to "Ann Lee", password to "4111111111111234"), values(datasets[1]))
        val search = shadowOf((datasets[2].authentication as RoboIntentSender).pendingIntent).savedIntent
        assertEquals(VaultPickerActivity::class.java.name, search.component!!.className)
        // The picker is told every field id and which roles the form has.
        assertEquals(fieldIds, search.getParcelableArrayListExtra<AutofillId>("autofill_ids"))
        assertTrue(search.getBooleanExtra("is_username_present", false))
        assertTrue(search.getBooleanExtra("is_password_present", false))
    }

    @Test
    fun fillAnswersNothingWithoutDataOrFieldsAndOffersAtMostFiveEntries() {
        assertNull(fill(::usernameField, ::passwordField))

        syncVault(vault)
        assertNull(fill({ EditText(it) }))
        // Outside a browser the form's web domain is not trusted: only the search entry is offered.
        assertEquals(1, fill(::usernameField, ::passwordField)!!.datasets!!.size)
        // A stored ciphertext that doesn't decrypt makes fill answer null, without even the search
        // entry.
        vaultPrefs().edit().putString("encrypted_credentials", "bm30BZBvggH9cUD=").commit()
        assertNull(fill(::usernameField, ::passwordField))

        // All seven entries match, because their url is the form app's package name; 6 datasets
        // means five entries plus the search entry.
        syncVault((1..7).joinToString(",", "[", "]") { """{"serviceName":"S$it","username":"u$it","password":"p$it","url":"com.obverel.privatevault"}""" })
        assertEquals(6, fill(::usernameField, ::passwordField)!!.datasets!!.size)

        // No hints: the password is found by its input type, the user name by its view id.
        val account = { context: Context ->
            EditText(context).apply { id = context.resources.getIdentifier("account_name", "id", "android") }
        }
        val datasets = fill(account, ::passwordField)!!.datasets!!
        // S1 comes first in vault order, so its u1 and p1 fill the first dataset.
        assertEquals(listOf(fieldIds[0] to "u1", fieldIds[1] to "p1"), values(datasets[0]))
    }

    @Test
    fun saveRequestSucceeds() {
        var succeeded = false
        val recorder = object : ISaveCallback {
            override fun onSuccess(intentSender: IntentSender?) { succeeded = true }
            override fun onFailure(message: CharSequence?) {}
            override fun asBinder(): IBinder? = null
        }
        // SaveCallback's constructor is hidden, so it is built by reflection around a recorder;
        // only success is checked, for an empty request.
        val callback = ReflectionHelpers.callConstructor(SaveCallback::class.java, ClassParameter.from(ISaveCallback::class.java, recorder))
        Robolectric.setupService(VaultAutofillService::class.java).onSaveRequest(SaveRequest(arrayListOf(), null, null), callback)
        assertTrue(succeeded)
    }

    @Test
    fun pickerListsSearchesAndFillsThePickedEntry() {
        syncVault(vault)
        val picker = openPicker(fill(::usernameField, ::passwordField)!!)
        val views = pickerViews(picker)
        val search = views.getChildAt(1) as EditText
        val list = views.getChildAt(2) as ListView

        // All three entries are listed, though this fill came from outside a browser.
        assertEquals(3, list.adapter.count)
        val card = list.adapter.getView(2, null, list) as ViewGroup
        // Brand and the last four digits of 4111111111111234.
        assertEquals("💳 Visa (****1234)", (card.getChildAt(0) as TextView).text.toString())
        // Search is expected to ignore case and surrounding spaces, so '  MAIL ' keeps only Mail.
        search.setText("  MAIL ")
        assertEquals(1, list.adapter.count)
        search.setText("ann")
        assertEquals(1, list.adapter.count)
        search.setText("post.test")
        assertEquals(1, list.adapter.count)

        // Position 0 of the list filtered by post.test is Mail, whose bob and pw2 must be
        // returned.
        list.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(listOf(fieldIds[0] to "bob", fieldIds[1] to "pw2"), pickedValues(picker))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun pickerCancelsClosesWithoutDataAndFillsALonePasswordField() {
        syncVault(vault)
        val passwordOnly = openPicker(fill(::passwordField)!!)
        (pickerViews(passwordOnly).getChildAt(2) as ListView).performItemClick(null, 1, 1)
        // Position 1 of the full list is Example; its pw1 goes into the lone password field.
        assertEquals(listOf(fieldIds[0] to "pw1"), pickedValues(passwordOnly))

        val cancelled = openPicker(fill(::usernameField, ::passwordField)!!)
        (pickerViews(cancelled).getChildAt(3) as Button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)

        // The response is made before the vault is cleared, so the picker opens on an empty vault
        // and must close at once with a toast.
        val response = fill(::usernameField, ::passwordField)!!
        vaultBridge().clearCredentials(RecordingPromise())
        val empty = openPicker(response)
        assertTrue(empty.isFinishing)
        assertFalse(ShadowToast.getTextOfLatestToast().isNullOrEmpty())
    }
}
