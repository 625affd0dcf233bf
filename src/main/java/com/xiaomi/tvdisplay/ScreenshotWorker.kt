/*
 * Sets pending_screenshot to true in the app's shared preferences for a device with a stored code,
 * and takes no screenshot itself; both paths return success.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * 定时截图（WorkManager，每小时）
 *
 * 截图需要显示界面，后台无法截取：这里只置位 pending_screenshot，
 * 由 DisplayActivity 的定时检查执行截图并上传。
 */
class ScreenshotWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // With no stored code nothing is flagged, and success rather than retry keeps WorkManager
        // from running it again early.
        if (TVDisplayApplication.instance.getDeviceCode().isEmpty()) return Result.success()
        TVDisplayApplication.instance.sharedPreferences.edit()
            .putBoolean("pending_screenshot", true).apply()
        Log.d("ScreenshotWorker", "已标记待截图")
        return Result.success()
    }
}
