/*
 * Each call goes to Logcat. Once init has set the file, the line is also appended to debug.log,
 * prefixed with a timestamp and a level letter; before init only Logcat gets it. Appends, reads
 * and clears are synchronized on the object, so calls from different threads do not interleave.
 */
package com.prirebex.android.vpn

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs through android.util.Log and appends every line to a debug log file in the app's files dir,
 * which the module hands to React Native.
 */
object RemoteLogger {
    private const val TAG = "RemoteLogger"

    private var logFile: File? = null
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized log.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        logFile = File(context.filesDir, "debug.log")
    }

    fun d(tag: String, message: String) = log(Log.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = log(Log.INFO, tag, message, null)

    fun w(tag: String, message: String) = log(Log.WARN, tag, message, null)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, tag, message, throwable)

    fun logSystemInfo() {
        i("System", "Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        i("System", "Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        i("System", "ABIs: ${Build.SUPPORTED_ABIS.joinToString()}")
    }

    fun logLibraryLoad(name: String, success: Boolean, error: Throwable? = null) {
        if (success) {
            i("LibraryLoad", "Library '$name' loaded")
        } else {
            e("LibraryLoad", "Library '$name' failed to load: ${error?.message}", error)
        }
    }

    @Synchronized
    fun getLogFileContents(): String = logFile?.takeIf { it.exists() }?.readText() ?: ""

    @Synchronized
    fun clearLogFile() {
        logFile?.writeText("")
    }

    @Synchronized
    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        val text = if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}"
        Log.println(priority, tag, text)
        try {
            // The level letter is indexed from VERBOSE: for example, Log.DEBUG (3) minus
            // Log.VERBOSE (2) gives index 1, which is 'D'.
            logFile?.appendText("${timeFormat.format(Date())} ${"VDIWE"[priority - Log.VERBOSE]}/$tag: $text\n")
        } catch (e: IOException) {
            // A failed write only reaches Logcat, so logging never throws IOException to callers.
            Log.w(TAG, "Cannot write the log file: ${e.message}")
        }
    }
}
