/*
 * Bridges React Native JavaScript to the PrireBexService VPN service. connect first checks VPN
 * consent. If consent is already given, it starts the service with the config right away.
 * Otherwise it saves the config and opens the system consent dialog, and onActivityResult later
 * picks the saved config up. Status, last error, libbox details and log contents are read from
 * static state on PrireBexService, LibboxWrapper and RemoteLogger. Progress reaches JavaScript as
 * "VPNStatusChanged" events rather than through promise results.
 */
package com.prirebex.android.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native module for sing-box VPN control
 */
class SingBoxModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    companion object {
        private const val TAG = "SingBoxModule"
        private const val VPN_REQUEST_CODE = 1000
        /**
         * Holds the config between the consent request and its result; as a companion field it is
         * shared by every module instance, and a second connect before the result overwrites it.
         */
        private var pendingConfig: String? = null
    }

    init {
        reactContext.addActivityEventListener(this)
        
        // Initialize RemoteLogger and LibboxWrapper early
        RemoteLogger.init(reactContext.applicationContext)
        // Libbox setup failures are logged instead of thrown, so the module is still created and
        // getLibboxInfo can report loaded and loadError to JavaScript.
        try {
            LibboxWrapper.initialize()
            LibboxWrapper.setup(reactContext.applicationContext)
            RemoteLogger.i(TAG, "Libbox initialized early: loaded=${LibboxWrapper.isLoaded}, version=${LibboxWrapper.getVersion()}")
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "Early Libbox init error: ${e.message}", e)
        }
    }

    override fun getName(): String = "SingBoxModule"

    /**
     * Connect to VPN with sing-box config
     */
    @ReactMethod
    fun connect(config: String, promise: Promise) {
        try {
            RemoteLogger.i(TAG, "connect() called from React Native")
            RemoteLogger.d(TAG, "Config length: ${config.length}")
            
            val activity = currentActivity
            if (activity == null) {
                RemoteLogger.e(TAG, "Activity is null!")
                promise.reject("NO_ACTIVITY", "Activity is null")
                return
            }

            // Check VPN permission
            val intent = VpnService.prepare(activity)
            // VpnService.prepare returns an Intent when the user must still grant consent, and
            // null when consent already exists.
            if (intent != null) {
                // Need to request permission
                RemoteLogger.i(TAG, "Requesting VPN permission...")
                pendingConfig = config
                activity.startActivityForResult(intent, VPN_REQUEST_CODE)
                // The promise resolves before the user answers, so a resolved connect does not
                // mean the tunnel is up; the outcome arrives later as a VPNStatusChanged event.
                promise.resolve(null) // Will retry after permission granted
            } else {
                // Permission already granted, start service
                RemoteLogger.i(TAG, "VPN permission already granted, starting service...")
                startVpnService(config)
                promise.resolve(null)
            }
        } catch (e: Exception) {
            RemoteLogger.e(TAG, "connect() error: ${e.message}", e)
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * Disconnect from VPN
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            // The stop request goes to the service as a DISCONNECT action sent with plain
            // startService, even on Android O and later, unlike startVpnService.
            val intent = Intent(reactContext, PrireBexService::class.java).apply {
                action = "DISCONNECT"
            }
            reactContext.startService(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    /**
     * Get current VPN status
     */
    @ReactMethod
    fun getStatus(promise: Promise) {
        // Returns the value held at call time without waiting for any change.
        promise.resolve(PrireBexService.currentStatus)
    }

    /**
     * Get last error message from VPN service
     */
    @ReactMethod
    fun getLastError(promise: Promise) {
        promise.resolve(PrireBexService.lastError)
    }

    /**
     * Get libbox library info
     */
    @ReactMethod
    fun getLibboxInfo(promise: Promise) {
        // loadError and version are passed as they are, so JavaScript may receive null for either.
        val info = Arguments.createMap().apply {
            putBoolean("loaded", LibboxWrapper.isLoaded)
            putString("loadError", LibboxWrapper.loadError)
            putString("version", LibboxWrapper.getVersion())
        }
        promise.resolve(info)
    }

    /**
     * Get debug logs
     */
    @ReactMethod
    fun getDebugLogs(promise: Promise) {
        promise.resolve(RemoteLogger.getLogFileContents())
    }

    /**
     * Clear debug logs
     */
    @ReactMethod
    fun clearDebugLogs(promise: Promise) {
        RemoteLogger.clearLogFile()
        promise.resolve(null)
    }

    private fun startVpnService(config: String) {
        RemoteLogger.i(TAG, "startVpnService() - creating intent...")
        val intent = Intent(reactContext, PrireBexService::class.java).apply {
            action = "CONNECT"
            putExtra("config", config)
        }
        
        // From Android 8 on, a service started in the background must use startForegroundService
        // and then call startForeground soon after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteLogger.d(TAG, "Starting foreground service (Android O+)")
            reactContext.startForegroundService(intent)
        } else {
            RemoteLogger.d(TAG, "Starting service (pre-Android O)")
            reactContext.startService(intent)
        }
        RemoteLogger.i(TAG, "VPN service started, sending 'connecting' event")
        
        // "connecting" is sent as soon as the start is requested, before the service has reported
        // anything.
        sendEvent("VPNStatusChanged", "connecting")
    }

    private fun sendEvent(eventName: String, status: String) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, status)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // The listener receives results for every request made by the activity, so only the VPN
        // consent code is handled.
        if (requestCode == VPN_REQUEST_CODE) {
            RemoteLogger.i(TAG, "VPN permission result: resultCode=$resultCode")
            if (resultCode == Activity.RESULT_OK) {
                RemoteLogger.i(TAG, "VPN permission GRANTED")
                // If nothing is pending, no service is started; clearing the field after starting
                // keeps a later result from reusing an old config.
                pendingConfig?.let {
                    startVpnService(it)
                    pendingConfig = null
                }
            } else {
                RemoteLogger.w(TAG, "VPN permission DENIED by user")
                // A denial only emits "disconnected"; the connect promise has already resolved, so
                // no error reaches it.
                sendEvent("VPNStatusChanged", "disconnected")
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {}

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN event emitter
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN event emitter
    }
}
