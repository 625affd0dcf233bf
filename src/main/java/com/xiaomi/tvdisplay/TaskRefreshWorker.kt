/*
 * Sends one blocking heartbeat through ApiClient for a device with a stored code, and saves a
 * non-empty task list through TaskCacheManager; no stored code ends the work as success.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * 定时任务刷新（WorkManager，每15分钟）
 *
 * 在后台线程同步发送心跳，把最新任务列表写入任务缓存，供离线时回退使用。
 */
class TaskRefreshWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "TaskRefreshWorker"
    }

    override fun doWork(): Result {
        val deviceCode = TVDisplayApplication.instance.getDeviceCode()
        if (deviceCode.isEmpty()) return Result.success()

        val response = ApiClient.syncHeartbeat(deviceCode)
        // A missing reply or a nonzero code returns retry, so WorkManager runs the work again
        // after its backoff; when nothing came back, msg is logged as null.
        if (response == null || response.code != 0) {
            Log.w(TAG, "任务刷新失败：${response?.msg}")
            return Result.retry()
        }
        // As on the display, an empty server list never overwrites the cached tasks.
        response.data?.tasks?.takeIf { it.isNotEmpty() }?.let { TaskCacheManager.saveTasks(it) }
        Log.d(TAG, "任务刷新完成：${response.data?.tasks?.size ?: 0} 个任务")
        return Result.success()
    }
}
