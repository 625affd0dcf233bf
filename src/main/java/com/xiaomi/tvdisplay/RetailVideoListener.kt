/*
 * Keeps a retail video item's cover image in step with playback. The cover is hidden once the
 * first video frame renders. It is shown again on a player error, or when the player goes idle or
 * ends, so the still image covers the slot whenever no video frame is on screen.
 */
package com.xiaomi.tvdisplay

import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class RetailVideoListener(
    private val holder: DisplayActivity.RetailAdapter.VideoViewHolder,
    private val item: PromotionItem
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        holder.ivImage.visibility = android.view.View.GONE
        android.util.Log.d("DisplayActivity", "[RetailVideo] 第一帧已渲染，隐藏封面 id=${item.id}")
    }

    override fun onPlayerError(error: PlaybackException) {
        android.util.Log.e(
                "DisplayActivity",
                "[RetailVideo] ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}",
                error
        )
        holder.ivImage.visibility = android.view.View.VISIBLE
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            holder.ivImage.visibility = android.view.View.VISIBLE
        }
    }
}
