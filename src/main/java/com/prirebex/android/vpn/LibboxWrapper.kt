/*
 * Wraps the libbox library in a process-wide singleton that tracks three things: whether its
 * classes could be loaded, whether one-time setup ran, and the one CommandServer currently owned.
 * initialize() probes for the classes once and records isLoaded and loadError. setup() points
 * libbox at app-private directories. start() replaces any existing server, checks the config, then
 * loads the service and starts the server, and stop() shuts that server down and forgets it. Most
 * failures are logged and turned into loadError text or a false result rather than thrown.
 */
package com.prirebex.android.vpn

import android.content.Context

/**
 * Loads the libbox AAR and runs the sing-box service through a libbox CommandServer.
 */
object LibboxWrapper {
    private const val TAG = "Libbox"

    /**
     * Guards the whole probe; start() calls initialize() only while this is still false.
     */
    private var initialized = false
    var isLoaded = false
        private set
    var loadError: String? = null
        private set

    /**
     * The only server this object owns; start() and stop() both close it and set it back to null.
     */
    private var commandServer: io.nekohasekai.libbox.CommandServer? = null
    private var setupCompleted = false

    fun initialize() {
        // Set before loadLibrary runs, so a second call returns at once even if loading failed and
        // is not retried.
        if (initialized) return
        initialized = true
        loadLibrary()
    }

    private fun loadLibrary() {
        RemoteLogger.i(TAG, "Attempting to load libbox from AAR...")
        try {
            // Class.forName throws ClassNotFoundException when the AAR classes are absent, which
            // lands in the first catch instead of failing later at first use.
            Class.forName("io.nekohasekai.libbox.CommandServer")
            Class.forName("io.nekohasekai.libbox.SetupOptions")
            RemoteLogger.i(TAG, "libbox AAR classes found")

            // A version() failure is not fatal; loading still counts as success with "unknown".
            val version = try {
                io.nekohasekai.libbox.Libbox.version()
            } catch (e: Exception) {
                RemoteLogger.w(TAG, "version() error: ${e.message}")
                "unknown"
            }

            isLoaded = true
            loadError = null
            RemoteLogger.logLibraryLoad("box", true)
            RemoteLogger.i(TAG, "libbox AAR initialized, version: $version")
        } catch (e: ClassNotFoundException) {
            isLoaded = false
            loadError = "AAR classes not found: ${e.message}"
            RemoteLogger.e(TAG, loadError!!)
        } catch (e: Throwable) {
            isLoaded = false
            loadError = "Exception: ${e.message}"
            RemoteLogger.logLibraryLoad("box", false, e)
        }
    }

    fun setup(context: Context) {
        // setupCompleted is set only after Libbox.setup returns, so a failed setup is attempted
        // again on the next call.
        if (setupCompleted) return
        try {
            RemoteLogger.i(TAG, "Setting up libbox...")
            val filesDir = context.filesDir.absolutePath
            val cacheDir = context.cacheDir.absolutePath
            
            // The directories are created before setup; for a filesDir of /data/app/files the base
            // and working path both become /data/app/files/sing-box.
            java.io.File("$filesDir/sing-box").mkdirs()
            java.io.File("$cacheDir/sing-box").mkdirs()
            
            val options = io.nekohasekai.libbox.SetupOptions()
            options.basePath = "$filesDir/sing-box"
            options.workingPath = "$filesDir/sing-box"
            options.tempPath = "$cacheDir/sing-box"
            
            RemoteLogger.d(TAG, "basePath: ${options.basePath}")
            RemoteLogger.d(TAG, "workingPath: ${options.workingPath}")
            RemoteLogger.d(TAG, "tempPath: ${options.tempPath}")
            
            io.nekohasekai.libbox.Libbox.setup(options)
            setupCompleted = true
            RemoteLogger.i(TAG, "Setup completed")
        } catch (e: Throwable) {
            RemoteLogger.e(TAG, "Setup error: ${e.message}", e)
            loadError = "Setup failed: ${e.message}"
        }
    }

