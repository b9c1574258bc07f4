/*
 * Checks SingBoxModule on its own, called as JavaScript calls it through AppHarness. It covers
 * connect with and without the VPN permission or an activity, and the permission answer through
 * onActivityResult. It also covers library info and config checks, the debug log, and whether
 * MainApplication registers the module and launches MainActivity. RecordingReactContext collects
 * the emitted events, and each RecordingPromise records how it was settled.
 */
package com.prirebex.android

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import com.prirebex.android.stubs.RecordingPromise
import com.prirebex.android.stubs.RecordingReactContext
import com.prirebex.android.vpn.LibboxWrapper
import com.prirebex.android.vpn.SingBoxPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SingBoxModuleTest {
    private val config = """{"inbounds":[{"type":"tun"}]}"""
    private val app get() = AppHarness.app

    @Before
    fun reset() = AppHarness.resetState()

    @Test
    fun connectWithPermissionStartsTheServiceWithTheConfig() {
        val (module, context) = AppHarness.startModule()
        // With the permission held, connect is expected to start the service at once.
        ShadowVpnService.setPrepareResult(null)
        val promise = RecordingPromise("connect")
        module.connect(config, promise)

        val intent = shadowOf(app).nextStartedService
        assertEquals("CONNECT", intent.action)
        // The start carries the action CONNECT and the config as the "config" extra.
        assertEquals(config, intent.getStringExtra("config"))
        assertEquals(listOf("VPNStatusChanged: connecting"), context.events)
        // Only a connecting event is expected; the promise resolves with null before the service
        // reports anything.
        assertEquals("resolved: null", promise.outcome)
    }

    @Test
    fun connectRejectsWithoutActivityAndAsksForAMissingPermission() {
        val (noActivity, _) = AppHarness.startModule(activity = false)
        val rejected = RecordingPromise("connect")
        noActivity.connect(config, rejected)
        // Without a current activity, connect is expected to reject with code NO_ACTIVITY.
        assertEquals("rejected: NO_ACTIVITY Activity is null", rejected.outcome)

        val (module, context) = AppHarness.startModule()
        val asked = RecordingPromise("connect")
        module.connect(config, asked)
        // Without a set prepare result the permission is missing, so the module starts the consent
        // activity with request code 1000. It resolves at once, starts no service and sends no
        // event.
        assertEquals(1000, shadowOf(context.currentActivity).nextStartedActivityForResult.requestCode)
        assertEquals("resolved: null", asked.outcome)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(emptyList<String>(), context.events)
    }

    @Test
    fun permissionAnswerStartsThePendingConfigOnlyWhenGranted() {
        val (module, context) = AppHarness.startModule()
        val activity = context.currentActivity
        module.connect(config, RecordingPromise("connect"))

        // A result for any other request code is expected to be ignored.
        module.onActivityResult(activity, 999, Activity.RESULT_OK, null)
        assertNull(shadowOf(app).nextStartedService)
        module.onActivityResult(activity, 1000, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        // A refusal sends a disconnected event and starts nothing.
        assertEquals(listOf("VPNStatusChanged: disconnected"), context.events)

        // Granting after a refusal still starts the config kept from connect, so the pending
        // config survives the refusal.
        module.onActivityResult(activity, 1000, Activity.RESULT_OK, null)
        assertEquals(config, shadowOf(app).nextStartedService.getStringExtra("config"))
        assertEquals("VPNStatusChanged: connecting", context.events.last())
    }

    @Test
    fun libraryInfoAndConfigValidation() {
        val (module, _) = AppHarness.startModule()
        val promise = RecordingPromise("getLibboxInfo")
        module.getLibboxInfo(promise)
        val info = promise.value as ReadableMap
        assertTrue(info.getBoolean("loaded"))
        assertNull(info.getString("loadError"))
        // The version reported to JavaScript is the one LibboxWrapper reads.
        assertEquals(LibboxWrapper.getVersion(), info.getString("version"))

        assertNull(LibboxWrapper.validateConfig(config))
        // validateConfig gives null for a valid config and non-null for a JSON array, which is not
        // an object.
        assertNotNull(LibboxWrapper.validateConfig("[1, 2]"))
    }

    @Test
    fun debugLogsCollectLoggedLinesUntilCleared() {
        val (module, _) = AppHarness.startModule()
        val logs = RecordingPromise("getDebugLogs")
        module.getDebugLogs(logs)
        // This line is logged while AppHarness builds the module, so it is present before any VPN
        // call.
        assertTrue(logs.value as String, (logs.value as String).contains("I/SingBoxModule: Libbox initialized early: loaded=true"))

        module.clearDebugLogs(RecordingPromise("clearDebugLogs"))
        val cleared = RecordingPromise("getDebugLogs")
        module.getDebugLogs(cleared)
        // After a clear, the file still exists but is empty, so the read gives an empty string.
        assertEquals("", cleared.value)
    }

    @Test
    fun appRegistersTheModuleAndLaunchesMainActivity() {
        // Uses the same getPackages the app's ReactNativeHost returns, not a hand-made list.
        val packages = AppHarness.packages()
        assertTrue(packages.any { it is MainReactPackage })
        val modules = packages.filterIsInstance<SingBoxPackage>().single().createNativeModules(RecordingReactContext(app))
        assertEquals(listOf("SingBoxModule"), modules.map { it.name })
        // The launcher intent is expected to point at MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className)
    }
}
