/*
 * Runs the VPN as an Android foreground service that hands a JSON config to LibboxWrapper and
 * answers the libbox callbacks the tunnel needs. A CONNECT intent stores the config and starts
 * libbox on an IO coroutine, passing this object as both command handler and platform, so libbox
 * calls back into openTun, autoDetectInterfaceControl, the interface monitor and the certificate
 * and connection-owner lookups here. Progress is published through the companion's volatile status
 * fields and an ongoing notification whose disconnect button sends a DISCONNECT intent back to
 * this service. stopVpn, onRevoke and onDestroy stop libbox and close the TUN descriptor, and
 * startVpn fails fast unless LibboxWrapper reports it is loaded after the setup done in onCreate.
 */
package com.prirebex.android.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.prirebex.android.MainActivity

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetSocketAddress
import java.security.KeyStore

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PrireBexService - VPN Service with libbox integration
 *
 * Implements CommandServerHandler and PlatformInterface from libbox
 */
class PrireBexService : VpnService(), CommandServerHandler, PlatformInterface {

    /**
     * Process-wide state that other components can read without binding to the service; every
     * field is writable only from inside this class.
     */
    companion object {
        private const val TAG = "PrireBexService"
        private const val CHANNEL_ID = "prirebex_vpn_channel"
        private const val NOTIFICATION_ID = 1

        /**
         * Assigned in onCreate and cleared in onDestroy, so it is null whenever no service object
         * is alive.
         */
        @Volatile
        var instance: PrireBexService? = null
            private set

        /**
         * Set to true as soon as startVpn begins, before libbox has connected, so true means
         * started or connecting; handleVpnError and stopVpn clear it.
         */
        @Volatile
        var isRunning = false
            private set

        /**
         * Cleared at the start of each connection attempt and then filled by a load failure, a
         * start failure or a JNI error; it keeps the last message after the service stops.
         */
        @Volatile
        var lastError: String? = null
            private set

        @Volatile
        var currentStatus: String = "disconnected"
            private set
    }

