package com.obverel.privatevault

import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command runs it to open the app in its host here, Robolectric,
 * and print what loaded. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchFromLauncher() as ReactActivity
        val app = activity.application as ReactApplication
        val modules = app.reactNativeHost.packages.flatMap { it.createNativeModules(ReactApplicationContext(activity)) }
        println("Started ${activity.javaClass.name} in ${app.javaClass.name}")
        println("Component loaded: ${activity.reactActivityDelegate.mainComponentName}")
        println("Native modules registered: ${modules.joinToString { it.name }}")
    }
}
