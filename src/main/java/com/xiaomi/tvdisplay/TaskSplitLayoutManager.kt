/*
 * Builds a split screen of side-by-side or stacked zones inside the given FrameLayout, and each
 * zone loops through its own list of image or video tasks. showSplitLayout clears any earlier
 * layout and builds one FrameLayout per zone, holding an ImageView and a hidden PlayerView. It
 * records a ZoneState for the zone and loads its first task. loadZoneContent picks a task by index
 * and sends it to Glide for images or to a fresh ExoPlayer for videos, using a cached file under
 * the app's external files directory before the remote URL. Zones advance on a shared 15-second
 * Handler tick or when a non-repeating video ends, and both paths run through loadZoneContent.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File

/**
 * 拆件图布局管理器
 *
 * 在 FrameLayout 上动态创建 N 分屏或上下多屏显示。
 *
 * 每个分区独立加载并循环播放各自的图片/视频任务列表。
 * 切换间隔统一 15 秒。
 */
class TaskSplitLayoutManager(
    private val context: Context,
    private val container: FrameLayout
) {

    companion object {
        private const val TAG = "TaskSplitLayoutMgr"
    }

    /** 当前分区列表 */
    private var zones: MutableList<ZoneState> = mutableListOf()

    /** 自动切换 Handler（15 秒间隔） */
    private var handler: Handler? = null
    /**
     * Kept so stopAutoAdvance can remove this exact self-reposting runnable from the handler; it
     * is null when no rotation is scheduled.
     */
    private var autoAdvanceRunnable: Runnable? = null

    /** 切换间隔 ms */
    private val autoAdvanceIntervalMs = 15000L

    /** 全局填充模式 */
    private var globalFitMode: String = "cover"

    // ========== Public API ==========

    /**
     * 显示拆件图布局。
     *
     * @param splitInfo 解析后的分屏布局信息
     * @param taskHandler 用于投递任务的 Handler
     */
    fun showSplitLayout(splitInfo: SplitLayoutInfo, taskHandler: Handler) {
        // release() stops the earlier timer on the earlier handler; the handler stored after it
        // is used later for both auto-advance ticks and video-end callbacks.
        release()
        handler = taskHandler
        container.removeAllViews()

        // On null or empty zones it returns with the container already cleared but its visibility
        // left as it was.
        val zoneList = splitInfo.zones ?: return
        if (zoneList.isEmpty()) return

        container.visibility = View.VISIBLE
        // The fit mode comes only from the first task of the first zone and applies to every
        // zone's ImageView: "cover" gives CENTER_CROP, and anything else gives FIT_CENTER.
        globalFitMode = zoneList.firstOrNull()?.tasks?.firstOrNull()?.fitMode ?: "cover"

        val template = splitInfo.template
        // Any template other than "horizontal_split" gives a vertical stack.
        val isHorizontal = template == "horizontal_split"

        // 根据模式创建根 LinearLayout
        val rootLayout = LinearLayout(context).apply {
            orientation = if (isHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        // 创建每个分区
        for ((index, zoneInfo) in zoneList.withIndex()) {
            val tasks = zoneInfo.tasks ?: listOf()
            val zoneContainer = FrameLayout(context).apply {
                val params = if (isHorizontal) {
                    // A zero size on the split axis lets the weights divide the space, so weights
                    // 2 and 1 give two thirds and one third of the width.
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zoneInfo.weight.toFloat())
                } else {
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, zoneInfo.weight.toFloat())
                }
                layoutParams = params
                setBackgroundColor(Color.BLACK)
            }

            // ImageView（图片模式）
            val imageView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = if (globalFitMode == "cover") ImageView.ScaleType.CENTER_CROP
                else ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.BLACK)
            }
            zoneContainer.addView(imageView)

            // PlayerView（视频模式，隐藏）
            val playerView = PlayerView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                useController = false
                // It starts hidden, and the load methods swap its visibility with the ImageView.
                visibility = View.GONE
            }
            zoneContainer.addView(playerView)

            rootLayout.addView(zoneContainer)

            // The state is added before loadZoneContent runs, so the zone's index already exists
            // when it is looked up.
            zones.add(ZoneState(
                container = zoneContainer,
                imageView = imageView,
                playerView = playerView,
                exoPlayer = null,
                tasks = tasks,
                currentIndex = 0
            ))

            // 加载第一个任务
            loadZoneContent(index, 0)
        }

        container.addView(rootLayout)

        // 如果有分区有 ≥2 个任务，启动自动切换
        val hasRotation = zones.any { it.tasks.size > 1 }
        if (hasRotation) {
            startAutoAdvance()
        }

        Log.i(TAG, "分屏布局显示完成: template=$template, zones=${zones.size}")
    }

    /** 隐藏拆件图布局 */
    fun hide() {
        release()
        container.visibility = View.GONE
        container.removeAllViews()
    }

    /** 释放所有分区资源 */
    fun release() {
        // The timer stops before players are released, so a pending tick cannot load content into
        // zones that are being cleared.
        stopAutoAdvance()
        for (zone in zones) {
            zone.exoPlayer?.release()
            zone.exoPlayer = null
        }
        // Views are not removed here, so callers such as showSplitLayout and hide remove them.
        zones.clear()
    }

    fun isShowing(): Boolean {
        return container.visibility == View.VISIBLE && zones.isNotEmpty()
    }

    // ========== 分区内容加载 ==========

    /** 加载某个分区的指定索引任务 */
    private fun loadZoneContent(zoneIndex: Int, contentIndex: Int) {
        // Out-of-range indexes are ignored, for example a post that arrives after release has
        // cleared the zones.
        if (zoneIndex >= zones.size) return
        val zone = zones[zoneIndex]
        val tasks = zone.tasks

        // An empty task list just shows the black ImageView and pauses any player.
        if (tasks.isEmpty()) {
            zone.imageView?.visibility = View.VISIBLE
            zone.playerView?.visibility = View.GONE
            zone.exoPlayer?.pause()
            return
        }

        // A negative index counts from the end, so with 3 tasks -1 maps to 2, and other indexes
        // wrap, so 4 maps to 1.
        val safeIndex = if (contentIndex < 0) tasks.size + contentIndex
        else contentIndex % tasks.size
        val task = tasks[safeIndex]

        // 更新当前索引（ZoneState 是 data class，需要替换）
        val updatedZone = zone.copy(currentIndex = safeIndex)
        zones[zoneIndex] = updatedZone

        // Any type other than "video" is treated as an image.
        if (task.type == "video") {
            loadZoneVideo(updatedZone, task)
        } else {
            loadZoneImage(updatedZone, task)
        }
    }

    /** 加载图片到分区 */
    private fun loadZoneImage(zone: ZoneState, task: ImageTask) {
        // 切换到 ImageView，停止播放器
        zone.playerView?.visibility = View.GONE
        // pause keeps the player instance, which is released only when a new video loads in this
        // zone or on release.
        zone.exoPlayer?.pause()
        zone.imageView?.visibility = View.VISIBLE

        val imageView = zone.imageView ?: return
        // The cached file is used when it exists, otherwise the remote URL. With neither, the
        // ImageView keeps its previous image.
        val localFile = getLocalFile(task)
        if (localFile != null && localFile.exists()) {
            Glide.with(context).load(localFile).into(imageView)
        } else {
            val remoteUrl = task.imageUrl
            if (!remoteUrl.isNullOrEmpty()) {
                Glide.with(context).load(remoteUrl).into(imageView)
            }
        }
    }

    /** 加载视频到分区 */
    private fun loadZoneVideo(zone: ZoneState, task: ImageTask) {
        zone.imageView?.visibility = View.GONE
        zone.playerView?.visibility = View.VISIBLE

        val playerView = zone.playerView ?: return

        // 如果已有播放器，释放旧实例
        zone.exoPlayer?.release()

        // Each video load builds a new player, and this zone's previous one is released just
        // above.
        val player = ExoPlayer.Builder(context).build()
        // With REPEAT_MODE_ONE the item loops, so the end event below does not arrive, and the
        // timer also skips the zone while it plays.
        player.repeatMode = if (task.displayMode == "always") {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }

        // 监听结束事件 → 推进到下一个
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    // 按播放器实例查找分区，分区状态可能已被替换
                    val zoneIdx = zones.indexOfFirst { it.exoPlayer === player }
                    if (zoneIdx >= 0) {
                        val current = zones[zoneIdx]
                        // With one task, (0 + 1) % 1 is 0, so the same video loads again with a
                        // new player. Posting moves the reload out of the player's own callback.
                        val nextIndex = (current.currentIndex + 1) % current.tasks.size
                        handler?.post {
                            loadZoneContent(zoneIdx, nextIndex)
                        }
                    }
                }
            }
        })

        // indexOf matches by data-class equality the copy that loadZoneContent stored. The
        // replacement carries the player so the end listener can find the zone by identity.
        val zoneIdx = zones.indexOf(zone)
        if (zoneIdx >= 0) {
            zones[zoneIdx] = zone.copy(exoPlayer = player)
        }

        playerView.player = player
        val localFile = getLocalFile(task)
        val mediaItem: MediaItem
        // The cached file's absolute path is used when present, otherwise the task's remote URL.
        if (localFile != null && localFile.exists()) {
            mediaItem = MediaItem.fromUri(localFile.absolutePath)
        } else {
            val remoteUrl = task.imageUrl ?: return
            mediaItem = MediaItem.fromUri(remoteUrl)
        }
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
    }

    // ========== 自动循环切换 (15s) ==========

    private fun startAutoAdvance() {
        // Without a handler nothing is scheduled.
        val h = handler ?: return
        autoAdvanceRunnable = object : Runnable {
            override fun run() {
                for (i in 0 until zones.size) {
                    val zone = zones[i]
                    if (zone.tasks.size <= 1) continue
                    val cur = zone.tasks.getOrNull(zone.currentIndex)
                    // 视频正在播放或缓冲时不强制切换（由播放结束事件驱动）
                    if (cur?.type == "video" && zone.exoPlayer?.let { it.isPlaying || it.playbackState == Player.STATE_BUFFERING } == true) continue
                    // The index wraps, so with 3 tasks the tick after index 2 goes back to 0.
                    val next = (zone.currentIndex + 1) % zone.tasks.size
                    loadZoneContent(i, next)
                }
                // The runnable reposts itself on every run, so ticks continue every 15 seconds
                // until stopAutoAdvance removes it.
                h.postDelayed(this, autoAdvanceIntervalMs)
            }
        }
        h.postDelayed(autoAdvanceRunnable!!, autoAdvanceIntervalMs)
    }

    private fun stopAutoAdvance() {
        val h = handler
        val r = autoAdvanceRunnable
        if (h != null && r != null) {
            h.removeCallbacks(r)
        }
        autoAdvanceRunnable = null
    }

    // ========== Helpers ==========

    private fun getLocalFile(task: ImageTask): File? {
        val hash = task.fileHash
        // Without a hash there is no cache lookup, so callers fall back to the remote URL.
        if (hash.isNullOrEmpty()) return null
        val subdir = if (task.type == "video") "videos" else "images"
        val ext = getExtension(task)
        // For example, type "video", hash "ab12" and a URL ending in ".mp4" give videos/ab12.mp4
        // under the external files directory.
        return File(context.getExternalFilesDir(null), "$subdir/$hash$ext")
    }

    /**
     * The extension comes from the last dot in the URL. "pic.png" gives ".png", while
     * "pic.jpeg?x=1" becomes ".jpeg?" after take(6), fails the letters check, and falls back to
     * ".jpg". dotIndex > 0 skips a dot at position 0.
     */
    private fun getExtension(task: ImageTask): String {
        val url = task.imageUrl ?: ""
        val dotIndex = url.lastIndexOf('.')
        if (dotIndex > 0) {
            val ext = url.substring(dotIndex).take(6)
            if (ext.length in 2..5 && ext.all { it.isLetter() || it == '.' }) return ext
        }
        return if (task.type == "video") ".mp4" else ".jpg"
    }

    /** 内部：分区状态 */
    private data class ZoneState(
        val container: FrameLayout,
        val imageView: ImageView? = null,
        val playerView: PlayerView? = null,
        var exoPlayer: ExoPlayer? = null,
        val tasks: List<ImageTask> = emptyList(),
        var currentIndex: Int = 0
    )
}
