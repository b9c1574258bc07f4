/*
 * Drives the app end to end under Robolectric, playing the JavaScript side of React Native. It
 * builds SingBoxModule through AppHarness and connects with the config file. If a VPN permission
 * request was raised, it answers it, then hands any queued service start to PrireBexService and
 * waits for it to settle. After printing the status, the last error, the notification text and the
 * TUN settings, it disconnects. It then waits for the disconnect log line and reads and clears the
 * debug log.
 */
package com.prirebex.android

import android.app.Activity
import com.prirebex.android.stubs.RecordingPromise
import com.prirebex.android.stubs.ShadowTunBuilder
import com.prirebex.android.vpn.RemoteLogger
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: runs the app under Robolectric and plays React Native's JavaScript side.
 * -Dconfig=FILE is the sing-box config (sample-config.json by default), -Dgrant=false refuses the VPN permission.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val config = File(System.getProperty("config", "sample-config.json")).readText()
        val grant = System.getProperty("grant", "true").toBoolean()

        val (module, context) = AppHarness.startModule()
        val activity = context.currentActivity!!
        module.getLibboxInfo(RecordingPromise("getLibboxInfo"))
        module.connect(config, RecordingPromise("connect"))

        // A request exists only when connect lacked the VPN permission; with the permission
        // already held, connect queues the service start directly.
        val request = shadowOf(activity).nextStartedActivityForResult
        if (request != null) {
            println("VPN permission asked (request code ${request.requestCode}); the user ${if (grant) "grants" else "refuses"} it")
            // Makes VpnService.prepare return null from now on, as it does when the permission is
            // held.
            if (grant) ShadowVpnService.setPrepareResult(null)
            module.onActivityResult(activity, request.requestCode, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        // With null, AppHarness creates the service on the first queued start. It returns null
        // when nothing was queued, for example after a refusal.
        var service = AppHarness.deliverStartedServices(null)
        if (service == null) println("no service started") else AppHarness.settleConnect(service)
        module.getStatus(RecordingPromise("getStatus"))
        module.getLastError(RecordingPromise("getLastError"))
        println("notification: ${AppHarness.notificationText()}")
        ShadowTunBuilder.lastEstablished?.run {
            println("TUN: addresses $addresses, routes $routes, DNS servers $dnsServers, apps left out $disallowedApplications, apps let in $allowedApplications")
        }

        module.disconnect(RecordingPromise("disconnect"))
        // Passing the existing controller sends the disconnect intent to the same service instance
        // instead of a new one.
        service = AppHarness.deliverStartedServices(service)
        // Idles the main looper for up to five seconds until the disconnect line is logged, and
        // throws AssertionError otherwise.
        AppHarness.settle { RemoteLogger.getLogFileContents().contains("VPN disconnected") }
        module.getStatus(RecordingPromise("getStatus"))
        module.getDebugLogs(RecordingPromise("getDebugLogs"))
        // Reading, clearing and reading again shows the log going back to empty.
        module.clearDebugLogs(RecordingPromise("clearDebugLogs"))
        module.getDebugLogs(RecordingPromise("getDebugLogs"))
    }
}
