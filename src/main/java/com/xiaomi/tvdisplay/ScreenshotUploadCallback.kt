/*
 * Wraps a screenshot upload result: logs it with the file name, and records the screenshot time on
 * the activity only on success. It then forwards the same result to the optional caller callback.
 */
package com.xiaomi.tvdisplay

import java.io.File

internal class ScreenshotUploadCallback(
        private val file: File,
        private val activity: DisplayActivity,
        private val callback: ((Boolean) -> Unit)?
) : ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {
        if (success) {
            android.util.Log.i("DisplayActivity", "截图上传成功 ${file.name}")
            activity.recordScreenshotTime()
        } else {
            android.util.Log.w("DisplayActivity", "截图上传失败 ${file.name}")
        }
        callback?.invoke(success)
    }
}
