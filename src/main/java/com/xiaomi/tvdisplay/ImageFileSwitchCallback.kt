/*
 * Runs after an image download completes: unless the activity says player work is no longer safe,
 * it rebinds the holder through the adapter for this task and logs the switch.
 */
package com.xiaomi.tvdisplay

import java.io.File

internal class ImageFileSwitchCallback(
        private val activity: DisplayActivity,
        private val task: ImageTask,
        private val adapter: DisplayActivity.MediaPagerAdapter,
        private val holder: DisplayActivity.MediaPagerAdapter.ImageViewHolder
) : ((File) -> Unit) {
    override fun invoke(localFile: File) {
        // Activity 已销毁时不再操作 View
        if (!activity.isSafeForPlayer()) {
            android.util.Log.d(
                    "DisplayActivity",
                    "图片下载回调已取消：Activity已销毁，imageId=${task.imageId}"
            )
            return
        }
        // 重新绑定以加载已下载的本地文件
        adapter.bindImage(holder, task)
        android.util.Log.d("DisplayActivity", "图片切换到本地文件：imageId=${task.imageId}")
    }
}
