package com.prirebex.android

import com.facebook.react.ReactActivity

/**
 * The app's React Native activity; React Native hands its activity results on to the native
 * modules (the VPN permission answer reaches SingBoxModule).
 */
class MainActivity : ReactActivity() {
    /**
     * Must match the name the JavaScript bundle registers its root component under.
     */
    override fun getMainComponentName(): String = "PrireBex"
}
