/*
 * Gives React Native its host with MainReactPackage and SingBoxPackage, so SingBoxModule is
 * registered with the bridge; developer support is off.
 */
package com.prirebex.android

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.prirebex.android.vpn.SingBoxPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), SingBoxPackage())
    }
}
