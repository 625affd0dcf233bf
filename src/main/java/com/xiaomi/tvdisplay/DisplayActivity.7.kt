/*
 * Shows a list of image and video tasks, one page per item, through a RecyclerView adapter. Each
 * item plays from a cached local file when one exists. Otherwise it loads a remote URL, resolved
 * against the API base URL when relative, and starts a download so that later binds can use the
 * local copy. Videos get a new ExoPlayer on every bind, and that player is swapped for one reading
 * the local file once its download finishes. The isExplicitlyDestroying flag stops Glide clearing,
 * item refreshes and error logging during teardown, and cacheManager must be assigned before any
 * bind or preload runs.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.xiaomi.tvdisplay.cache.CacheManager
import java.io.File

class DisplayActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DisplayActivity"
    }

    /**
     * The playlist and the index of the item on screen; preloadNextMedia wraps the index modulo
     * the list size.
     */
    private var tasks: MutableList<ImageTask> = mutableListOf()
    private var currentPosition = 0

    /**
     * Marked volatile so that a write on one thread is seen by the download callbacks and player
     * listeners that check it.
     */
    @Volatile
    private var isExplicitlyDestroying = false

    /**
     * Read by every bind and preload; any access before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cacheManager: CacheManager

    // ═══════════════════════════════════════════════════
    // 预加载
    // ═══════════════════════════════════════════════════

    private fun preloadNextMedia() {
        if (!isSafeForPlayer()) return
        // With zero or one task there is no other item to fetch.
        if (tasks.size <= 1) return
        // The index wraps to the start: with 3 tasks and currentPosition 2, nextIdx is (2+1)%3 =
        // 0.
        val nextIdx = (currentPosition + 1) % tasks.size
        val nextTask = tasks.getOrNull(nextIdx) ?: return
        val cached = cacheManager.getLocalFile(nextTask)
        // Already cached, so no download is started.
        if (cached != null) return
        downloadWhilePlaying(nextTask)
    }

    /**
     * Declared inner so it can reach the activity's cacheManager, layoutInflater and download
     * helper. A type of "video" selects the video layout, and any other type, including null, gets
     * the image layout.
     */
    inner class MediaPagerAdapter(private val items: List<ImageTask>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_TYPE_IMAGE = 0
        private val VIEW_TYPE_VIDEO = 1

        override fun getItemViewType(position: Int): Int {
            return if (items[position].type == "video") VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_VIDEO) {
                val view = layoutInflater.inflate(R.layout.item_video, parent, false)
                VideoViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.item_image, parent, false)
                ImageViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val task = items[position]
            when (holder) {
                is ImageViewHolder -> bindImage(holder, task)
                is VideoViewHolder -> holder.bind(task)
            }
            // Every bind passes its position on for neighbour preloading.
            preloadNearbyMedia(position)
        }

        /** 回收时释放视图资源，防内存泄漏 */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            when (holder) {
                is ImageViewHolder -> {
                    // 清除 Glide 请求，释放 Bitmap 内存
                    try {
                        // Once teardown has begun, clearing is skipped, and any exception from
                        // Glide is logged instead of thrown.
                        if (!isExplicitlyDestroying) {
                            Glide.with(this@DisplayActivity).clear(holder.imageView)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Glide.clear 异常（可能Activity已销毁）", e)
                    }
                }
                is VideoViewHolder -> holder.releasePlayer()
            }
        }

        override fun getItemCount(): Int = items.size

        private fun bindImage(holder: ImageViewHolder, task: ImageTask) {
            // A cached file wins. Otherwise a URL that does not start with "http" (https also
            // matches) is prefixed with the base URL, so "/img/a.jpg" becomes base + "/img/a.jpg".
            // A task with neither a cached file nor a URL binds nothing.
            val localFile = cacheManager.getLocalFile(task)

            val requestBuilder: RequestBuilder<Drawable> = if (localFile != null) {
                Glide.with(this@DisplayActivity).load(localFile)
            } else {
                val imageUrl = task.imageUrl ?: return
                val fullUrl = if (!imageUrl.startsWith("http")) {
                    "${TVDisplayApplication.getInstance().getApiBaseUrl()}$imageUrl"
                } else {
                    imageUrl
                }
                Glide.with(this@DisplayActivity).load(fullUrl)
            }

            // A null fitMode means cover. Decoding is bounded to 1920x1080. The four directional
            // modes are center-cropped first and then repositioned by applyFitMode once the
            // drawable is ready, and unknown modes fall back to fitCenter.
            val fitMode = task.fitMode ?: "cover"
            val transform = requestBuilder
                .placeholder(ColorDrawable(0xFF443F37.toInt()))
                .error(ColorDrawable(0xFFDC2626.toInt()))
                .override(1920, 1080)

            when (fitMode) {
                "contain" -> transform.fitCenter()
                "cover"   -> transform.centerCrop()
                "left"    -> transform.centerCrop()
                "right"   -> transform.centerCrop()
                "top"     -> transform.centerCrop()
                "bottom"  -> transform.centerCrop()
                else      -> transform.fitCenter()
            }

            transform.into(object : DrawableImageViewTarget(holder.imageView) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    super.onResourceReady(resource, transition)
                    // 图片就绪后按 fitMode 方向重新定位
                    applyFitMode(holder.imageView, fitMode)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Log.w(TAG, "图片加载失败：imageId=${task.imageId}")
                }
            })

            // Only network-loaded images start a download. The refresh runs on the UI thread and
            // only if the holder is still bound to the same task. For example, if the holder was
            // recycled to another task, its position maps to a different item and no refresh
            // happens, so the rebind that switches to the local file only happens where it
            // applies.
            if (localFile == null) {
                downloadWhilePlaying(task) { _ ->
                    // 下载完成后刷新仍在显示该任务的条目，改用本地文件
                    runOnUiThread {
                        val position = holder.bindingAdapterPosition
                        if (!isExplicitlyDestroying && position != RecyclerView.NO_POSITION &&
                            items.getOrNull(position) == task
                        ) {
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        }

        /**
         * 对于 left/right/top/bottom 这种非标准 fitMode，用 Matrix 手动定位图片，
         * 让图片按对应方向对齐显示（等比例缩放填满容器）。
         */
        private fun applyFitMode(imageView: ImageView, fitMode: String) {
            // Only left, right, top and bottom reach the matrix code.
            if (fitMode == "cover" || fitMode == "contain") return
            if (imageView.scaleType == ImageView.ScaleType.MATRIX) return

            val drawable = imageView.drawable ?: return
            val drawW = drawable.intrinsicWidth.toFloat()
            val drawH = drawable.intrinsicHeight.toFloat()
            val viewW = imageView.width.toFloat()
            val viewH = imageView.height.toFloat()

            // A view that is not laid out yet has zero size, and a drawable without an intrinsic
            // size (such as a ColorDrawable, which reports -1) cannot be scaled, so both are
            // skipped.
            if (drawW <= 0 || drawH <= 0 || viewW <= 0 || viewH <= 0) return

            // 等比缩放到填满（centerCrop 效果但按方向偏移）
            val scale = maxOf(viewW / drawW, viewH / drawH)
            val scaledW = drawW * scale
            val scaledH = drawH * scale

            val matrix = Matrix()
            matrix.setScale(scale, scale)

            // Offsets are zero or negative because the scaled image covers the view. In the
            // example, "left" gives 0, "right" gives 1920-2160 = -240, and the centered value is
            // -120. The axis a mode does not name stays centered, so "left" is centered
            // vertically.
            val offX = when (fitMode) {
                "left"  -> 0f
                "right" -> viewW - scaledW
                else    -> (viewW - scaledW) / 2f
            }
            val offY = when (fitMode) {
                "top"    -> 0f
                "bottom" -> viewH - scaledH
                else     -> (viewH - scaledH) / 2f
            }

            matrix.postTranslate(offX, offY)
            imageView.imageMatrix = matrix
            imageView.scaleType = ImageView.ScaleType.MATRIX
        }

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.iv_image)
        }

        /**
         * Holds one player per bind and keeps the listener it added so that the listener can be
         * removed before the player is released.
         */
        inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var player: ExoPlayer? = null
            val playerView: PlayerView = itemView.findViewById(R.id.player_view)
            private var playerListener: Player.Listener? = null
            /** 标记当前是否在播放本地文件 */
            private var isPlayingLocal = false

            private fun createRenderersFactory(context: Context): DefaultRenderersFactory {
                return DefaultRenderersFactory(context).apply {
                    // Lets ExoPlayer try a lower-priority decoder if the preferred one fails to
                    // initialize.
                    setEnableDecoderFallback(true)
                }
            }

            private fun buildPlayer(context: Context): ExoPlayer {
                val renderersFactory = createRenderersFactory(context)
                return ExoPlayer.Builder(context, renderersFactory).build()
            }

            fun bind(task: ImageTask) {
                // Any earlier player is released first, so a rebound holder never runs two
                // players.
                releasePlayer()
                isPlayingLocal = false

                val ctx = itemView.context
                val newPlayer = buildPlayer(ctx)
                player = newPlayer
                playerView.player = newPlayer

                val isAlwaysMode = task.displayMode == "always"
                val isSingleItem = items.size == 1
                // The video is muted unless it is in "always" mode or is the only item; those same
                // two cases loop with REPEAT_MODE_ALL.
                if (!isAlwaysMode && !isSingleItem) {
                    newPlayer.setVolume(0f)
                }

                val localFile = cacheManager.getLocalFile(task)
                if (localFile != null) {
                    isPlayingLocal = true
                    newPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
                    Log.d(TAG, "视频播放本地文件：imageId=${task.imageId}")
                } else {
                    val videoUrl = task.imageUrl ?: return
                    val fullUrl = if (!videoUrl.startsWith("http")) {
                        "${TVDisplayApplication.getInstance().getApiBaseUrl()}$videoUrl"
                    } else {
                        videoUrl
                    }
                    newPlayer.setMediaItem(MediaItem.fromUri(fullUrl))
                    Log.d(TAG, "视频播放远程URL（边播边下载）：imageId=${task.imageId}")
                    // The callback posts to the item view, so the switch runs on the main thread.
                    downloadWhilePlaying(task) { file ->
                        // 下载完成后无缝切换到本地文件
                        itemView.post { switchToLocalFile(file, task) }
                    }
                }

                if (isAlwaysMode || isSingleItem) {
                    newPlayer.repeatMode = Player.REPEAT_MODE_ALL
                }
                // Setting playWhenReady before prepare starts playback as soon as enough media is
                // buffered.
                newPlayer.playWhenReady = true
                newPlayer.prepare()

                val listener = object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // Errors raised during teardown are ignored.
                        if (isExplicitlyDestroying) return
                        Log.w(TAG, "视频播放异常：isPlayingLocal=$isPlayingLocal", error)
                    }
                }
                playerListener = listener
                newPlayer.addListener(listener)
            }

            fun switchToLocalFile(localFile: File, task: ImageTask) {
                val p = player ?: return
                // This does nothing without a player or when the file is already local, so a
                // repeated download callback has no effect.
                if (isPlayingLocal) return

                // Position, playing state and repeat mode are read now because they are lost when
                // the old player is released.
                val position = p.currentPosition
                val wasPlaying = p.isPlaying
                val previousRepeatMode = p.repeatMode
                val listenerToKeep = playerListener
                releasePlayerWithoutNullingListener()

                isPlayingLocal = true

                val ctx = itemView.context
                val newPlayer = buildPlayer(ctx)
                player = newPlayer
                playerView.player = newPlayer

                if (listenerToKeep != null) {
                    newPlayer.addListener(listenerToKeep)
                }

                newPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
                newPlayer.repeatMode = previousRepeatMode
                newPlayer.prepare()
                // The seek restores the captured position. Playback resumes only if the video was
                // playing and the view is still attached to a parent.
                newPlayer.seekTo(position)
                newPlayer.playWhenReady = wasPlaying && itemView.parent != null

                val isAlwaysMode = task.displayMode == "always"
                val isSingleItem = items.size == 1
                val shouldBeAudible = isAlwaysMode || isSingleItem
                val shouldPause = !newPlayer.playWhenReady
                // A paused player is muted, otherwise volume follows the audible rule. An "always"
                // video that is still attached gets 1f, and the same video once detached gets 0f.
                newPlayer.volume = if (shouldPause) 0f else if (shouldBeAudible) 1f else 0f

                Log.d(
                    TAG,
                    "视频切换到本地文件：imageId=${task.imageId}, position=${position}ms, repeatMode=$previousRepeatMode"
                )
            }

            /**
             * Full reset: detaches the listener, releases the player and clears the view. The
             * method below keeps playerListener so that switchToLocalFile can add it to the new
             * player.
             */
            fun releasePlayer() {
                playerListener?.let { listener ->
                    player?.removeListener(listener)
                }
                playerListener = null
                player?.release()
                player = null
                playerView.player = null
            }

            fun releasePlayerWithoutNullingListener() {
                playerListener?.let { listener ->
                    player?.removeListener(listener)
                }
                player?.release()
                player = null
                playerView.player = null
            }
        }
    }
}
