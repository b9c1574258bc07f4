/*
 * Checks PrireBexService together with SingBoxModule along the path the app uses. Each connect
 * helper call grants the VPN permission, calls the module's connect, delivers the queued service
 * start, and waits until the service shows the connected text or stops itself. Assertions then
 * read the module's status and last error, the notification, and the TUN options recorded by
 * ShadowTunBuilder. Further tests cover load and config failures, every way of disconnecting, and
 * the platform callbacks that libbox calls on the service. resetState runs before each test
 * because static state survives between tests in the sandbox.
 */
package com.prirebex.android

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import com.facebook.react.bridge.ReadableMap
import com.prirebex.android.stubs.RecordingPromise
import com.prirebex.android.stubs.ShadowTunBuilder
import com.prirebex.android.vpn.PrireBexService
import com.prirebex.android.vpn.SingBoxModule
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class PrireBexServiceTest {
    /**
     * Two addresses in different families, so both IPv4 and IPv6 prefixes reach the TUN; the
     * excluded package is not installed on the device.
     */
    private val tunConfig = """{"inbounds":[{"type":"tun","mtu":1500,"address":["172.18.0.1/30","fdfe::1/126"],
        "exclude_package":["com.prirebex.android.missing"]}]}"""
    private val app get() = AppHarness.app

    @Before
    fun reset() = AppHarness.resetState()

    /** Connects through the module, as JavaScript does with the permission held, and delivers the service start. */
    private fun connect(config: String): Pair<SingBoxModule, ServiceController<PrireBexService>> {
        // A null prepare result means the permission counts as held, so connect starts the service
        // without asking.
        ShadowVpnService.setPrepareResult(null)
        val (module, _) = AppHarness.startModule()
        module.connect(config, RecordingPromise("connect"))
        // The !! fails the test here if connect queued no service start.
        val service = AppHarness.deliverStartedServices(null)!!
        AppHarness.settleConnect(service)
        return module to service
    }

    private fun status(module: SingBoxModule) = RecordingPromise("getStatus").also { module.getStatus(it) }.value

    private fun lastError(module: SingBoxModule) = RecordingPromise("getLastError").also { module.getLastError(it) }.value

    @Test
    fun tunConfigConnectsAndOpensTheTun() {
        val (module, service) = connect(tunConfig)
        assertEquals("connected", status(module))
        assertNull(lastError(module))
        assertEquals("Защищено", AppHarness.notificationText())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        // Tapping the notification is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // The first foreground notification carries the connecting text; the notification read
        // above, under the same id 1, has since changed to the connected text.
        assertEquals("Подключение...", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))

        val tun = ShadowTunBuilder.lastEstablished
        assertEquals(listOf("172.18.0.1/30", "fdfe::1/126"), tun.addresses)
        // The expected routes cover all IPv4 and IPv6 traffic, and DNS goes to two fixed
        // resolvers, although the config sets neither.
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("8.8.8.8", "1.1.1.1"), tun.dnsServers)
        // Only the app's own package is expected here; the uninstalled package named in the config
        // is not passed on.
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
    }

    @Test
    fun tunWithoutAddressesGetsTheDefaultOne() {
        connect("""{"inbounds":[{"type":"tun"}]}""")
        // An inbound without addresses is expected to fall back to a single IPv4 /30.
        assertEquals(listOf("172.19.0.1/30"), ShadowTunBuilder.lastEstablished.addresses)
    }

    @Test
    fun includedPackagesAloneEnterTheTunnel() {
        // Installs the browser so that the include list names a package that exists.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        connect("""{"inbounds":[{"type":"tun","include_package":["com.example.browser"],"exclude_package":["com.prirebex.android"]}]}""")
        assertEquals(listOf("com.example.browser"), ShadowTunBuilder.lastEstablished.allowedApplications)
        // With include_package set, the exclusion is expected to be dropped, since
        // VpnService.Builder rejects allowed and disallowed apps together.
        assertEquals(emptyList<String>(), ShadowTunBuilder.lastEstablished.disallowedApplications)
    }

    /** libbox whose native library fails to load: each call into it throws a linkage error. */
    @Implements(Libbox::class)
    class ShadowUnloadableLibbox {
        /**
         * Only version and setup are replaced, and both throw UnsatisfiedLinkError.
         */
        companion object {
            @JvmStatic @Implementation
            fun version(): String = throw UnsatisfiedLinkError("dlopen failed: library \"libgojni.so\" not found")

            @JvmStatic @Implementation
            fun setup(options: SetupOptions): Unit = throw UnsatisfiedLinkError("dlopen failed: library \"libgojni.so\" not found")
        }
    }

    /**
     * instrumentedPackages is needed because Robolectric applies shadows only to classes it
     * instruments, and libbox is not an Android class.
     */
    @Test
    @Config(shadows = [ShadowUnloadableLibbox::class], instrumentedPackages = ["io.nekohasekai.libbox"])
    fun libraryThatFailsToLoadIsReportedAndConnectFails() {
        val (module, service) = connect(tunConfig)
        // The actual error is passed as the assertion message, so a mismatch shows the real text.
        assertTrue(lastError(module) as String, (lastError(module) as String).startsWith("libbox not loaded: "))
        assertEquals("disconnected", status(module))
        // A load failure is expected to stop the service rather than leave it running.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val info = RecordingPromise("getLibboxInfo").also { module.getLibboxInfo(it) }.value as ReadableMap
        assertFalse(info.getBoolean("loaded"))
        assertEquals("unknown", info.getString("version"))
    }

    @Test
    fun configThatIsNotJsonFailsAndStopsTheService() {
        // The config fails to parse before any TUN is opened, so lastEstablished stays null while
        // the service leaves the foreground and stops.
        val (module, service) = connect("{not json")
        assertTrue(lastError(module) as String, (lastError(module) as String).startsWith("Config error: "))
        assertEquals("disconnected", status(module))
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(ShadowTunBuilder.lastEstablished)
    }

    @Test
    fun connectWithoutConfigStaysPut() {
        // Starts the service directly with CONNECT but no config extra, bypassing the module; the
        // expected result is that nothing changes.
        val service = Robolectric.buildService(PrireBexService::class.java, Intent("CONNECT")).create().startCommand(0, 1)
        assertEquals("disconnected", PrireBexService.currentStatus)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun everyDisconnectPathStopsTheVpn() {
        // Four ways the VPN can end: the module's disconnect, the notification's action, libbox's
        // serviceStop callback, and Android's onRevoke.
        val paths = mapOf<String, (SingBoxModule, ServiceController<PrireBexService>) -> Unit>(
            "module" to { module, service ->
                module.disconnect(RecordingPromise("disconnect"))
                AppHarness.deliverStartedServices(service)
            },
            "notification action" to { _, service ->
                val action = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).actions[0]
                assertEquals("Отключить", action.title)
                // Replays the action's saved intent on the same service, as a tap would, with
                // start id 2 after the connect's 1.
                service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
            },
            "libbox serviceStop" to { _, service -> service.get().serviceStop() },
            "onRevoke" to { _, service -> service.get().onRevoke() },
        )
        // Each path gets a fresh connect and service, but resetState does not run between paths.
        for ((path, disconnect) in paths) {
            val (module, service) = connect(tunConfig)
            disconnect(module, service)
            // Disconnect work may finish off the main thread, so the test waits for the service to
            // leave the foreground before checking.
            AppHarness.settle { shadowOf(service.get()).isForegroundStopped }
            assertEquals(path, "disconnected", status(module))
            assertTrue(path, shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun platformCallbacksForLibbox() {
        val service = Robolectric.buildService(PrireBexService::class.java).create().get()
        // Gives uid 0 two packages; the owner is expected to report uid 0 and the first package.
        shadowOf(app.packageManager).setPackagesForUid(0, "com.example.browser", "com.example.other")
        // IP protocol 6 is TCP.
        val owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "93.184.216.34", 443)!!
        assertEquals(0, owner.userId)
        assertEquals("com.example.browser", owner.androidPackageName)

        assertFalse(service.systemProxyStatus.available)
        // Expected: no system proxy and an empty certificate list.
        assertFalse(service.systemCertificates()!!.hasNext())
    }

    @Test
    fun defaultInterfaceMonitorReportsNetworkChangesUntilClosed() {
        val service = Robolectric.buildService(PrireBexService::class.java).create().get()
        val updates = mutableListOf<String>()
        val listener = InterfaceUpdateListener { name, index, expensive, constrained -> updates.add("$name $index $expensive $constrained") }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(100)
        // Gives network 100 the interface name wlan0.
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0" })

        service.startDefaultInterfaceMonitor(listener)
        // Starting the monitor is expected to register exactly one network callback.
        val callback = connectivity.networkCallbacks.single()
        callback.onAvailable(network)
        callback.onLost(network)
        // Expected updates: on available, the name with index 0 and both flags true; on loss, an
        // empty name with both flags false.
        assertEquals(listOf("wlan0 0 true true", " 0 false false"), updates)

        service.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor unregisters its callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
