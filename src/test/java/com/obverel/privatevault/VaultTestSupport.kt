package com.obverel.privatevault

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Launches the activity that the manifest's launcher intent resolves to, as the launcher does. */
fun launchFromLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/** Plays JavaScript: the native module named "VaultBridge" among those MainApplication's host registers. */
fun vaultBridge(): VaultBridgeModule {
    val app = RuntimeEnvironment.getApplication()
    return (app as ReactApplication).reactNativeHost.packages
        .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
        .single { it.name == "VaultBridge" } as VaultBridgeModule
}

/** Records how a native method answered JavaScript. */
class RecordingPromise : Promise {
    var resolved: Any? = null
    var rejectedCode: String? = null

    override fun resolve(value: Any?) {
        resolved = value
    }

    override fun reject(code: String, throwable: Throwable?) {
        rejectedCode = code
    }
}

fun syncVault(json: String): RecordingPromise = RecordingPromise().also { vaultBridge().syncCredentials(json, it) }

fun vaultPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("VaultAutofillPrefs", Context.MODE_PRIVATE)
