/*
 * Keeps a pause flag and a start time, and drives the current page's video through
 * PlaybackControllerDelegate, which supplies the handler, the position, the view holders and
 * navigation. A delayed auto-switch runnable on its own main-looper handler calls navigateToNext.
 * The external start and toggle entry points cancel that runnable and autoPlayRunnable before any
 * updateStatus. The ensure, pause and resume methods fetch the current VideoViewHolder and probe
 * its ExoPlayer by reading its state inside try/catch. They act only when isSafeForPlayer holds
 * and the probe does not throw.
 */
package com.xiaomi.tvdisplay

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

// 播放控制器：管理图片轮播、视频自动切换与播放/暂停控制
class PlaybackController(private val delegate: PlaybackControllerDelegate) {
    // 播放状态追踪
    var isPaused = false
    /**
     * Wall-clock milliseconds, set only by startAutoPlayExternal.
     */
    var playbackStartTime = 0L

    // 自动轮播回调
    private var autoPlayRunnable: Runnable? = null

    // 视频自动切换
    private var videoAutoSwitchRunnable: Runnable? = null
    /**
     * Created lazily by scheduleVideoAutoSwitch and dropped by cancelVideoAutoSwitch.
     */
    private var videoAutoSwitchHandler: Handler? = null

    // 停止自动轮播
    fun stopAutoPlay() {
        autoPlayRunnable?.let { delegate.handler.removeCallbacks(it) }
    }

    // 视频自动切换：延迟切换到下一个媒体
    fun scheduleVideoAutoSwitch(delayMs: Long) {
        // Cancelling first keeps at most one switch pending. For example, schedule(5000) followed
        // by schedule(2000) navigates once, 2000 ms after the second call.
        cancelVideoAutoSwitch()
        if (videoAutoSwitchHandler == null) {
            videoAutoSwitchHandler = Handler(Looper.getMainLooper())
        }
        videoAutoSwitchRunnable = Runnable {
            // 自动切换到下一个媒体
            delegate.navigateToNext()
        }
        videoAutoSwitchHandler!!.postDelayed(videoAutoSwitchRunnable!!, delayMs)
    }

    // 取消视频自动切换调度
    fun cancelVideoAutoSwitch() {
        // The handler is dropped as well, so the next schedule creates a new one.
        videoAutoSwitchRunnable?.let { videoAutoSwitchHandler?.removeCallbacks(it) }
        videoAutoSwitchRunnable = null
        videoAutoSwitchHandler = null
    }

    // 视频播放完毕后自动切换到下一个
    fun onVideoPlaybackEnded() {
        delegate.runOnUiThread {
            // Safety is checked when the posted action runs, not when the video ended.
            if (isSafeForPlayer) {
                delegate.navigateToNext()
            }
        }
    }

    // 安全检查：Activity是否还在有效状态
    val isSafeForPlayer: Boolean
        get() = !delegate.isExplicitlyDestroying && !delegate.isReleased

    // 外部入口：开始自动播放
    fun startAutoPlayExternal() {
        stopAutoPlay()
        cancelVideoAutoSwitch()
        // isPaused is left unchanged here.
        playbackStartTime = System.currentTimeMillis()
        delegate.updateStatus()
    }

    // 外部入口：切换暂停/播放状态
    fun togglePauseExternal() {
        isPaused = !isPaused
        if (isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
        } else {
            // Resuming only refreshes the status; no timer is scheduled here.
            delegate.updateStatus()
        }
    }

    /**
     * 确保当前位置的视频处于播放状态（player.playWhenReady == true）。
     * ViewHolder 尚未就绪时延迟重试。
     *
     * @param retryCount 重试计数，防止无限递归
     */
    fun ensureCurrentVideoPlaying(retryCount: Int = 0) {
        if (!isSafeForPlayer) {
            Log.d(TAG, "[Always] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        try {
            // 安全访问 ViewHolder
            val holder = delegate.getVideoViewHolder(delegate.currentPosition)
            if (holder != null) {
                val rawPlayer = holder.player
                if (rawPlayer != null) {
                    // 检查 player 是否已释放
                    val isValid = try {
                        // Any exception while reading the state marks the player as released.
                        if (rawPlayer.playbackState == Player.STATE_IDLE) rawPlayer.isPlaying
                        true
                    } catch (e: Exception) {
                        false
                    }
                    val player: ExoPlayer? = if (isValid) rawPlayer else null
                    // Only a player that is not already set to play is changed.
                    if (player != null && !player.playWhenReady) {
                        player.playWhenReady = true
                        Log.d(TAG, "[Always] 恢复视频播放")
                    }
                }
            } else if (retryCount < 3) {
                // ViewHolder 尚未绑定完成，延迟重试（最多3次，间隔 100ms×(retryCount+1)）
                val delayMs = 100L * (retryCount + 1)
                // Retries wait 100, 200 and 300 ms for retryCount 0, 1 and 2. After the third
                // retry, a missing holder is given up silently.
                Log.d(TAG, "[Always] ViewHolder尚未就绪，${delayMs}ms后重试 (${retryCount + 1}/3)")
                delegate.handler.postDelayed({
                    if (isSafeForPlayer) ensureCurrentVideoPlaying(retryCount + 1)
                }, delayMs)
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Always] ensureCurrentVideoPlaying 异常", e)
            // 安全重试
            if (retryCount < 2) {
                // Failures retry after 150 ms while retryCount is below 2, and they share the
                // counter with the holder retries above.
                delegate.handler.postDelayed({
                    if (isSafeForPlayer) ensureCurrentVideoPlaying(retryCount + 1)
                }, 150L)
            }
        }
    }

    /**
     * 暂停当前页面的视频播放器。
     */
    fun pauseCurrentVideo() {
        if (!isSafeForPlayer) {
            Log.d(TAG, "[Pause] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        // 安全访问 player：直接获取 holder
        val player: ExoPlayer
        try {
            // A missing holder or player makes this return silently.
            val holder = delegate.getVideoViewHolder(delegate.currentPosition) ?: return
            player = holder.player ?: return
        } catch (e: Exception) {
            Log.w(TAG, "[Pause] pauseCurrentVideo 异常", e)
            return
        }
        try {
            // 检查 player 是否已释放
            var isValid = false
            try {
                // The value is read only as a probe and is not used.
                player.playbackState
                isValid = true
            } catch (e: Exception) {
                // player 已释放
            }
            // Only a player that is currently playing is paused.
            if (isValid && player.isPlaying) {
                player.pause()
                Log.d(TAG, "[Pause] 已暂停视频播放器")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Pause] pauseCurrentVideo 异常", e)
        }
    }

    /**
     * 恢复当前页面的视频播放器。
     */
    fun resumeCurrentVideo() {
        if (!isSafeForPlayer) {
            Log.d(TAG, "[Resume] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        // 安全访问 player：直接获取 holder
        val player: ExoPlayer
        try {
            val holder = delegate.getVideoViewHolder(delegate.currentPosition) ?: return
            player = holder.player ?: return
        } catch (e: Exception) {
            Log.w(TAG, "[Resume] resumeCurrentVideo 异常", e)
            return
        }
        try {
            // 检查 player 是否已释放
            var isValid = false
            try {
                player.playbackState
                isValid = true
            } catch (e: Exception) {
                // player 已释放
            }
            if (isValid) {
                // 设置 playWhenReady 并调用 play()
                player.playWhenReady = true
                player.play()
                Log.d(TAG, "[Resume] 已恢复视频播放器")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Resume] resumeCurrentVideo 异常", e)
        }
    }

    companion object {
        private const val TAG = "PlaybackController"
    }
}
