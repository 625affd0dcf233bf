/*
 * Binds a list of ImageTask items into a RecyclerView, where each position shows either a still
 * image or a video, chosen by the task's type string. Images go through a Glide request sized to
 * the given maximums. When the image is ready, the activity applies rotation and flips, and
 * directional fit modes get a hand-built matrix. Videos get a fresh ExoPlayer on each bind, and
 * its listener reports end, error and start of playback back through the activity's handler. With
 * no cached file, both paths load the remote URL and ask the activity to download in the
 * background, and the completion callback only acts if the holder still shows the same task.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File

/**
 * 多媒体列表适配器：图片用 Glide 加载，视频用 ExoPlayer 播放。
 *
 * 说明：
 * 1. 本地无缓存时先播放远程资源，同时后台下载，下载完成后切换到本地文件。
 * 2. 视频切换到本地文件时保存并恢复现有的 playerListener。
 */
class MediaPagerAdapter(
    private val activity: DisplayActivity,
    private val items: List<ImageTask>,
    private val imageMaxWidth: Int,
    private val imageMaxHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "MediaPagerAdapter"
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any task type
     * other than exactly "video" maps to the image layout.
     */
    private val VIEW_TYPE_IMAGE = 0
    private val VIEW_TYPE_VIDEO = 1

    override fun getItemViewType(position: Int): Int {
        return if (items[position].type == "video") VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself once the
     * holder is returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_VIDEO) {
            val view = activity.layoutInflater.inflate(R.layout.item_video, parent, false)
            VideoViewHolder(view)
        } else {
            val view = activity.layoutInflater.inflate(R.layout.item_image, parent, false)
            ImageViewHolder(view)
        }
    }

    /**
     * Dispatches on the holder's class, which onCreateViewHolder chose from the view type, and
     * then asks the activity to preload around the bound position for both kinds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val task = items[position]
        if (holder is ImageViewHolder) {
            bindImage(holder, task)
        } else if (holder is VideoViewHolder) {
            holder.bind(task)
        }
        // 预加载相邻媒体
        activity.preloadNearbyMedia(position)
    }

    /**
     * Recycling undoes what binding started: image holders get their Glide target cleared, and
     * video holders release their ExoPlayer and drop the listener.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ImageViewHolder) {
            // 仅在 Activity 未被标记销毁、且 Activity 仍存活时才调用 Glide.with()
            // 避免在 Activity 已销毁时进入 RequestManagerRetriever 错误路径
            try {
                if (!activity.isExplicitlyDestroying) {
                    // Clearing cancels any pending load for this ImageView, so a late result
                    // cannot land on a holder that is reused for another task.
                    Glide.with(activity).clear(holder.imageView)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Glide.clear 异常（可能Activity已销毁）", e)
            }
        } else if (holder is VideoViewHolder) {
            // releasePlayer also nulls player, so delayed work posted by the old listener finds no
            // player and returns.
            holder.releasePlayer()
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Prefers the cached file from cacheManager; otherwise loads imageUrl, and returns early with
     * no request and no download when imageUrl is null.
     */
    private fun bindImage(holder: ImageViewHolder, task: ImageTask) {
        val localFile = activity.cacheManager.getLocalFile(task)
        val glideRequest = if (localFile != null) {
            Glide.with(activity).load(localFile)
        } else {
            val url = task.imageUrl ?: return
            // 支持相对URL
            val fullUrl = if (!url.startsWith("http")) {
                TVDisplayApplication.instance.apiBaseUrl + url
            } else {
                url
            }
            Glide.with(activity).load(fullUrl)
        }

        // A null fitMode is treated as cover, which skips the matrix step in applyFitMode.
        val fitMode = task.fitMode ?: "cover"

        // 构建 Glide 请求：强制 override 到最大尺寸，避免原图显示
        val request = glideRequest
            .placeholder(ColorDrawable(0xFF443F37.toInt()))
            .error(ColorDrawable(0xFFDC2626.toInt()))
            .override(imageMaxWidth, imageMaxHeight)
        // 根据展示方式选择缩放：cover 居中裁剪，其余完整显示（方向类由 applyFitMode 裁剪对齐）
        when (fitMode) {
            "cover" -> request.centerCrop()
            else -> request.fitCenter()
        }
        // A CustomViewTarget is used so the ready drawable can be post-processed; the loading,
        // failure and clear callbacks just show the placeholder or error ColorDrawable that Glide
        // passes in.
        request.into(object : CustomViewTarget<ImageView, Drawable>(holder.imageView) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    holder.imageView.setImageDrawable(resource)
                    // A per-task rotation overrides the activity-wide currentRotation, and unset
                    // flips default to 0.
                    val rot = task.imageRotation ?: activity.currentRotation
                    val fh = task.flipH ?: 0
                    val fv = task.flipV ?: 0
                    // The transform runs before applyFitMode, which may then switch scaleType to
                    // MATRIX for directional modes.
                    activity.applyImageTransform(holder.imageView, rot, fh, fv)
                    // 根据展示方式设置 matrix
                    applyFitMode(holder.imageView, fitMode)
                }
                override fun onResourceLoading(placeholder: Drawable?) = view.setImageDrawable(placeholder)
                override fun onLoadFailed(errorDrawable: Drawable?) = view.setImageDrawable(errorDrawable)
                override fun onResourceCleared(placeholder: Drawable?) = view.setImageDrawable(placeholder)
            })

        // 边播边下：本地无文件时触发后台下载，完成后重新绑定本地文件
        if (localFile == null) {
            // The callback rebinds the same holder, but only while it still shows this task.
            activity.downloadWhilePlaying(task) { _ ->
                if (!activity.isSafeForPlayer()) {
                    Log.d(TAG, "图片下载回调已取消：Activity已销毁，imageId=${task.imageId}")
                    return@downloadWhilePlaying
                }
                // bindingAdapterPosition is -1 once the holder is recycled, so getOrNull returns
                // null, which never equals the task; a holder rebound to a different task also
                // fails the equals check and is left alone.
                if (items.getOrNull(holder.bindingAdapterPosition) != task) return@downloadWhilePlaying
                // The rebind relies on getLocalFile now returning the downloaded file, so Glide
                // loads it from disk.
                bindImage(holder, task)
                Log.d(TAG, "图片切换到本地文件：imageId=${task.imageId}")
            }
        }
    }

    /**
     * 根据展示方式设置 ImageView 的显示方式
     * cover/contain: 不做处理，由 Glide 的缩放方式决定
     * top/bottom/left/right: 裁剪对应区域，并保持填满屏幕
     */
    private fun applyFitMode(imageView: ImageView, fitMode: String) {
        // Only cover and contain rely solely on Glide's scaling; every other string, including
        // unknown ones, takes the matrix path and is centred on the axis it does not name.
        if (fitMode == "cover" || fitMode == "contain") return

        // 已经是 MATRIX 模式则不再重复设置
        if (imageView.scaleType == ImageView.ScaleType.MATRIX) return

        val drawable = imageView.drawable ?: return
        val imgW = drawable.intrinsicWidth.toFloat()
        val imgH = drawable.intrinsicHeight.toFloat()
        val viewW = imageView.width.toFloat()
        val viewH = imageView.height.toFloat()

        // Returns when the drawable has no intrinsic size (a ColorDrawable reports -1) or the view
        // has not been laid out yet (width or height 0).
        if (imgW <= 0 || imgH <= 0 || viewW <= 0 || viewH <= 0) return

        // Takes the larger ratio so the image covers the view: a 1000×500 image in a 1920×1080
        // view gives max(1.92, 2.16) = 2.16, which scales it to 2160×1080.
        val scale = maxOf(viewW / imgW, viewH / imgH)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        
        // Centred offsets for that example: x = (1920 - 2160) / 2 = -120 and y = (1080 - 1080) / 2
        // = 0.
        val xOffset = (viewW - imgW * scale) / 2f
        val yOffset = (viewH - imgH * scale) / 2f

        // "left" pins the left edge at 0, and "right" shifts by 1920 - 2160 = -240 so the right
        // edge meets the view; top and bottom do the same vertically, while the other axis stays
        // centred.
        val finalXOffset = when (fitMode) {
            "left" -> 0f
            "right" -> viewW - imgW * scale
            else -> xOffset
        }
        val finalYOffset = when (fitMode) {
            "top" -> 0f
            "bottom" -> viewH - imgH * scale
            else -> yOffset
        }

        // postTranslate comes after setScale, so the offsets are in view pixels rather than being
        // scaled again.
        matrix.postTranslate(finalXOffset, finalYOffset)
        imageView.imageMatrix = matrix
        // ImageView honours imageMatrix only in MATRIX mode, so this switch is what makes the crop
        // visible.
        imageView.scaleType = ImageView.ScaleType.MATRIX
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv_image)
    }

    /**
     * 视频 ViewHolder
     *
     * - 构建 ExoPlayer 时统一配置 DefaultRenderersFactory
     * - 释放播放器时保存 playerListener，切换本地文件时恢复
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        /**
         * Null between releasePlayer and the next bind or switch; delayed callbacks read this
         * field when they run, so they act on the current player rather than the one that posted
         * them.
         */
        var player: ExoPlayer? = null
        /**
         * True while the current media item is a local file; it stops switchToLocalFile from
         * swapping twice and selects the recovery branch in onPlayerError.
         */
        private var isPlayingLocal = false
        /**
         * The single listener created by bind; switchToLocalFile carries it over to the rebuilt
         * player, and releasePlayer drops it.
         */
        private var playerListener: Player.Listener? = null

        /**
         * Decoder fallback lets ExoPlayer try another decoder when initialising the preferred one
         * fails.
         */
        private fun createRenderersFactory(context: Context): DefaultRenderersFactory {
            return DefaultRenderersFactory(context).apply {
                setEnableDecoderFallback(true)
            }
        }

        private fun buildPlayer(context: Context): ExoPlayer {
            val factory = createRenderersFactory(context)
            return ExoPlayer.Builder(context, factory).build()
        }

        /**
         * Tears down any previous player first, so a reused holder never drives two players. It
         * then sets the media item, repeat mode and playWhenReady, calls prepare, and only after
         * that attaches the listener.
         */
        fun bind(task: ImageTask) {
            releasePlayer()
            isPlayingLocal = false
            
            val context = itemView.context
            player = buildPlayer(context)
            
            playerView.player = player

            // Rotating videos start muted; looping always/single ones keep the default volume, and
            // onIsPlayingChanged raises the muted ones to 1 once playback starts.
            val isAlways = task.displayMode == "always"
            val isSingle = items.size == 1

            player?.apply {
                if (!isAlways && !isSingle) {
                    volume = 0f
                }
            }

            val localFile = activity.cacheManager.getLocalFile(task)
            if (localFile != null) {
                isPlayingLocal = true
                player?.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
                Log.d(TAG, "视频播放本地文件：imageId=${task.imageId}")
            } else {
                // With no cached file and no imageUrl, bind returns here, before repeat mode,
                // prepare and the listener are set.
                val url = task.imageUrl ?: return
                val fullUrl = if (url.startsWith("http")) url
                else TVDisplayApplication.instance.apiBaseUrl + url
                player?.setMediaItem(MediaItem.fromUri(fullUrl))
                Log.d(TAG, "视频播放远程URL（边播边下载）：imageId=${task.imageId}")
                // The callback swaps sources only while this holder still shows the same task,
                // using the same -1 position check as the image path.
                activity.downloadWhilePlaying(task) { file ->
                    if (items.getOrNull(bindingAdapterPosition) == task) switchToLocalFile(file, task)
                }
            }

            // 常驻或唯一的视频循环播放
            if (isAlways || isSingle) {
                // Only looping items repeat; for the others, STATE_ENDED reaches the listener
                // below.
                player?.repeatMode = Player.REPEAT_MODE_ONE
            }

            player?.playWhenReady = true
            player?.prepare()

            playerListener = object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED ||
                            playbackState == Player.STATE_IDLE) {
                            // Work is posted to the activity's handler, which rechecks
                            // isSafeForPlayer and reads the position when the task runs.
                            activity.handler.post {
                                if (!activity.isSafeForPlayer()) return@post
                                when (playbackState) {
                                    Player.STATE_ENDED -> {
                                        // The task is looked up again by position instead of being
                                        // captured from bind, so it reflects the holder's binding
                                        // at that moment.
                                        val pos = bindingAdapterPosition
                                        val currentItem = items.getOrNull(pos) ?: return@post
                                        
                                        if (currentItem.displayMode == "always" || items.size == 1) {
                                            // 检测 REPEAT_MODE_ONE 是否生效
                                            // 如果未生效，延迟 300ms 手动重新播放
                                            activity.handler.postDelayed({
                                                if (!activity.isSafeForPlayer()) return@postDelayed
                                                try {
                                                    val p = player ?: return@postDelayed
                                                    // The state is checked after the delay, so if
                                                    // REPEAT_MODE_ONE already restarted playback nothing
                                                    // happens.
                                                    if (p.playbackState == Player.STATE_ENDED) {
                                                        Log.d(TAG, "[Always] REPEAT_MODE_ONE 未生效，手动 seekTo(0)")
                                                        p.seekTo(0)
                                                        p.playWhenReady = true
                                                    }
                                                } catch (e: Exception) {
                                                    Log.w(TAG, "[Always] 手动重新播放失败", e)
                                                }
                                            }, 300)
                                        } else {
                                            // 普通视频播放完：duration<=0 时主动跳到下一个
                                            if (currentItem.duration <= 0) {
                                                activity.navigateToNext()
                                            }
                                            // duration>0 时不在此处跳过
                                        }
                                    }
                                    // STATE_IDLE passes the outer filter but triggers no action.
                                    Player.STATE_IDLE -> {
                                    }
                                }
                            }
                        }
                    }

                    // A local-file error retries once from the remote URL. Because isPlayingLocal
                    // is cleared first, a second error, or any error on a remote source, takes the
                    // skip branch and moves to the next item after 1000 ms.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}", error)
                        activity.handler.post {
                            if (!activity.isSafeForPlayer()) {
                                Log.d(TAG, "onPlayerError 回调已忽略：Activity已销毁")
                                return@post
                            }
                            
                            val pos = bindingAdapterPosition
                            val item = items.getOrNull(pos) ?: return@post
                            
                            // 本地文件播放失败时尝试从远程URL恢复
                            if (isPlayingLocal && item.imageUrl != null) {
                                Log.w(TAG, "本地文件播放失败，尝试远程URL恢复：imageId=${item.imageId}")
                                isPlayingLocal = false
                                val fullUrl = if (item.imageUrl.startsWith("http")) item.imageUrl
                                             else TVDisplayApplication.instance.apiBaseUrl + item.imageUrl
                                             
                                player?.let { p ->
                                    try {
                                        p.setMediaItem(MediaItem.fromUri(fullUrl))
                                        // prepare after setMediaItem leaves the error state;
                                        // playWhenReady is not touched, so playback resumes if it
                                        // was already requested.
                                        p.prepare()
                                        // 恢复音量设置
                                        val isAlways = item.displayMode == "always"
                                        val isSingle = items.size == 1
                                        // Looping always/single videos are audible, while rotating
                                        // ones stay at 0 until onIsPlayingChanged raises them.
                                        p.volume = if (isAlways || isSingle) 1f else 0f
                                    } catch (e: Exception) {
                                        Log.e(TAG, "恢复播放失败", e)
                                    }
                                }
                            } else {
                                // 无法恢复，跳过该视频
                                Log.w(TAG, "视频播放失败且无法恢复，跳到下一个：imageId=${item.imageId}")
                                // The delay is followed by a second isSafeForPlayer check, since
                                // the activity may be torn down in between.
                                activity.handler.postDelayed({
                                    if (activity.isSafeForPlayer()) {
                                        activity.navigateToNext()
                                    }
                                }, 1000)
                            }
                        }
                    }

                    // 开始播放后恢复音量，并预加载下一个媒体
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // This runs on every transition to playing, not just the first one, so
                        // each resume unmutes rotating videos and calls preloadNextMedia again.
                        super.onIsPlayingChanged(isPlaying)
                        if (isPlaying) {
                            activity.handler.post {
                                if (!activity.isSafeForPlayer()) return@post
                                val pos = bindingAdapterPosition
                                val currentItem = items.getOrNull(pos)
                                val isAlways = currentItem?.displayMode == "always"
                                val isSingle = items.size == 1
                                
                                if (!isAlways && !isSingle) {
                                    player?.volume = 1f
                                }
                                activity.preloadNextMedia()
                            }
                        }
                    }
                }
            // playerListener was assigned just above, so it is non-null here.
            player?.addListener(playerListener!!)
        }

        /**
         * 本地文件下载完成后，原地切换 MediaSource（不重建 ViewHolder）
         * 关键：切换时保存 playerListener 并在新 player 中恢复
         */
        fun switchToLocalFile(localFile: File, task: ImageTask) {
            // Does nothing if there is no player or the source is already local. Otherwise it
            // builds a new ExoPlayer rather than swapping the item on the old one, and carries
            // over the position, playWhenReady, repeat mode and listener.
            val oldPlayer = player ?: return
            if (isPlayingLocal) return

            // 保存当前播放状态
            val currentPositionMs = oldPlayer.currentPosition
            val wasPlaying = oldPlayer.playWhenReady
            val repeatModeBackup = oldPlayer.repeatMode
            // 保存 listener 以恢复
            val backupListener = playerListener
            
            // 释放当前 player（但保留 listener 引用）
            releasePlayerWithoutNullingListener()
            isPlayingLocal = true
            
            // 重建 player 并设置播放器
            player = buildPlayer(itemView.context)
            playerView.player = player
            
            // 恢复 listener
            if (backupListener != null) {
                player?.addListener(backupListener)
            }
            
            player?.apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
                repeatMode = repeatModeBackup
                prepare()
                // Seeks after prepare to the captured position, e.g. a remote stream at 12500 ms
                // resumes the local file at 12500 ms.
                seekTo(currentPositionMs)
                // Playback resumes only if it was requested before and the item view is still
                // attached to a parent.
                playWhenReady = wasPlaying && itemView.parent != null
                
                val isAlways = task.displayMode == "always"
                val isSingle = items.size == 1
                // A looping always/single video is audible, as in bind; a rotating one stays 0
                // and onIsPlayingChanged raises it once playback really starts.
                volume = if (isAlways || isSingle) 1f else 0f
            }
            Log.d(TAG, "视频切换到本地文件：imageId=${task.imageId}, position=${currentPositionMs}ms, repeatMode=$repeatModeBackup")
        }

        /**
         * Removes the listener before release, so no callback from this player reaches it, then
         * detaches PlayerView and nulls both fields.
         */
        fun releasePlayer() {
            playerListener?.let { player?.removeListener(it) }
            playerListener = null
            player?.release()
            player = null
            playerView.player = null
        }

        /**
         * Same as releasePlayer except that playerListener survives, which switchToLocalFile needs
         * in order to re-add it.
         */
        fun releasePlayerWithoutNullingListener() {
            playerListener?.let { player?.removeListener(it) }
            player?.release()
            player = null
            playerView.player = null
        }
    }
}
