/*
 * Renders one display zone as a FrameLayout whose single child is rebuilt for the zone's type: a
 * horizontal ViewPager2 of images and videos, a three-column RecyclerView of promotions, a
 * meeting-room panel, a queue board or a ticking clock. Callers first call setZoneData with the
 * id, type and media tasks. Retail, meeting and queue zones then need the matching set...Config
 * call, because setZoneData builds them with a null config and so shows a placeholder. Every setup
 * method starts with removeAllViews, so a type change replaces the old child. Two resources
 * outlive the views and are released explicitly: the main-looper clock runnable and the ExoPlayer
 * held by each media ViewHolder.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.Rotate
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView

/**
 * 分区视图 - 根据 zone.type 加载对应内容
 * - 普通图片/视频：ViewPager2 + ZoneMediaAdapter（内置 Glide + ExoPlayer）
 * - 零售商品：RecyclerView 网格
 * - 会议室：简要信息面板
 * - 排队叫号：大字号叫号看板
 * - 时钟：实时日期/星期
 * - 默认：图片/视频轮播
 */
class ZoneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Shown in placeholder text and prefixed to log lines as [zoneId] so that several zones on one
     * screen can be told apart.
     */
    private var zoneId: String = ""

    // 分区类型
    private var zoneType = "media"

    // 各类型分区配置数据
    private var retailConfig: RetailDisplayInfo? = null
    /**
     * Each config field holds the last value passed to its setter. The panel is built from that
     * call's argument, and setZoneData does not read these fields.
     */
    private var meetingConfig: MeetingDisplayInfo? = null
    private var queueConfig: QueueDisplayInfo? = null

    // 媒体 ViewPager2（类型为 media 时使用）
    private var viewPager: ViewPager2? = null
    /**
     * The adapter currently attached to viewPager. It is replaced on each media setup with tasks
     * and cleared by destroy.
     */
    private var mediaAdapter: ZoneMediaAdapter? = null

    // 零售分区视图引用
    private var retailView: View? = null
    // 会议室分区视图引用
    private var meetingView: View? = null
    // 排队分区视图引用
    private var queueView: View? = null
    // 时钟分区视图引用
    private var clockView: View? = null
    // 时钟每秒更新的循环，换类型、重新设置或销毁时移除
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * The last clock Runnable posted, kept so it can be handed to removeCallbacks. Only one loop
     * runs at a time because setZoneData removes the old one before setupClockZone posts a new
     * one.
     */
    private var clockRunnable: Runnable? = null

    /**
     * 设置分区数据
     * - type=retail：调用 setupRetailZone()
     * - type=meeting：调用 setupMeetingZone()
     * - type=queue：调用 setupQueueZone()
     * - type=clock：调用 setupClockZone()
     * - type=media 或其他：使用现有 setupMediaZone()（ViewPager 图片）
     */
    fun setZoneData(zoneId: String, zoneType: String, tasks: List<ImageTask>?) {
        this.zoneId = zoneId
        // Remembered so that the set...Config methods rebuild the view only when the zone
        // currently has the matching type.
        this.zoneType = zoneType
        // 旧时钟循环停止；旧媒体 ViewPager2 解除适配器，让其 ViewHolder 回收并释放 ExoPlayer
        clockRunnable?.let { clockHandler.removeCallbacks(it) }
        viewPager?.adapter = null

        // Only the media branch uses tasks. Retail, meeting and queue start with a null config, so
        // setZoneData(id, "queue", tasks) shows the (无叫号配置) placeholder until setQueueConfig
        // supplies data. Unknown types such as "banner" fall back to the media carousel.
        when (zoneType) {
            "retail" -> setupRetailZone(null)
            "meeting" -> setupMeetingZone(null)
            "queue" -> setupQueueZone(null)
            "clock" -> setupClockZone()
            // 普通图片/视频（media）或未知类型：走 ViewPager 逻辑
            "media" -> setupMediaZone(tasks)
            else -> setupMediaZone(tasks)
        }
    }

    /**
     * 设置零售分区配置（重新设置数据）
     */
    fun setRetailConfig(config: RetailDisplayInfo?) {
        this.retailConfig = config
        // If the zone is not retail yet, the config is only stored. A later setZoneData(...,
        // "retail", ...) still builds with null, so this setter has to run after the type is set.
        if (zoneType == "retail") {
            setupRetailZone(config)
        }
    }

    /**
     * 设置会议室分区配置
     */
    fun setMeetingConfig(config: MeetingDisplayInfo?) {
        this.meetingConfig = config
        // Follows the same rule as setRetailConfig: the panel is rebuilt only while the current
        // type is "meeting".
        if (zoneType == "meeting") {
            setupMeetingZone(config)
        }
    }

    /**
     * 设置排队分区配置
     */
    fun setQueueConfig(config: QueueDisplayInfo?) {
        this.queueConfig = config
        // Follows the same rule as setRetailConfig: the board is rebuilt only while the current
        // type is "queue".
        if (zoneType == "queue") {
            setupQueueZone(config)
        }
    }

    // ========== 设置各类型分区 ==========

    /**
     * 设置媒体图分区（ViewPager2 + ZoneMediaAdapter）
     */
    private fun setupMediaZone(tasks: List<ImageTask>?) {
        removeAllViews()
        // A null task list and an empty one both end in the same placeholder. In that case no new
        // ViewPager2 is created.
        if (tasks.isNullOrEmpty()) {
            showPlaceholder("Zone: $zoneId\nType: $zoneType\nNo tasks")
            return
        }

        // A new ViewPager2 is built on every call rather than reused, so each media setup gets a
        // fresh adapter and a fresh set of ViewHolders.
        val vp = ViewPager2(context)
        vp.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager = vp

        mediaAdapter = ZoneMediaAdapter(tasks)
        vp.adapter = mediaAdapter

        addView(vp, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        Log.d(TAG, "[$zoneId] Media zone setup with ${tasks.size} tasks")
    }

    /**
     * 设置零售分区（RecyclerView 网格，3列）
     */
    private fun setupRetailZone(config: RetailDisplayInfo?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("Zone: $zoneId\nType: retail\n(无零售配置)")
            return
        }

        // Only activePromotions is displayed. An empty list produces a placeholder instead of an
        // empty grid.
        val promotions = config.activePromotions
        if (promotions.isEmpty()) {
            showPlaceholder("Zone: $zoneId\nType: retail\n(无促销数据)")
            return
        }

        val rv = RecyclerView(context)
        // Uses three columns: seven promotions, for example, fill rows of 3, 3 and 1.
        rv.layoutManager = GridLayoutManager(rv.context, 3)
        rv.adapter = ZoneRetailAdapter(promotions)

        addView(rv, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // This reference is kept only so that destroy can drop it.
        retailView = rv
        Log.d(TAG, "[$zoneId] Retail zone setup with ${promotions.size} promotions")
    }

    /**
     * 设置会议室分区（简要信息面板）
     */
    private fun setupMeetingZone(config: MeetingDisplayInfo?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("Zone: $zoneId\nType: meeting\n(无会议室配置)")
            return
        }

        val room = config.room
        if (room == null) {
            showPlaceholder("Zone: $zoneId\nType: meeting\n(无会议室信息)")
            return
        }

        // The ScrollView lets the panel scroll when its content is taller than the zone, instead
        // of being clipped.
        val scrollView = ScrollView(context)
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(40, 40, 40, 40)
            setBackgroundColor(Color.parseColor("#1A1A2E"))
        }

        // 会议室名称 + 状态
        val nameView = TextView(context).apply {
            text = room.roomName
            textSize = 32f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, 16)
        }
        container.addView(nameView)

        // Only the exact status "occupied" counts as in use. Any other value, including null,
        // shows green and 空闲.
        val statusColor = Color.parseColor(if (room.status == "occupied") "#E74C3C" else "#27AE60")
        val statusView = TextView(context).apply {
            text = if (room.status == "occupied") "🔴 使用中" else "🟢 空闲"
            textSize = 24f
            setTextColor(statusColor)
            setPadding(0, 0, 0, 32)
        }
        container.addView(statusView)

        // 当前会议信息
        val currentMeeting = config.currentMeeting
        // Without a current meeting, a single 暂无会议 line is shown. With one, a missing customer,
        // time or purpose each falls back to 未指定.
        if (currentMeeting != null) {
            val currentHeader = TextView(context).apply {
                text = "当前会议"
                textSize = 20f
                setTextColor(Color.parseColor("#F39C12"))
                setPadding(0, 16, 0, 8)
            }
            container.addView(currentHeader)

            val customerView = TextView(context).apply {
                text = "客户: ${currentMeeting.customerName ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.WHITE)
            }
            container.addView(customerView)

            val timeView = TextView(context).apply {
                text = "时间: ${currentMeeting.timeSlot ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.parseColor("#BDC3C7"))
            }
            container.addView(timeView)

            val purposeView = TextView(context).apply {
                text = "用途: ${currentMeeting.purpose ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.parseColor("#BDC3C7"))
            }
            container.addView(purposeView)
        } else {
            val noMeetingView = TextView(context).apply {
                text = "暂无会议"
                textSize = 20f
                setTextColor(Color.parseColor("#7F8C8D"))
                setPadding(0, 16, 0, 0)
            }
            container.addView(noMeetingView)
        }

        // 即将开始的预约
        val upcoming = config.upcomingBookings
        if (upcoming.isNotEmpty()) {
            val upcomingHeader = TextView(context).apply {
                text = "即将开始"
                textSize = 20f
                setTextColor(Color.parseColor("#3498DB"))
                setPadding(0, 32, 0, 8)
            }
            container.addView(upcomingHeader)

            // Lists at most the first three bookings, in list order. A null timeSlot prints as
            // nothing after the bar.
            upcoming.take(3).forEach { booking ->
                val bookingView = TextView(context).apply {
                    text = "• ${booking.customerName ?: "未指定"} | ${booking.timeSlot ?: ""}"
                    textSize = 16f
                    setTextColor(Color.parseColor("#BDC3C7"))
                }
                container.addView(bookingView)
            }
        }

        scrollView.addView(container)
        addView(scrollView, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // This reference is kept only so that destroy can drop it.
        meetingView = scrollView
        Log.d(TAG, "[$zoneId] Meeting zone setup for room=${room.roomName}, status=${room.status}")
    }

    /**
     * 设置排队叫号分区（大字号看板）
     */
    private fun setupQueueZone(config: QueueDisplayInfo?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("Zone: $zoneId\nType: queue\n(无叫号配置)")
            return
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(40, 40, 40, 40)
            setBackgroundColor(Color.parseColor("#0D47A1"))
        }

        // 队列名称
        val nameView = TextView(context).apply {
            // Null fields fall back to a default title, "---" for the number and an empty window
            // line, so the board keeps its layout.
            text = config.queueName ?: "排队叫号"
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 20)
        }
        container.addView(nameView)

        // 当前叫号——大字号（醒目）
        val currentNumberView = TextView(context).apply {
            text = config.currentNumber ?: "---"
            // At 72sp, the number is three times the queue-name size, so the called number
            // dominates the board.
            textSize = 72f
            setTextColor(Color.parseColor("#FFD700"))
            gravity = Gravity.CENTER
            setPadding(0, 20, 0, 20)
        }
        container.addView(currentNumberView)

        // 窗口名称
        val windowView = TextView(context).apply {
            text = config.windowName ?: ""
            textSize = 20f
            setTextColor(Color.parseColor("#B3E5FC"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 20)
        }
        container.addView(windowView)

        // 等待人数
        val waitingView = TextView(context).apply {
            // waitingCount is printed as-is: a count of 5 gives 等待人数: 5.
            text = "等待人数: ${config.waitingCount}"
            textSize = 18f
            setTextColor(Color.parseColor("#81D4FA"))
            gravity = Gravity.CENTER
        }
        container.addView(waitingView)

        addView(container, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        queueView = container
        Log.d(TAG, "[$zoneId] Queue zone setup, current=${config.currentNumber}, waiting=${config.waitingCount}")
    }

    /**
     * 设置时钟分区（实时时钟）
     */
    private fun setupClockZone() {
        removeAllViews()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1A1A1A"))
        }

        // 时钟显示
        val timeView = TextView(context).apply {
            // The text starts empty. The first run of the runnable fills it, without waiting a
            // second.
            textSize = 48f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        container.addView(timeView)

        // 日期/星期显示
        val dateView = TextView(context).apply {
            textSize = 20f
            setTextColor(Color.parseColor("#B0B0B0"))
            gravity = Gravity.CENTER
            setPadding(0, 16, 0, 0)
        }
        container.addView(dateView)

        addView(container, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // 启动时钟更新（每秒）
        val updateRunnable = object : Runnable {
            override fun run() {
                val now = java.util.Calendar.getInstance()
                // New formatters are created on every tick. HH gives 24-hour time, such as
                // 14:05:09, and EEEE gives the full weekday name in the device locale.
                val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                val dateSdf = java.text.SimpleDateFormat("yyyy-MM-dd EEEE", java.util.Locale.getDefault())
                timeView.text = sdf.format(now.time)
                dateView.text = dateSdf.format(now.time)
                clockHandler.postDelayed(this, 1000)
            }
        }
        // The runnable re-posts itself every 1000 ms on the main looper until setZoneData() or
        // destroy() removes it.
        clockRunnable = updateRunnable
        // post schedules the first update on the main looper right away. Later updates come from
        // the runnable re-posting itself.
        clockHandler.post(updateRunnable)

        // This reference is kept only so that destroy can drop it.
        clockView = container
        Log.d(TAG, "[$zoneId] Clock zone setup")
    }

    /**
     * 显示占位符
     */
    private fun showPlaceholder(text: String) {
        // Replaces whatever the zone showed. The callers' \n separators put zone id, type and
        // reason on separate centred lines.
        removeAllViews()
        val tv = TextView(context)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.textSize = 16f
        tv.gravity = Gravity.CENTER
        tv.setBackgroundColor(Color.parseColor("#CC000000"))
        addView(tv, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * 释放子视图及相关引用（媒体适配器、各分区视图等）
     */
    fun destroy() {
        // 释放媒体 ViewPager2 中的所有 ViewHolder 资源
        viewPager?.let { vp ->
            try {
                // The type check means only a media adapter is detached. Detaching lets
                // RecyclerView recycle the holders, and onViewRecycled then releases each
                // ExoPlayer.
                if (vp.adapter is ZoneMediaAdapter) {
                    vp.adapter = null
                }
            } catch (e: Exception) {
                Log.w(TAG, "释放ViewHolder资源时异常", e)
            }
        }
        viewPager = null
        mediaAdapter = null
        // Stops the clock loop. Otherwise the runnable keeps re-posting itself and keeps the
        // captured time and date views reachable after destroy.
        clockRunnable?.let { clockHandler.removeCallbacks(it) }

        // 清理分区视图引用
        retailView = null
        meetingView = null
        queueView = null
        clockView = null

        // 清除所有子视图
        removeAllViews()
    }

    // ========== 媒体分区的 ViewPager Adapter ==========

    /**
     * 管理 ImageView（Glide）和 PlayerView（ExoPlayer）的 ViewPager 适配器
     *
     * 图片：Glide 加载，支持旋转和 scaleType 映射
     * 视频：ExoPlayer 播放，绑定时自动播放
     */
    inner class ZoneMediaAdapter(
        private val tasks: List<ImageTask>
    ) : RecyclerView.Adapter<ZoneMediaAdapter.ZoneMediaViewHolder>() {

        /**
         * Each holder owns at most one ExoPlayer at a time. Both bind and onViewRecycled go
         * through releasePlayer, so a reused page never keeps the previous page's player.
         */
        inner class ZoneMediaViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {

            val imageView: ImageView = itemView.findViewById(R.id.zone_media_image)
            val playerView: PlayerView = itemView.findViewById(R.id.zone_media_player_view)

            // ExoPlayer 实例（生命周期由 bind/recycle 管理）
            var player: ExoPlayer? = null
            private var playerListener: Player.Listener? = null

            /**
             * 绑定数据到视图
             * - 视频：清理旧播放器，创建新播放器，切换可见性，开始播放
             * - 图片：切换可见性，用 Glide 加载
             */
            fun bind(task: ImageTask) {
                // 先清理上一次的播放器资源（防止 RecyclerView 复用时残留）
                releasePlayer()

                // Any type other than exactly "video" is treated as an image.
                val isVideo = task.type == "video"

                if (isVideo) {
                    // 视频模式：显示 PlayerView，隐藏 ImageView
                    imageView.visibility = View.GONE
                    playerView.visibility = View.VISIBLE

                    // 创建 ExoPlayer 并绑定到 PlayerView
                    val ctx = itemView.context
                    // A new player is built on every video bind. The earlier one was already
                    // released by the releasePlayer call at the top of bind.
                    player = buildPlayer(ctx)
                    playerView.player = player

                    // 设置视频源并开始播放
                    val url = task.imageUrl ?: ""
                    // With a null or empty URL, the player stays attached to the view but gets no
                    // media item, so nothing is prepared or played.
                    if (url.isNotEmpty()) {
                        val mediaItem = MediaItem.fromUri(url)
                        player?.setMediaItem(mediaItem)
                        // playWhenReady is set before prepare, so playback starts as soon as the
                        // player is ready, with no later play call.
                        player?.playWhenReady = true
                        player?.prepare()
                        Log.d(TAG_MEDIA_ADAPTER, "[$zoneId] 开始播放视频: $url")
                    }

                    // 监听播放结束和播放错误事件
                    playerListener = object : Player.Listener {
                        // The listener only logs. Reaching STATE_ENDED neither advances the pager
                        // nor restarts the video.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (playbackState == Player.STATE_ENDED) {
                                Log.d(TAG_MEDIA_ADAPTER, "[$zoneId] 视频播放结束")
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.e(
                                TAG_MEDIA_ADAPTER,
                                "[$zoneId] ExoPlayer播放错误：${error.errorCodeName}" +
                                    ", msg=${error.message}",
                                error
                            )
                        }
                    }
                    // The !! cannot fail because playerListener was assigned in the previous
                    // statement. The same object is kept so that releasePlayer can remove it.
                    player?.addListener(playerListener!!)
                } else {
                    // 图片模式：显示 ImageView，隐藏 PlayerView
                    imageView.visibility = View.VISIBLE
                    playerView.visibility = View.GONE

                    val url = task.imageUrl ?: ""
                    if (url.isNotEmpty()) {
                        // An empty URL skips Glide entirely.
                        loadImageIntoView(imageView, task)
                    }
                    Log.d(TAG_MEDIA_ADAPTER, "[$zoneId] Bind image position, url=$url")
                }
            }

            /**
             * 释放播放器资源——在重新绑定和视图复用时调用
             */
            fun releasePlayer() {
                // Removes the listener before releasing the player, then detaches the player from
                // PlayerView so the view holds no released player. With no player, a call only
                // clears playerView.player, so repeated calls do nothing further.
                playerListener?.let {
                    player?.removeListener(it)
                }
                playerListener = null
                player?.release()
                player = null
                playerView.player = null
            }

            /**
             * 构建 ExoPlayer 实例
             */
            private fun buildPlayer(context: Context): ExoPlayer {
                // The track selector is a DefaultTrackSelector with default parameters.
                return ExoPlayer.Builder(context)
                    .setTrackSelector(DefaultTrackSelector(context))
                    .build()
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ZoneMediaViewHolder {
            // attachToRoot is false because the RecyclerView inside ViewPager2 adds the item view
            // itself. The inflated layout must contain both zone_media_image and
            // zone_media_player_view for the holder lookups.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.zone_media_item, parent, false)
            return ZoneMediaViewHolder(view)
        }

        override fun onBindViewHolder(holder: ZoneMediaViewHolder, position: Int) {
            // Every bind rebuilds the page, including a new player for video tasks.
            holder.bind(tasks[position])
        }

        override fun onViewRecycled(holder: ZoneMediaViewHolder) {
            // RecyclerView 复用时释放播放器资源，避免泄漏
            holder.releasePlayer()
            // The player is released before handing the holder back, so a holder waiting in the
            // recycled pool never plays audio.
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = tasks.size

        /**
         * 将单个图片加载到视图中（使用 Glide）
         */
        private fun loadImageIntoView(imageView: ImageView, task: ImageTask) {
            // Callers already skip empty URLs. A null URL returns here before the scale type is
            // touched.
            val imageUrl = task.imageUrl ?: return

            // 根据 fitMode 设置 scaleType
            var options = RequestOptions()
            // A null fitMode means cover. Cover and unknown values both use CENTER_CROP, so
            // "stretch", for example, crops rather than stretches.
            when (task.fitMode ?: "cover") {
                "contain" -> imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                "top" -> imageView.scaleType = ImageView.ScaleType.FIT_START
                "bottom" -> imageView.scaleType = ImageView.ScaleType.FIT_END
                "cover" -> imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                else -> imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }

            // 旋转
            val rotation = task.imageRotation ?: 0
            // Only a non-zero rotation adds a Rotate transform: imageRotation=90 turns the bitmap
            // 90 degrees before display. Null counts as 0, so no transform is added.
            if (rotation != 0) {
                options = options.transform(Rotate(rotation))
            }

            // Only exceptions thrown while starting the request are caught. Glide loads
            // asynchronously, so download or decode failures are not logged here.
            try {
                Glide.with(imageView.context)
                    .load(imageUrl)
                    .apply(options)
                    .into(imageView)
            } catch (e: Exception) {
                Log.e(TAG_MEDIA_ADAPTER, "[$zoneId] Glide加载失败: $imageUrl", e)
            }
        }
    }

    // ========== 零售分区的 RecyclerView Adapter ==========

    /**
     * 商品促销网格适配器（3列 GridLayout）
     * 每项: 图片 + 标题 + 价格
     */
    inner class ZoneRetailAdapter(
        private val promotions: List<PromotionItem>
    ) : RecyclerView.Adapter<ZoneRetailAdapter.ZoneRetailViewHolder>() {

        /**
         * Holds the three views of zone_retail_item so that binding does not repeat findViewById.
         */
        inner class ZoneRetailViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.zone_retail_image)
            val titleView: TextView = itemView.findViewById(R.id.zone_retail_title)
            val priceView: TextView = itemView.findViewById(R.id.zone_retail_price)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ZoneRetailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.zone_retail_item, parent, false)
            return ZoneRetailViewHolder(view)
        }

        override fun onBindViewHolder(holder: ZoneRetailViewHolder, position: Int) {
            // imageUrl is read without a null check, so PromotionItem must provide a non-null
            // string. An empty value clears the reused cell instead of loading.
            val item = promotions[position]

            // 加载商品图片
            if (item.imageUrl.isNotEmpty()) {
                try {
                    Glide.with(holder.imageView.context)
                        .load(item.imageUrl)
                        .into(holder.imageView)
                } catch (e: Exception) {
                    Log.e(TAG_RETAIL_ADAPTER, "[$zoneId] Glide加载失败: ${item.imageUrl}", e)
                }
            } else {
                // 无图片时清除复用单元格里上一个商品的图片
                Glide.with(holder.imageView.context).clear(holder.imageView)
            }

            holder.titleView.text = item.title
            // A null price shows as an empty line rather than the text "null".
            holder.priceView.text = item.price ?: ""

            Log.d(TAG_RETAIL_ADAPTER, "[$zoneId] Bind position=$position, title=${item.title}")
        }

        override fun getItemCount(): Int = promotions.size
    }

    // ========== 日志标签 ==========

    private companion object {
        /**
         * Separate tags let each adapter's logs be filtered apart from the view's own logs.
         */
        const val TAG = "ZoneView"
        const val TAG_MEDIA_ADAPTER = "ZoneMediaAdapter"
        const val TAG_RETAIL_ADAPTER = "ZoneRetailAdapter"
    }
}
