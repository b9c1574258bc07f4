package com.prirebex.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.prirebex.android.stubs.RecordingReactContext
import com.prirebex.android.stubs.ShadowTunBuilder
import com.prirebex.android.vpn.LibboxWrapper
import com.prirebex.android.vpn.PrireBexService
import com.prirebex.android.vpn.SingBoxModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** Joins the app's classes as Android and React Native would, for the tests and the start example. */
object AppHarness {
    val app get() = RuntimeEnvironment.getApplication()

    /** Companion and object state outlives a test in Robolectric's sandbox: put it back as a new process has it. */
    fun resetState() {
        // These names must match PrireBexService's static fields, because a rename breaks
        // reflection only at run time.
        listOf("instance" to null, "isRunning" to false, "lastError" to null, "currentStatus" to "disconnected")
            .forEach { (name, value) -> ReflectionHelpers.setStaticField(PrireBexService::class.java, name, value) }
        // LibboxWrapper is an object, so the fields of its single instance are set.
        listOf("initialized" to false, "isLoaded" to false, "loadError" to null, "commandServer" to null, "setupCompleted" to false)
            .forEach { (name, value) -> ReflectionHelpers.setField(LibboxWrapper, name, value) }
        ReflectionHelpers.setStaticField(SingBoxModule::class.java, "pendingConfig", null)
        ShadowTunBuilder.lastEstablished = null
    }

    /** The packages that MainApplication's ReactNativeHost registers. */
    @Suppress("UNCHECKED_CAST")
    fun packages(): List<ReactPackage> =
        ReflectionHelpers.callInstanceMethod<List<ReactPackage>>(
            ReactNativeHost::class.java, (app as ReactApplication).reactNativeHost, "getPackages")

    /** SingBoxModule as React Native's bridge takes it: created by the packages that are not lazy, found by name. */
    fun module(context: RecordingReactContext): SingBoxModule =
        packages().filter { it !is BaseReactPackage }
            .flatMap { it.createNativeModules(context) }
            .single { it.name == "SingBoxModule" } as SingBoxModule

    /** The module in a new React context, with a resumed activity as React Native's current one unless [activity] is false. */
    fun startModule(activity: Boolean = true): Pair<SingBoxModule, RecordingReactContext> {
        val context = RecordingReactContext(app)
        val module = module(context)
        // setup() drives the activity to resumed before it becomes the current activity.
        if (activity) context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        return module to context
    }

    /** Hands each service start that the app asked for to PrireBexService, as Android would. */
    fun deliverStartedServices(controller: ServiceController<PrireBexService>?): ServiceController<PrireBexService>? {
        var service = controller
        // Start ids count from 1 in every call, so a service reused across calls sees the ids
        // repeat.
        var startId = 0
        while (true) {
            // The loop ends once every queued start is delivered. With none queued, the given
            // controller comes back unchanged, possibly null.
            val intent: Intent = shadowOf(app).nextStartedService ?: return service
            // The first start creates the service and later starts reuse it, as Android keeps one
            // running instance.
            service = (service ?: Robolectric.buildService(PrireBexService::class.java).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The text of the service's notification, null when none is shown. */
    fun notificationText(): CharSequence? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)

    /** Waits for a CONNECT's work: "Защищено" shown, or the service stopped after a failure. */
    fun settleConnect(service: ServiceController<PrireBexService>) =
        settle { shadowOf(service.get()).isStoppedBySelf || notificationText() == "Защищено" }

    /** The service works on Dispatchers.IO and comes back to the main thread: idle it until [done]. */
    fun settle(done: () -> Boolean) {
        // Five seconds of wall time, because the IO work runs on real threads that idling the
        // looper does not drive.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The short sleep lets IO threads post their results before the next idle.
            Thread.sleep(10)
        }
        throw AssertionError("did not settle")
    }
}
