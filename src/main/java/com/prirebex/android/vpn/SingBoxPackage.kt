/*
 * Lets React Native create a SingBoxModule for each React context and contributes no views.
 * AppHarness finds it because it is not a lazy BaseReactPackage.
 */
package com.prirebex.android.vpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers SingBoxModule with React Native.
 */
class SingBoxPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SingBoxModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
