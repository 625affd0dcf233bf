/*
 * Publishes itself as a global instance and keeps the server URL and device identity in the
 * tv_display_config preferences. On start it first looks for a crash log left by an earlier run
 * and schedules its upload. It then installs an uncaught-exception handler that stores a new crash
 * log as JSON and passes the exception on to the handler that was installed before. Upload
 * attempts are counted across launches: the count goes up before each attempt, is cleared on
 * success, and once it reaches MAX_CRASH_RETRIES the stored log is dropped.
 */
package com.xiaomi.tvdisplay

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 应用入口，保存全局配置（设备编号、服务器地址等）
 */
class TVDisplayApplication : Application() {

    /**
     * This is read when the object is constructed, before onCreate replaces the handler, so it
     * holds the previous handler to chain to.
     */
    private val defaultUncaughtHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        private const val TAG = "TVDisplayApp"
        private const val DEFAULT_SERVER_URL = "https://display-server.example"
        private const val KEY_CRASH_LOG = "last_crash_log"
        private const val KEY_CRASH_TIME = "last_crash_time"
        private const val KEY_CRASH_RETRY_COUNT = "crash_retry_count"
        private const val MAX_CRASH_RETRIES = 5

        // Assigned in onCreate; reading it earlier throws, because it is a lateinit property.
        lateinit var instance: TVDisplayApplication
            private set
    }

    val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences("tv_display_config", Context.MODE_PRIVATE)
    }

    /**
     * Falls back to the default both when the key is absent and when a null was stored.
     */
    val apiBaseUrl: String
        get() = sharedPreferences.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    fun setServerUrl(url: String) {
        sharedPreferences.edit().putString("server_url", url).apply()
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that the crash upload and any later caller can reach the instance.
        instance = this
        reportPendingCrash()

        // 全局崩溃捕获：保存崩溃日志到 SharedPreferences
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Wrapped so that a failure while saving still lets the previous handler run.
                saveCrashLog(thread, throwable)
            } catch (e: Exception) {
                Log.e(TAG, "保存崩溃日志失败", e)
            }
            // 继续默认处理
            defaultUncaughtHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun saveCrashLog(thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()

        val logJson = JSONObject().apply {
            put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("exception_type", throwable.javaClass.name)
            put("message", throwable.message ?: "null")
            put("stack_trace", stackTrace)
            put("thread_name", thread.name)
            put("device_model", Build.MODEL)
            put("sdk_version", Build.VERSION.SDK_INT)
            put("app_version", packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown")
        }.toString()

        // commit writes synchronously, which matters because the process is about to die once the
        // previous handler runs; an asynchronous apply might never reach disk.
        sharedPreferences.edit()
            .putString(KEY_CRASH_LOG, logJson)
            .putLong(KEY_CRASH_TIME, System.currentTimeMillis())
            .commit()

        Log.e(TAG, "崩溃日志已保存: ${throwable.javaClass.simpleName}: ${throwable.message}")
    }

    private fun reportPendingCrash() {
        // Reporting needs both a stored log and a non-zero crash time; otherwise nothing happens.
        val log = sharedPreferences.getString(KEY_CRASH_LOG, null) ?: return
        val crashTime = sharedPreferences.getLong(KEY_CRASH_TIME, 0)
        if (crashTime == 0L) return

        var retryCount = sharedPreferences.getInt(KEY_CRASH_RETRY_COUNT, 0)
        // With MAX_CRASH_RETRIES at 5, launches one to five raise the count to 1 through 5 and try
        // to upload; the sixth launch sees 5 and deletes everything.
        if (retryCount >= MAX_CRASH_RETRIES) {
            Log.w(TAG, "崩溃日志已重试${MAX_CRASH_RETRIES}次，放弃上报")
            sharedPreferences.edit().remove(KEY_CRASH_LOG).remove(KEY_CRASH_TIME).remove(KEY_CRASH_RETRY_COUNT).apply()
            return
        }

        // 上报前先递增重试计数
        sharedPreferences.edit().putInt(KEY_CRASH_RETRY_COUNT, ++retryCount).apply()

        Log.i(TAG, "检测到上次崩溃日志，准备上报（第${retryCount}次）...")

        // The upload runs 2000 ms later on the main looper. The callback clears all three keys
        // only on success, so a failed upload is retried on a later launch.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                ApiClient.reportCrash(log) { success ->
                    if (success) {
                        Log.i(TAG, "崩溃日志上报成功")
                        sharedPreferences.edit().remove(KEY_CRASH_LOG).remove(KEY_CRASH_TIME).remove(KEY_CRASH_RETRY_COUNT).apply()
                    } else {
                        Log.w(TAG, "崩溃日志上报失败，将在下次启动重试")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "崩溃日志上报异常", e)
            }
        }, 2000)
    }

    fun saveDeviceInfo(deviceCode: String, deviceId: Int, deviceName: String) {
        sharedPreferences.edit().apply {
            putString("device_code", deviceCode)
            putInt("device_id", deviceId)
            putString("device_name", deviceName)
            apply()
        }
    }

    /**
     * An empty string means not activated, and isActivated depends on this.
     */
    fun getDeviceCode(): String {
        return sharedPreferences.getString("device_code", "") ?: ""
    }

    /**
     * 0 is returned when no id has been stored.
     */
    fun getSavedDeviceId(): Int {
        return sharedPreferences.getInt("device_id", 0)
    }

    fun getDeviceName(): String {
        return sharedPreferences.getString("device_name", "") ?: ""
    }

    fun isActivated(): Boolean {
        return getDeviceCode().isNotEmpty()
    }

    fun clearDeviceInfo() {
        sharedPreferences.edit().apply {
            remove("device_code")
            remove("device_id")
            remove("device_name")
            apply()
        }
    }
}
