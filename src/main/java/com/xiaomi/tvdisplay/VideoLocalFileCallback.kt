/*
 * Once a video's local file is ready, hands it to the holder so playback for this task switches to
 * that file.
 */
package com.xiaomi.tvdisplay

import java.io.File

internal class VideoLocalFileCallback(
        private val holder: DisplayActivity.MediaPagerAdapter.VideoViewHolder,
        private val task: ImageTask
) : ((File) -> Unit) {
    override fun invoke(localFile: File) {
        holder.switchToLocalFile(localFile, task)
    }
}
