/*
 * Reacts to player events for one video page of the media pager, doing all work in runnables
 * posted to the activity's handler that first check isSafeForPlayer. An ended video either
 * advances the pager or, for an "always" task or a one-item list, is made to loop. An error
 * retries a local file from its remote URL or skips ahead. Once playback starts, it sets full
 * volume for rotating videos and preloads upcoming media.
 */
package com.xiaomi.tvdisplay

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class VideoPlayerListener(
    private val activity: DisplayActivity,
    private val holder: DisplayActivity.MediaPagerAdapter.VideoViewHolder,
    private val adapter: DisplayActivity.MediaPagerAdapter
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // IDLE gets past this check, but the posted work acts only on ENDED.
        if (state != Player.STATE_ENDED && state != Player.STATE_IDLE) return
        activity.handler.post {
            // Activity 已不可用时不再操作播放器
            if (!activity.isSafeForPlayer()) return@post
            if (state == Player.STATE_ENDED) {
                // An unbound holder (position -1) or a position past the list end gives null from
                // getOrNull and stops here.
                val pos = holder.bindingAdapterPosition
                val task = adapter.items.getOrNull(pos) ?: return@post
                // Rotating case: a non-"always" task in a list of two or more. A task with a
                // duration above 0 is not advanced here.
                if (task.displayMode != "always" && adapter.items.size != 1) {
                    // 未设置时长时，播完即跳到下一个 (only the shown video; a bound neighbour
                    // that ends unseen starts again when its page is shown)
                    if (task.duration <= 0 && pos == activity.currentPosition) {
                        activity.navigateToNext()
                    }
                } else {
                    // 常驻/单视频播放：延迟检查是否需要手动重新播放
                    activity.handler.postDelayed({
                        if (!activity.isSafeForPlayer()) return@postDelayed
                        try {
                            val p = holder.player ?: return@postDelayed
                            if (p.playbackState == Player.STATE_ENDED) {
                                android.util.Log.d(
                                        "DisplayActivity",
                                        "[Always] REPEAT_MODE_ONE 未生效，手动 seekTo(0)"
                                )
                                p.seekTo(0)
                                p.playWhenReady = true
                            }
                        } catch (e: Exception) {
                            android.util.Log.w("DisplayActivity", "[Always] 手动重新播放失败", e)
                        }
                    }, 300)
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        android.util.Log.e(
                "DisplayActivity",
                "ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}",
                error
        )
        activity.handler.post {
            // Activity 已销毁时直接忽略错误回调
            if (!activity.isSafeForPlayer()) {
                android.util.Log.d("DisplayActivity", "onPlayerError 回调已忽略：Activity已销毁")
                return@post
            }
            val pos = holder.bindingAdapterPosition
            val task = adapter.items.getOrNull(pos) ?: return@post

            // 本地文件播放失败时改用远程URL恢复，否则跳到下一个
            if (holder.isPlayingLocal && task.imageUrl != null) {
                android.util.Log.w(
                        "DisplayActivity",
                        "本地文件播放失败，尝试远程URL恢复：imageId=${task.imageId}"
                )
                // Cleared before retrying, so that a second failure on the remote URL falls into
                // the skip branch instead of retrying forever.
                holder.isPlayingLocal = false
                // The URL is built by plain concatenation with no added slash; anything starting
                // with "http", https included, is used as is.
                val remoteUrl =
                        if (task.imageUrl.startsWith("http")) task.imageUrl
                        else TVDisplayApplication.instance.apiBaseUrl.plus(task.imageUrl)
                val p = holder.player ?: return@post
                try {
                    p.setMediaItem(MediaItem.fromUri(remoteUrl))
                    p.prepare()
                    // Only "always" or single-item playback gets sound here; rotating videos
                    // restart muted until onIsPlayingChanged raises the volume.
                    p.volume =
                            if (task.displayMode == "always" || adapter.items.size == 1) 1f else 0f
                } catch (e: Exception) {
                    android.util.Log.e("DisplayActivity", "恢复播放失败", e)
                }
            } else {
                android.util.Log.w(
                        "DisplayActivity",
                        "视频播放失败且无法恢复，跳到下一个：imageId=${task.imageId}"
                )
                activity.handler.postDelayed(
                        { if (activity.isSafeForPlayer()) activity.navigateToNext() },
                        1000
                )
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            activity.handler.post {
                if (!activity.isSafeForPlayer()) return@post
                val task = adapter.items.getOrNull(holder.bindingAdapterPosition)
                val isAlways = task?.displayMode == "always"
                // Non-"always" videos in a multi-item list get full volume once they actually
                // play; "always" and single-item videos keep their current volume.
                if (!isAlways && adapter.items.size != 1) {
                    holder.player?.volume = 1f
                }
                // 预加载后续媒体
                activity.preloadNextMedia()
            }
        }
    }
}
