/*
 * Sends a heartbeat through ApiClient every 30 seconds from a main-looper timer, and skips the
 * request when there is no device code or no network. Replies are posted back to that looper. Data
 * from a success goes to onHeartbeatResponse, and a nonzero code may call retryLoadTasks; both
 * first check isActivityValid. heartbeatRunnable is shared by startHeartbeat, stopHeartbeat and
 * isRunning.
 */
package com.xiaomi.tvdisplay

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

// 心跳管理器：每30秒向服务端发送心跳
class HeartbeatManager(
    private val deviceCodeProvider: () -> String,
    private val networkAvailabilityChecker: () -> Boolean,
    private val heartbeatCallback: HeartbeatCallback
) {
    private val handler = Handler(Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null

    // 启动心跳定时任务
    fun startHeartbeat() {
        heartbeatRunnable = object : Runnable {
            override fun run() {
                val code = deviceCodeProvider()
                // An empty code or no network skips only the request, and the run still
                // reschedules itself below.
                if (code.isNotEmpty() && networkAvailabilityChecker()) {
                    ApiClient.heartbeat(code) { apiResp ->
                        if (apiResp == null) {
                            // A null reply is only logged and is not retried.
                            Log.w(TAG, "[心跳] 无响应（网络异常）")
                        } else if (apiResp.code != 0) {
                            Log.w(TAG, "[心跳] 服务端返回异常: code=${apiResp.code}, msg=${apiResp.msg}")
                            handler.post {
                                // A retry runs only while the activity is valid and the callback
                                // asks for one.
                                if (heartbeatCallback.isActivityValid() && heartbeatCallback.shouldRetryLoadTasks()) {
                                    heartbeatCallback.retryLoadTasks()
                                }
                            }
                        } else {
                            apiResp.data?.let { data ->
                                // 回调前验证Activity状态
                                handler.post {
                                    if (heartbeatCallback.isActivityValid()) {
                                        heartbeatCallback.onHeartbeatResponse(data)
                                    }
                                }
                            }
                        }
                    }
                } else if (!networkAvailabilityChecker()) {
                    // The network is checked a second time here, so an empty code with the network
                    // up logs nothing.
                    Log.d(TAG, "[心跳] 跳过（无网络）")
                }
                // 持续定时循环
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
        // 首次心跳也延迟30秒后执行
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    // 停止心跳定时任务
    fun stopHeartbeat() {
        // This removes only the pending timer run. A reply already in flight still posts its
        // callback, which is guarded by isActivityValid.
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    // 保存最后心跳时间到SharedPreferences
    fun saveHeartbeatTime(sharedPreferences: SharedPreferences) {
        sharedPreferences.edit().putLong(CACHE_KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    // 检查心跳是否正在运行
    fun isRunning(): Boolean = heartbeatRunnable != null

    companion object {
        private const val TAG = "HeartbeatManager"
        /**
         * The same interval is used for the first delay and for each repeat, so the first
         * heartbeat goes out 30 seconds after startHeartbeat.
         */
        private const val HEARTBEAT_INTERVAL = 30_000L // 每30秒
        private const val CACHE_KEY_HEARTBEAT = "last_heartbeat_time"
    }
}