    /**
     * Assigned only by openTun from builder.establish(); stopVpn and onDestroy close it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, so a failed start
     * does not block a later stop; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var configJson: String? = null

    /**
     * Each setup step has its own try block, so a failure creating the channel still lets libbox
     * initialise; failures are only logged and the service keeps running.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        // Initialize logger
        RemoteLogger.init(applicationContext)
        RemoteLogger.i(TAG, "=== PrireBexService.onCreate() ===")
        RemoteLogger.logSystemInfo()

        try {
            RemoteLogger.i(TAG, "Creating notification channel...")
            // On Android O and later the channel must exist before startForeground posts a
            // notification on CHANNEL_ID.
            createNotificationChannel()
            RemoteLogger.i(TAG, "Notification channel created")
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Failed to create notification channel: ${e.message}", e)
        }

        try {
            RemoteLogger.i(TAG, "Initializing libbox...")
            LibboxWrapper.initialize()
            LibboxWrapper.setup(applicationContext)
            RemoteLogger.i(TAG, "Libbox.initialize() completed, isLoaded=${LibboxWrapper.isLoaded}")
            RemoteLogger.i(TAG, "Libbox setup completed")
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Failed to initialize libbox: ${e.message}", e)
        }

        RemoteLogger.i(TAG, "PrireBexService.onCreate() completed successfully")
    }

    /**
     * Commands arrive as intent actions, either from the UI or from the notification's disconnect
     * button.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        RemoteLogger.i(TAG, "onStartCommand: action=$action")

        try {
            when (action) {
                "CONNECT" -> {
                    // The config travels as a string extra; a CONNECT intent without it is logged
                    // and ignored, and the previous configJson is kept.
                    val config = intent?.getStringExtra("config")
                    RemoteLogger.i(TAG, "CONNECT action, config length: ${config?.length}")
                    if (config != null) {
                        configJson = config
                        startVpn(config)
                    } else {
                        RemoteLogger.e(TAG, "Config is null!")
                    }
                }
                "DISCONNECT" -> {
                    RemoteLogger.i(TAG, "DISCONNECT action")
                    stopVpn()
                }
                else -> {
                    RemoteLogger.w(TAG, "Unknown action: $action")
                }
            }
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Error in onStartCommand: ${e.message}", e)
        }

        // START_STICKY lets the system recreate the service with a null intent; action is then
        // null, so the else branch only logs it and no tunnel is started.
        return START_STICKY
    }

    /**
     * Status fields are written on the calling thread before the coroutine launches, so a reader
     * polling the companion sees "connecting" at once.
     */
    private fun startVpn(configJson: String) {
        RemoteLogger.i(TAG, "=== VPN Connection Started ===")
        currentStatus = "connecting"
        isRunning = true
        lastError = null

        try {
            // startForeground is called right away on the main thread, so the service is in the
            // foreground before the slow libbox start runs.
            startForeground(NOTIFICATION_ID, createNotification("Подключение..."))
            RemoteLogger.i(TAG, "Foreground service started")
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Failed to start foreground: ${e.message}", e)
        }

        serviceScope.launch {
            try {
                RemoteLogger.i(TAG, "Starting VPN with libbox...")
                RemoteLogger.d(TAG, "Libbox loaded: ${LibboxWrapper.isLoaded}, error: ${LibboxWrapper.loadError}")

                // Fails fast with the loader's own error text when the native library did not load
                // during onCreate.
                if (!LibboxWrapper.isLoaded) {
                    val error = "libbox not loaded: ${LibboxWrapper.loadError}"
                    RemoteLogger.e(TAG, error)
                    lastError = error
                    throw Exception(error)
                }

                // Start libbox with our config
                RemoteLogger.i(TAG, "Calling Libbox.start()...")
                val service = this@PrireBexService
                // Passes this object as both handler and platform; the null check on vpnInterface
                // below reads the field that only openTun assigns.
                val success = LibboxWrapper.start(configJson, service, service)
                if (!success) {
                    lastError = LibboxWrapper.loadError ?: "Libbox.start() returned false"
                    RemoteLogger.e(TAG, lastError!!)
                    throw Exception(lastError)
                }
                currentStatus = "connected"

                // Notification updates are posted from the main thread, while the connect work
                // stays on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    updateNotification("Защищено")
                }

                // Log VPN interface status
                RemoteLogger.i(TAG, "=== VPN Connected Successfully! ===")
                if (vpnInterface != null) {
                    RemoteLogger.i(TAG, "TUN interface fd: ${vpnInterface?.fd}")
                } else {
                    RemoteLogger.w(TAG, "WARNING: vpnInterface is null after connection!")
                }
            } catch (e: UnsatisfiedLinkError) {
                lastError = "JNI Error: ${e.message}"
                RemoteLogger.e(TAG, "libbox JNI error: ${e.message}", e)
                handleVpnError()
            } catch (e: Exception) {
                lastError = e.message ?: "Unknown error"
                RemoteLogger.e(TAG, "VPN error: ${e.message}", e)
                handleVpnError()
            }
        }
    }

    /**
     * Resets the status, removes the foreground notification and stops the service; it calls
     * neither libbox nor the TUN descriptor itself.
     */
    private suspend fun handleVpnError() {
        currentStatus = "disconnected"
        isRunning = false
        withContext(Dispatchers.Main) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Runs asynchronously, so status fields change only after LibboxWrapper.stop() returns; libbox
     * is stopped before the TUN descriptor it uses is closed.
     */
    private fun stopVpn() {
        serviceScope.launch {
            try {
                RemoteLogger.i(TAG, "Stopping VPN...")
                LibboxWrapper.stop()
                vpnInterface?.close()
                vpnInterface = null
                currentStatus = "disconnected"
                isRunning = false

                withContext(Dispatchers.Main) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                RemoteLogger.i(TAG, "VPN disconnected")
            } catch (e: Exception) {
                RemoteLogger.e(TAG, "Error stopping VPN: ${e.message}", e)
            }
        }
    }

    // CommandServerHandler implementation
    override fun getSystemProxyStatus(): SystemProxyStatus {
        RemoteLogger.d(TAG, "getSystemProxyStatus() called")
        return SystemProxyStatus().apply {
            setAvailable(false)
            setEnabled(false)
        }
    }

    override fun serviceReload() {
        RemoteLogger.i(TAG, "serviceReload() called")
    }

    /**
     * A stop request from libbox takes the same path as the DISCONNECT intent.
     */
    override fun serviceStop() {
        RemoteLogger.i(TAG, "serviceStop() called")
        stopVpn()
    }

    override fun setSystemProxyEnabled(enabled: Boolean) {
        RemoteLogger.d(TAG, "setSystemProxyEnabled($enabled) called")
    }

    // PlatformInterface implementation
    override fun writeDebugMessage(message: String?) {
        // Null messages from libbox are dropped; other messages are logged under the "libbox" tag.
        message?.let { RemoteLogger.d("libbox", it) }
    }

    /**
     * protect() routes the socket outside the VPN, so libbox's own upstream connections do not
     * loop back into the tunnel; a false result is only logged.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        RemoteLogger.d(TAG, "autoDetectInterfaceControl: fd=$fd")
        // Protect the socket from VPN routing
        if (!protect(fd)) {
            RemoteLogger.e(TAG, "protect($fd) returned false!")
        }
    }

    /**
     * Builds the TUN interface from libbox's options and returns its file descriptor, or -1 when
     * establish() gives null; exceptions are logged and rethrown to libbox.
     */
    override fun openTun(options: TunOptions): Int {
        RemoteLogger.i(TAG, "=== openTun called ===")
        RemoteLogger.d(TAG, "MTU: ${options.mtu}")
        RemoteLogger.d(TAG, "AutoRoute: ${options.autoRoute}")

        return try {
            // Check if we have VPN permission
            val prepare = prepare(this)
            if (prepare != null) {
                RemoteLogger.e(TAG, "VPN permission not granted")
                throw IllegalStateException("android: missing vpn permission")
            }

            val builder = Builder()
                .setSession("PRIREBEX")
                .setMtu(options.mtu)

            // Set metered flag for Android Q+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Marks the VPN network as unmetered; the call exists only from Android Q on.
                builder.setMetered(false)
            }

            // IPv4 address
            RemoteLogger.d(TAG, "Processing IPv4 addresses...")
            // Tracks whether libbox supplied any IPv4 address, because the builder gets a fixed
            // /30 fallback when the iterator is empty.
            var hasIpv4 = false
            val inet4Iter = options.inet4Address
            while (inet4Iter.hasNext()) {
                val addr = inet4Iter.next()
                builder.addAddress(addr.address(), addr.prefix())
                RemoteLogger.d(TAG, "IPv4 address: ${addr.address()}/${addr.prefix()}")
                hasIpv4 = true
            }

            // If no IPv4 address was provided, add a default one
            if (!hasIpv4) {
                RemoteLogger.w(TAG, "No IPv4 address provided, using default")
                builder.addAddress("172.19.0.1", 30)
            }

            // IPv6 address
            RemoteLogger.d(TAG, "Processing IPv6 addresses...")
            val inet6Iter = options.inet6Address
            while (inet6Iter.hasNext()) {
                val addr = inet6Iter.next()
                builder.addAddress(addr.address(), addr.prefix())
                RemoteLogger.d(TAG, "IPv6 address: ${addr.address()}/${addr.prefix()}")
            }

            // DNS servers - use external DNS servers
            RemoteLogger.d(TAG, "Adding external DNS servers...")
            // These DNS servers are set whatever DNS options libbox passes.
            builder.addDnsServer("8.8.8.8")      // Google DNS
            builder.addDnsServer("1.1.1.1")      // Cloudflare DNS
            RemoteLogger.d(TAG, "DNS servers: 8.8.8.8, 1.1.1.1")

            // Routes - route ALL traffic through VPN
            RemoteLogger.d(TAG, "Adding routes...")
            // Default routes for both families send all IPv4 and IPv6 traffic of the covered apps
            // into the tunnel.
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            RemoteLogger.d(TAG, "Routes added: 0.0.0.0/0 and ::/0")

            // Exclude our own app from the VPN
            RemoteLogger.d(TAG, "Excluding our app from VPN...")
            // The builder refuses to mix allowed and disallowed apps. With included packages only
            // they enter the tunnel, so this app and the excluded packages stay outside anyway.
            val hasIncluded = options.includePackage.hasNext()
            // This app is excluded only when no include list exists, so allowed and disallowed
            // calls are never mixed on one builder.
            if (!hasIncluded) try {
                builder.addDisallowedApplication(packageName)
                RemoteLogger.i(TAG, "App excluded from VPN: $packageName")
            } catch (e: Exception) {
                RemoteLogger.e(TAG, "Failed to exclude app: ${e.message}")
            }

            // Exclude packages
            RemoteLogger.d(TAG, "Processing excluded packages...")
            // A NameNotFoundException for one package is swallowed inside the loop, so an
            // uninstalled package does not stop the rest from being excluded.
            if (!hasIncluded) try {
                val excludeIter = options.excludePackage
                while (excludeIter.hasNext()) {
                    val pkg = excludeIter.next()
                    try {
                        builder.addDisallowedApplication(pkg)
                        RemoteLogger.d(TAG, "Excluded: $pkg")
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Ignore not found
                    }
                }
            } catch (e: Exception) {
                RemoteLogger.w(TAG, "Error processing excluded packages: ${e.message}")
            }

            // Include packages
            RemoteLogger.d(TAG, "Processing included packages...")
            // When this list is non-empty, only these apps use the tunnel; missing packages are
            // skipped one by one.
            try {
                val includeIter = options.includePackage
                while (includeIter.hasNext()) {
                    val pkg = includeIter.next()
                    try {
                        builder.addAllowedApplication(pkg)
                        RemoteLogger.d(TAG, "Included: $pkg")
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Ignore not found
                    }
                }
            } catch (e: Exception) {
                RemoteLogger.w(TAG, "Error processing included packages: ${e.message}")
            }

            RemoteLogger.i(TAG, "Calling builder.establish()...")
            // establish() returns null when the VPN is not prepared or the configuration is
            // refused; that case is turned into fd -1.
            vpnInterface = builder.establish()
            val fd = vpnInterface?.fd ?: -1
            if (fd == -1) {
                RemoteLogger.e(TAG, "builder.establish() returned null! VPN permission denied?")
            } else {
                RemoteLogger.i(TAG, "TUN interface opened successfully: fd=$fd")
            }
            fd
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Failed to open TUN: ${e.message}", e)
            throw e
        }
    }

    override fun sendNotification(notification: Notification) {
        RemoteLogger.d(TAG, "sendNotification: ${notification.title}")
    }

    /**
     * Returns true only below Android Q, where findConnectionOwner cannot use the
     * ConnectivityManager lookup.
     */
    override fun useProcFS(): Boolean {
        // procfs is only used below Android 10
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    /**
     * Resolves the UID behind a connection with getConnectionOwnerUid on Q and later, and takes
     * the first package name for that UID; below Q it returns an empty owner.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int
    ): ConnectionOwner? {
        val owner = ConnectionOwner()
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uid = getSystemService(ConnectivityManager::class.java)
                    .getConnectionOwnerUid(
                        ipProtocol,
                        InetSocketAddress(sourceAddress ?: "", sourcePort),
                        InetSocketAddress(destinationAddress ?: "", destinationPort)
                    )
                owner.userId = uid
                // A shared UID can map to several packages, and only the first is reported.
                val packages = packageManager.getPackagesForUid(uid)
                if (packages != null && packages.isNotEmpty()) {
                    owner.androidPackageName = packages[0]
                }
                owner
            } else {
                owner
            }
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "findConnectionOwner error: ${e.message}")
            owner
        }
    }

    /**
     * Reports network changes to libbox: the interface name, index 0, and two flags derived from
     * capabilities; a network without NET_CAPABILITY_NOT_METERED, such as a metered cellular link,
     * gives expensive=true.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d(TAG, "startDefaultInterfaceMonitor")
        defaultInterfaceListener = listener
        val cm = getSystemService(ConnectivityManager::class.java)
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val linkProps = cm.getLinkProperties(network)
                val caps = cm.getNetworkCapabilities(network)
                val ifName = linkProps?.interfaceName ?: ""
                val expensive = caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
                val constrained = caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED) != true
                Log.d(TAG, "Network available: $ifName, expensive=$expensive, constrained=$constrained")
                listener.updateDefaultInterface(ifName, 0, expensive, constrained)
            }
            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                // Loss is reported as an empty interface name with both flags false.
                listener.updateDefaultInterface("", 0, false, false)
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The callback matches any network with the INTERNET capability; the stored reference is
        // what closeDefaultInterfaceMonitor later unregisters.
        cm.registerNetworkCallback(request, networkCallback!!)
    }

    /**
     * Unregisters the stored callback whatever listener is passed, and clears both fields, so
     * calling it twice is harmless.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d(TAG, "closeDefaultInterfaceMonitor")
        networkCallback?.let {
            getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(it)
        }
        networkCallback = null
        defaultInterfaceListener = null
    }

    /**
     * Set by startDefaultInterfaceMonitor and cleared on close; it is null while no monitor runs.
     */
    private var defaultInterfaceListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * libbox always receives an iterator with no interfaces.
     */
    override fun getInterfaces(): NetworkInterfaceIterator? {
        // Return empty iterator
        return EmptyNetworkInterfaceIterator()
    }

    override fun includeAllNetworks(): Boolean {
        return false
    }

    override fun clearDNSCache() {
        Log.d(TAG, "clearDNSCache")
    }

    /**
     * Reads the AndroidCAStore keystore, which holds the device's system and user-installed CAs,
     * and wraps each DER certificate in PEM markers; Base64.Default adds no line breaks, so each
     * body is a single line.
     */
    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator? {
        // Return system CA certificates
        val certs = mutableListOf<String>()
        try {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore?.let { ks ->
                ks.load(null, null)
                val aliases = ks.aliases()
                while (aliases.hasMoreElements()) {
                    val cert = ks.getCertificate(aliases.nextElement())
                    val encoded = cert.encoded
                    val b64 = Base64.Default.encode(encoded)
                    certs.add("-----BEGIN CERTIFICATE-----\n$b64\n-----END CERTIFICATE-----")
                }
            }
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Error getting system certificates: ${e.message}")
        }
        return StringArray(certs.iterator())
    }

    /**
     * No platform DNS transport is offered to libbox.
     */
    override fun localDNSTransport(): LocalDNSTransport? {
        return null
    }

    override fun readWIFIState(): WIFIState? {
        return null
    }

    override fun underNetworkExtension(): Boolean {
        return false
    }

    /**
     * Returning true makes libbox hand its sockets to autoDetectInterfaceControl for protect().
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    /**
     * Always empty; next() throws IllegalStateException through error().
     */
    private class EmptyNetworkInterfaceIterator : NetworkInterfaceIterator {
        override fun hasNext() = false
        override fun next(): NetworkInterface = error("no elements")
    }

    /**
     * Adapts a Kotlin iterator to libbox's StringIterator, delegating hasNext and next.
     */
    private class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    /**
     * Channels exist only from Android O; IMPORTANCE_LOW shows the status without sound, and
     * recreating an existing channel id leaves its importance as the user set it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VPN Status",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows VPN connection status"
                setShowBadge(false)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds the ongoing status notification: tapping opens MainActivity and the action button
     * sends DISCONNECT to onStartCommand.
     */
    private fun createNotification(status: String): android.app.Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val disconnectIntent = Intent(this, PrireBexService::class.java).apply {
            action = "DISCONNECT"
        }
        // Request code 1 differs from the activity intent's 0, so the two PendingIntents do not
        // replace each other; FLAG_IMMUTABLE is required from Android S.
        val disconnectPendingIntent = PendingIntent.getService(
            this,
            1,
            disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PRIREBEX")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pendingIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Отключить",
                disconnectPendingIntent
            )
            .setOngoing(true)
            .build()
    }

    /**
     * Reuses NOTIFICATION_ID, so the foreground notification is replaced in place rather than a
     * second one appearing.
     */
    private fun updateNotification(status: String) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, createNotification(status))
    }

    /**
     * Cancelling the scope first drops pending start or stop coroutines, then libbox is stopped
     * and the descriptor closed synchronously before super.onDestroy().
     */
    override fun onDestroy() {
        instance = null
        serviceScope.cancel()
        LibboxWrapper.stop()
        vpnInterface?.close()
        super.onDestroy()
    }

    /**
     * Called when the user revokes VPN permission or another VPN takes over; shutdown runs through
     * the same asynchronous stopVpn path.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }
}
