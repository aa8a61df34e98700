/*
 * Holds one React Native host, created with this application, whose only package is
 * VaultBridgePackage, so the host's module list yields just the vault bridge module.
 */
package com.obverel.privatevault

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {

    private val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(VaultBridgePackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