    fun start(configJson: String, commandServerHandler: io.nekohasekai.libbox.CommandServerHandler, platformInterface: io.nekohasekai.libbox.PlatformInterface): Boolean {
        RemoteLogger.i(TAG, "=== Starting libbox via CommandServer ===")
        RemoteLogger.d(TAG, "Library loaded: $isLoaded, error: $loadError")
        RemoteLogger.d(TAG, "Setup completed: $setupCompleted")
        RemoteLogger.d(TAG, "Config length: ${configJson.length}")

        // Loads on demand only if initialize() was never called; after a failed load isLoaded
        // stays false and start returns false.
        if (!isLoaded && !initialized) initialize()
        if (!isLoaded) {
            RemoteLogger.e(TAG, "Cannot start: library not loaded")
            return false
        }

        try {
            // Close previous server
            commandServer?.let {
                RemoteLogger.d(TAG, "Closing previous server...")
                try { it.close() } catch (e: Exception) { RemoteLogger.w(TAG, "Error closing previous server: ${e.message}") }
                commandServer = null
            }

            // Create and register server with handler and platform interface
            RemoteLogger.i(TAG, "Creating CommandServer...")
            val server = io.nekohasekai.libbox.Libbox.newCommandServer(
                commandServerHandler,
                platformInterface
            )
            // Stored before the config check, so a server whose check fails is still closed by the
            // next start() or stop().
            commandServer = server
            RemoteLogger.i(TAG, "CommandServer created")

            // Check config before starting
            RemoteLogger.i(TAG, "Checking config...")
            try {
                server.checkConfig(configJson)
                RemoteLogger.i(TAG, "Config check passed")
            } catch (e: Exception) {
                RemoteLogger.e(TAG, "Config check failed: ${e.message}", e)
                loadError = "Config error: ${e.message}"
                return false
            }

            // Start service via startOrReloadService
            RemoteLogger.i(TAG, "Starting service with startOrReloadService...")
            // The service is loaded with default OverrideOptions before server.start() is called.
            server.startOrReloadService(configJson, io.nekohasekai.libbox.OverrideOptions())
            RemoteLogger.i(TAG, "Service loaded, calling server.start()...")
            server.start()
            RemoteLogger.i(TAG, "=== VPN started successfully! ===")
            // Clearing loadError on success keeps an earlier error message from outliving a
            // working start.
            loadError = null
            return true
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Error starting libbox: ${e.message}", e)
            loadError = e.message
            return false
        }
    }

    fun stop() {
        RemoteLogger.i(TAG, "Stopping libbox service...")
        try {
            // closeService and close each have their own try, so a failure in the first still lets
            // close run, and commandServer is reset either way.
            commandServer?.let {
                try { 
                    it.closeService()
                    RemoteLogger.i(TAG, "closeService() called")
                } catch (e: Exception) { RemoteLogger.w(TAG, "closeService error: ${e.message}") }
                try {
                    it.close()
                    RemoteLogger.i(TAG, "close() called")
                } catch (e: Exception) { RemoteLogger.w(TAG, "close error: ${e.message}") }
            }
            commandServer = null
            RemoteLogger.i(TAG, "Service stopped")
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Error stopping service: ${e.message}", e)
        }
    }

    /**
     * Catches Throwable, so it returns "unknown" even when the library could not be loaded.
     */
    fun getVersion(): String {
        return try {
            io.nekohasekai.libbox.Libbox.version()
        } catch (e: Throwable) {
            RemoteLogger.e(TAG, "Error getting version: ${e.message}", e)
            "unknown"
        }
    }

    /**
     * Returns null when Libbox.checkConfig accepts the JSON and the exception's message otherwise;
     * it needs no server and does not touch loadError.
     */
    fun validateConfig(configJson: String): String? {
        return try {
            io.nekohasekai.libbox.Libbox.checkConfig(configJson)
            null
        } catch (e: Throwable) {
            e.message
        }
    }
}
