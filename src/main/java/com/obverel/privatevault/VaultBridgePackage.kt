package com.obverel.privatevault

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers VaultBridgeModule with React Native, so JavaScript can reach it as "VaultBridge".
 */
class VaultBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(VaultBridgeModule(reactContext))
}
