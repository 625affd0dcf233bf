/*
 * Runs a full-screen, always-on display that fetches its list of image tasks through the heartbeat
 * API and shows them in a ViewPager2 with a shared page transformer. If the request fails or
 * returns an error, it falls back to cached tasks. A separate retail mode drives a RecyclerView
 * instead. Remote keys either page through content or set system volume. Background downloads run
 * on plain threads, are deduplicated through a process-wide id set, and post results back to the
 * main-looper handler. Two volatile flags gate those late callbacks, and onDestroy stops every
 * scheduled runnable before detaching the adapters.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.tvdisplay.cache.CacheManager
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Posting goes through the public main-looper handler below, so scheduled runnables run on the UI
 * thread and can be wiped in one call during destruction; only the video auto-switch timer has its
 * own main-looper handler, which cancelVideoAutoSwitch clears.
 */
class DisplayActivity : AppCompatActivity() {

    /**
     * Members here belong to the class rather than an instance, so the download id set is shared
     * by every instance of the activity and outlives a recreated one.
     */
    companion object {
        private const val CACHE_KEY_HEARTBEAT = "last_heartbeat_time"
        private const val CACHE_KEY_TASKS = "cached_tasks"
        private const val CACHE_KEY_TASKS_TIME = "cached_tasks_time"
        private const val DEFAULT_DURATION = 5
        /**
         * Read as milliseconds, as Handler delays are, 30_000 is 30 seconds and
         * SCREENSHOT_INTERVAL 3600_000 is one hour.
         */
        private const val HEARTBEAT_INTERVAL = 30_000L
        private const val IMAGE_MAX_HEIGHT = 1080
        private const val IMAGE_MAX_WIDTH = 1920
        const val KEY_LAST_SCREENSHOT_TIME = "last_screenshot_time"
        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes; the L suffix on the last factor gives a Long
         * constant.
         */
        private const val LARGE_FILE_THRESHOLD = 50 * 1024 * 1024L
        private const val PRELOAD_RANGE = 2
        private const val SCREENSHOT_INTERVAL = 3600_000L
        private const val TAG = "DisplayActivity"
        private const val TASK_REFRESH_INTERVAL = 15
        
        /** 正在下载的imageId集合，防止重复下载同一文件 */
        private val downloadingIds = ConcurrentHashMap.newKeySet<Int>()
    }

    /**
     * Public and written by applyDeviceConfig, so callers of applyImageTransform can read the
     * configured rotation.
     */
    var currentRotation = 0
    private var heartbeatRunnable: Runnable? = null

    /**
     * Marked volatile because it is written on the main thread in lifecycle methods, and a
     * volatile write is visible to any thread that later reads it.
     */
    @Volatile
    internal var isExplicitlyDestroying = false

    /**
     * Set true by releaseAllViewHolders during destruction and cleared again in onResume.
     */
    @Volatile
    private var isReleased = false

    private lateinit var tvImageName: TextView
    private lateinit var tvNoTasks: TextView
    private lateinit var tvProgress: TextView

    /**
     * Bound to the main looper, so both download completions and scheduled work land on the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    /**
     * Starts empty; while empty, onKeyDown passes every non-retail key straight to the system.
     */
    var tasks = listOf<ImageTask>()

    // 作为成员变量保存，以便 onDestroy 时注销
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // Fires for both swipes and programmatic page changes, so currentPosition always tracks
        // the visible page before the status text is refreshed.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            currentPosition = position
            updateStatus()
        }
    }

    private var isNetworkAvailable = true
    /**
     * Order matters: the window is made full screen before the layout is inflated, and views and
     * the lateinit cacheManager must exist before loadTasks. Accessing an unassigned lateinit
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFullscreen()
        setContentView(R.layout.activity_display)
        initViews()
        cacheManager = CacheManager(this)
        loadTasks()
        startHeartbeat()
        scheduleTaskRefresh()
        scheduleAutoScreenshot()
        checkStartupScreenshot()
    }

    override fun onPause() {
        super.onPause()
        // A user-paused slideshow is left alone; only a running one is stopped.
        if (!isPaused) stopAutoPlay()
        // Paired with resumeRequests in onResume, so image loads stop while the activity is in the
        // background.
        Glide.with(this).pauseRequests()
        // 停止监听网络变化
        unregisterNetworkCallback()
    }

    override fun onResume() {
        super.onResume()
        // 重置释放标志
        isReleased = false
        // 重置销毁标志
        isExplicitlyDestroying = false
        Glide.with(this).resumeRequests()
        // Playback restarts only when the user had not paused it and there is at least one task.
        if (!isPaused && tasks.isNotEmpty()) startAutoPlay()
        // 监听网络变化
        registerNetworkCallback()
    }

    /**
     * The destroying flag is raised before anything else, so any callback already queued sees it.
     * The handler is then cleared, after the individual stop calls, and the adapters are detached
     * last.
     */
    override fun onDestroy() {
        // 标记正在销毁，阻止异步回调访问已销毁的 UI
        isExplicitlyDestroying = true
        super.onDestroy()
        stopAutoPlay()
        stopHeartbeat()
        stopAutoScreenshot()
        stopRetailAutoAdvance()
        // 清理视频自动切换计时器
        cancelVideoAutoSwitch()
        // 取消网络失败后的延迟重试
        cancelRetry()
        unregisterNetworkCallback()
        // 清理 Handler 未完成消息
        handler.removeCallbacksAndMessages(null)
        // 注销 pageChangeCallback
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        // 清除 adapter，释放所有 ViewHolder 资源
        releaseAllViewHolders()
    }

    /**
     * 释放所有 ViewHolder 的资源
     */
    private fun releaseAllViewHolders() {
        // 先设置释放标志，再清除 adapter
        isReleased = true
        // Each release step has its own try, so an exception while detaching the pager adapter
        // cannot skip the retail cleanup.
        try {
            if (viewPager.adapter != null) {
                viewPager.adapter = null
                Log.d(TAG, "已释放所有ViewHolder资源")
            }
        } catch (e: Exception) {
            Log.w(TAG, "释放ViewHolder资源时异常", e)
        }
        try {
            if (retailAdapter != null) {
                // 先清除 adapter，再清除引用
                retailRecycler.adapter = null
            }
            // The reference is dropped even when no adapter was attached.
            retailAdapter = null
        } catch (e: Exception) {
            Log.w(TAG, "释放零售RecyclerView资源时异常", e)
        }
    }

    /**
     * 物理按键处理
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 零售模式：左右键翻页
        if (isRetailMode) {
            // Retail mode consumes only left and right; center, volume and all other keys fall
            // through to the system.
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    retailNavigateToPrevious()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    retailNavigateToNext()
                    true
                }
                else -> super.onKeyDown(keyCode, event)
            }
        }

        // 无任务时交给系统处理
        if (tasks.isEmpty()) return super.onKeyDown(keyCode, event)
        // Center or Enter toggles pause, left and right page, and the volume keys are consumed
        // here. Any other key reaches super at the end.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                togglePause()
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                navigateToPrevious()
                return true
            }

            KeyEvent.KEYCODE_VOLUME_UP -> {
                // 音量+：增大音量
                adjustVolume(1)
                return true
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // 音量-：减小音量
                adjustVolume(-1)
                return true
            }

            KeyEvent.KEYCODE_VOLUME_MUTE -> {
                // 静音
                toggleMute()
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                navigateToNext()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ======================== 音量控制 ========================

    /**
     * 调节音量
     * @param direction 1=增大, -1=减小
     */
    private fun adjustVolume(direction: Int) {
        try {
            // AudioManager.adjustVolume lets the system pick the stream to change; FLAG_SHOW_UI
            // shows the system volume panel. Any exception is only logged.
            val audioManager = getSystemService(AudioManager::class.java)
            audioManager.adjustVolume(
                if (direction > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI
            )
        } catch (e: Exception) {
            Log.w(TAG, "[Volume] adjustVolume失败", e)
        }
    }

    /**
     * 静音
     */
    private fun toggleMute() {
        try {
            val audioManager = getSystemService(AudioManager::class.java)
            // Sends ADJUST_TOGGLE_MUTE through the same adjustVolume call as the volume keys.
            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
        } catch (e: Exception) {
            Log.w(TAG, "[Volume] toggleMute失败", e)
        }
    }

    /**
     * 全屏沉浸模式
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while focus is elsewhere, so they are reapplied whenever
        // focus returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * 边播边下：异步下载文件到缓存目录
     * - 通过 downloadingIds 去重，防止同一文件被多次下载
     * - 下载完成后切回主线程通过 onComplete 通知调用方
     * - 下载完成后检查 Activity 状态
     */
    internal fun downloadWhilePlaying(task: ImageTask, onComplete: ((File) -> Unit)? = null) {
        // A cached file returns early with no callback. Set.add is atomic and returns false for an
        // id already present. For example, two calls for imageId 7: the first adds 7 and starts a
        // thread, the second returns at once. The finally block removes 7 whether the download
        // succeeded, returned null or threw, so a later call can try again. A null file never
        // reaches onComplete.
        val imageId = task.imageId

        if (cacheManager.getLocalFile(task) != null) return  // 已缓存，无需下载
        // 去重检查，同一 imageId 只下载一次
        if (!downloadingIds.add(imageId)) {
            Log.d(TAG, "跳过重复下载：imageId=$imageId")
            return
        }

        // One new thread per download; there is no pool or cap on concurrent downloads.
        Thread {
            try {
                Log.d(TAG, "边播边下载开始：imageId=$imageId, type=${task.type}")
                val file = cacheManager.downloadAndCache(task)
                if (file != null) {
                    Log.d(TAG, "边播边下载完成：imageId=$imageId, size=${file.length()}")
                    // 下载完成后切回主线程通知调用方
                    if (onComplete != null) {
                        // onComplete is posted to the main handler and checked with
                        // isSafeForPlayer when it runs, since the activity may have been destroyed
                        // while the file downloaded.
                        handler.post {
                            // 检查 Activity 状态
                            if (isSafeForPlayer()) {
                                onComplete(file)
                            } else {
                                Log.d(TAG, "下载回调已取消：Activity已销毁，imageId=${task.imageId}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "边播边下载失败：imageId=$imageId", e)
            } finally {
                downloadingIds.remove(imageId)
            }
        }.start()
    }

    // ======================== 全屏沉浸 ========================

    private fun setupFullscreen() {
        // The second argument is the mask, so only the fullscreen bit is changed.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Keeps the display from sleeping for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()
    }

    private fun hideSystemUI() {
        // Sticky immersive mode lets a swipe reveal the bars briefly, then hides them again
        // without clearing these flags.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
    }

    // ======================== 设备配置 ========================

    private fun applyDeviceConfig(config: DeviceConfig) {
        currentOrientation = config.orientation
        currentRotation = config.rotation

        // 切换屏幕方向
        requestedOrientation = if (config.orientation == "portrait") {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        Log.i(TAG, "设备配置已应用: orientation=${config.orientation}, rotation=${config.rotation}")
    }


    /**
     * 应用旋转（通过Matrix实现）
     */
    fun applyImageTransform(
        imageView: ImageView,
        rotation: Int,
        flipH: Int = 0,
        flipV: Int = 0
    ) {
        // Builds one matrix: flip, then rotate about the image centre, then scale to fit, then
        // translate to centre. With no rotation or flip, it falls back to FIT_CENTER instead.
        val matrix = Matrix()
        val drawable = imageView.drawable ?: return
        val imgW = drawable.intrinsicWidth.toFloat()
        val imgH = drawable.intrinsicHeight.toFloat()
        val viewW = imageView.width.toFloat()
        val viewH = imageView.height.toFloat()

        // Before layout the view size is 0, and the fit ratio below would divide by zero, so
        // nothing is applied.
        if (imgW <= 0f || imgH <= 0f || viewW <= 0f || viewH <= 0f) return

        val cx = imgW / 2f
        val cy = imgH / 2f

        // 1. 翻转变换
        if (flipH != 0 || flipV != 0) {
            // Any nonzero flag value counts as a flip.
            val sx = if (flipH != 0) -1f else 1f
            val sy = if (flipV != 0) -1f else 1f
            matrix.postScale(sx, sy, cx, cy)
        }

        // 2. 旋转变换
        if (rotation != 0) {
            matrix.postRotate(rotation.toFloat(), cx, cy)
        }

        // 3. 适配View（居中+不变形）
        if (rotation != 0 || flipH != 0 || flipV != 0) {
            val displayRect = android.graphics.RectF(0f, 0f, imgW, imgH)
            matrix.mapRect(displayRect)
            // Taking the smaller ratio keeps the whole rotated image inside the view. For a
            // 1920x1080 image rotated 90° in a 1920x1080 view, the bounds become 1080x1920, so the
            // ratio is min(1.778, 0.5625) = 0.5625.
            val scaleFit = minOf(viewW / displayRect.width(), viewH / displayRect.height())

            matrix.postScale(scaleFit, scaleFit, cx, cy)
            // The bounds are remapped from the original rectangle because the matrix now includes
            // the scale. In the example above they become left 656.25, top 0, size 607.5x1080, so
            // tx = (1920-607.5)/2-656.25 = 0 and ty = 0.
            displayRect.set(0f, 0f, imgW, imgH)
            matrix.mapRect(displayRect)

            val tx = (viewW - displayRect.width()) / 2f - displayRect.left
            val ty = (viewH - displayRect.height()) / 2f - displayRect.top
            matrix.postTranslate(tx, ty)

            imageView.scaleType = ImageView.ScaleType.MATRIX
            imageView.imageMatrix = matrix
        } else {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    // ======================== 视图初始化 ========================

    private fun initViews() {
        viewPager = findViewById(R.id.view_pager)
        layoutNoTasks = findViewById(R.id.layout_no_tasks)
        tvNoTasks = findViewById(R.id.tv_no_tasks)
        layoutLoading = findViewById(R.id.layout_loading)
        layoutStatus = findViewById(R.id.layout_status)
        tvProgress = findViewById(R.id.tv_progress)
        tvImageName = findViewById(R.id.tv_image_name)
        tvNetworkError = findViewById(R.id.tv_network_error)
        retailRecycler = findViewById(R.id.retail_recycler)

        // 品牌信息栏
        tvBrandTop = findViewById(R.id.tv_brand_top)
        tvBrandBottom = findViewById(R.id.tv_brand_bottom)
        tvBrandLeft = findViewById(R.id.tv_brand_left)
        tvBrandRight = findViewById(R.id.tv_brand_right)

        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // The default leaves off-screen retention to the RecyclerView's own caching.
        viewPager.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT // 使用默认的离屏页数

        // 缓存 transformer 实例
        transitionTransformer = TransitionTransformer()
        // One transformer instance serves every page transition.
        viewPager.setPageTransformer(transitionTransformer)
    }

    // ======================== 任务加载 ========================

    fun loadTasks() {
        val deviceCode = TVDisplayApplication.instance.getDeviceCode()
        // Without a device code, no request is made and the activity finishes.
        if (deviceCode.isEmpty()) {
            Toast.makeText(this, "设备未激活", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        showLoading()

        // 直接通过心跳接口获取任务
        // The callback may arrive on any thread, so the work moves to the UI thread. It is dropped
        // if the activity is finishing or destroyed by then.
        ApiClient.heartbeat(deviceCode) { response ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                layoutLoading.visibility = View.GONE
                // 响应为null时回退到本地缓存
                if (response == null) {
                    Log.w(TAG, "心跳请求失败，尝试使用缓存数据")
                    if (loadCachedTasks()) {
                        Toast.makeText(this, "使用缓存数据", Toast.LENGTH_SHORT).show()
                    } else {
                        showNetworkError("网络连接失败\n3秒后自动重试...")
                    }
                } else if (response.code == 0 && response.data != null) {
                    handleHeartbeatResponse(response.data)
                } else {
                    Log.w(TAG, "心跳返回错误：${response.msg}")
                    // API错误时也尝试缓存
                    if (!loadCachedTasks()) {
                        showNetworkError("获取任务失败：${response.msg}\n3秒后自动重试...")
                    }
                }
            }
        }
    }

/*
 * Drives a display screen from heartbeat responses: each response selects meeting, retail or media
 * mode, and media mode feeds a task list into a cache-and-download pipeline before switching the
 * visible layout. handleHeartbeatResponse routes to the mode handlers. onTasksLoaded skips an
 * identical list, persists a fresh one, asks CacheManager which tasks still need files and passes
 * those to processDownloads. Downloads run on plain threads and are deduplicated through a
 * companion-level set of image ids shared by every instance. The comparison helpers keep unchanged
 * retail or meeting data from rebuilding the UI, and the show methods leave exactly one content
 * view visible.
 */

    /**
     * Hold the data last compared against; while either is null, isRetailDataSame or
     * isMeetingDataSame reports a change.
     */
    private var retailData: RetailDisplayInfo? = null
    private var meetingData: MeetingDisplayInfo? = null

    /**
     * 心跳响应回调
     *
     * 处理逻辑：
     * 1. 应用后端返回的设备配置（DeviceConfig）
     * 1.5 更新品牌侧边栏引用
     * 1.6 根据会议室 / displayMode 判断当前应展示哪种模式（会议室未绑定时回退到媒体模式）
     * 2. 执行待执行的远程命令（PendingCommand）
     *
     * @param data 心跳响应数据
     */
    fun handleHeartbeatResponse(data: HeartbeatResponseData) {
        // Any exception from config, mode handling or command execution is logged and swallowed,
        // so a bad response does not crash the activity; steps after the throwing one do not run
        // for that response.
        try {
            // 1. 更新设备配置
            data.deviceConfig?.let {
                applyDeviceConfig(it)
            }

            // 1.5 更新品牌侧边栏引用
            brandSidebar = data.brandSidebar

            // 1.6 展示模式逻辑：
            //   - 会议模式：meeting_display 启用时展示会议室信息
            //   - 零售模式：display_mode=retail 或 retail_display 启用时展示促销数据
            //   - queue（叫号）：预留，当前回退媒体模式
            //   - 媒体播放模式：其余情况
            val actualMode = data.displayMode ?: "media"

            // 首先检查是否是会议模式
            if (data.meetingDisplay?.enabled == true) {
                // Meeting mode takes precedence over display_mode, and a meeting block with no
                // room falls back to playing the media tasks.
                val meetingDisplay = data.meetingDisplay
                if (meetingDisplay == null) {
                    Log.w(TAG, "会议室模式已启用但无有效数据，回退媒体模式")
                    hideMeetingDisplay()
                    onTasksLoaded(data.tasks, fromCache = false)
                } else if (meetingDisplay.room == null) {
                    // 会议室未绑定 → 回退媒体模式
                    Log.w(TAG, "[Meeting] room is null, 回退媒体模式")
                    hideMeetingDisplay()
                    onTasksLoaded(data.tasks, fromCache = false)
                } else {
                    // 会议模式有效，展示会议室信息
                    if (!isMeetingDataSame(meetingData, meetingDisplay)) {
                        // Changed meeting data rebuilds the display, while unchanged data only
                        // reapplies the brand sidebar, which was just replaced from this response.
                        Log.d(TAG, "[Meeting] 会议室数据有变化，重建展示")
                        showMeetingDisplay(meetingDisplay)
                    } else {
                        Log.d(TAG, "[Meeting] 会议室数据无变化，跳过重建")
                        applyBrandSidebar()
                    }
                }
            } else {
                // 非会议模式：根据 display_mode 字段判断播放媒体还是零售
                val isRetailMode = (actualMode == "retail") || (data.retailDisplay?.enabled == true)
                val isQueueMode = (actualMode == "queue") || (data.queueDisplay?.enabled == true)

                when {
                    isRetailMode -> {
                        val retailDisplay = data.retailDisplay
                        // Retail needs at least one active promotion; an enabled retail block with
                        // an empty list plays the media tasks instead.
                        if (retailDisplay != null && retailDisplay.activePromotions.isNotEmpty()) {
                            // 零售模式：播放零售促销数据
                            if (!isRetailDataSame(retailData, retailDisplay)) {
                                Log.d(TAG, "[Retail] 促销数据有变化，重建展示")
                                showRetailDisplay(retailDisplay)
                            } else {
                                Log.d(TAG, "[Retail] 促销数据无变化，跳过重建")
                                applyBrandSidebar()
                            }
                        } else {
                            Log.w(TAG, "零售模式已启用但无有效促销数据，回退媒体模式")
                            hideRetailDisplay()
                            onTasksLoaded(data.tasks, fromCache = false)
                        }
                    }
                    isQueueMode -> {
                        // 叫号模式（预留）：当前暂不支持，回退到媒体播放
                        Log.d(TAG, "叫号模式（预留），回退媒体模式")
                        hideRetailDisplay()
                        hideMeetingDisplay()
                        onTasksLoaded(data.tasks, fromCache = false)
                    }
                    else -> {
                        // 媒体模式（或无 display_mode 字段）：播放媒体任务
                        hideRetailDisplay()
                        hideMeetingDisplay()
                        onTasksLoaded(data.tasks, fromCache = false)
                    }
                }
            }

            // 2. 执行待执行的远程命令（多命令支持，优先用 pending_commands）
            val commands: List<PendingCommand> = data.pendingCommands ?: data.pendingCommand?.let { listOf(it) } ?: emptyList()
            // The pending_commands list wins over the single pending_command, and when both are
            // absent nothing runs. Commands run in list order, after the display has been updated.
            for (cmd in commands) {
                Log.i(TAG, "[Heartbeat] 执行远程命令: ${cmd.command}")
                executeRemoteCommand(cmd.command)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleHeartbeatResponse 异常", e)
        }
    }

    /**
     * Restores the last persisted task list from shared preferences. It returns true only when a
     * non-empty list was parsed and applied. A missing key, empty string, empty list or unparsable
     * JSON returns false, and only the empty list also switches to the no-tasks view.
     */
    private fun loadCachedTasks(): Boolean {
        val app = TVDisplayApplication.instance
        val json = app.sharedPreferences.getString(CACHE_KEY_TASKS, null)

        if (json.isNullOrEmpty()) {
            Log.d(TAG, "无缓存数据")
            return false
        }

        return try {
            // The TypeToken keeps the generic element type, so Gson builds ImageTask objects
            // rather than maps.
            val type = object : TypeToken<List<ImageTask>>() {}.type
            val cachedTasks: List<ImageTask> = gson.fromJson(json, type)
            if (cachedTasks.isNotEmpty()) {
                onTasksLoaded(cachedTasks, fromCache = true)
                true
            } else {
                Log.d(TAG, "缓存任务列表为空")
                showNoTasks()
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "缓存数据解析失败", e)
            false
        }
    }

    /**
     * Single entry point for both cached and heartbeat task lists; it decides whether to rebuild,
     * persists the list, starts downloads and then picks the view.
     */
    private fun onTasksLoaded(newTasks: List<ImageTask>, fromCache: Boolean) {
        // 比较任务列表，避免重复重建 ViewPager
        if (!fromCache && tasks.size == newTasks.size && tasks.isNotEmpty()) {
            // The comparison is positional, so the same tasks in a different order count as a
            // change. It runs only for heartbeat lists whose size equals a non-empty current list;
            // cached lists and an empty current list always go on to a rebuild.
            val isSame = tasks.zip(newTasks).all { (oldTask, newTask) ->
                oldTask.id == newTask.id &&
                oldTask.deviceId == newTask.deviceId &&
                oldTask.imageId == newTask.imageId &&
                oldTask.displayOrder == newTask.displayOrder &&
                oldTask.displayMode == newTask.displayMode &&
                oldTask.duration == newTask.duration &&
                oldTask.transition == newTask.transition &&
                oldTask.status == newTask.status &&
                oldTask.imageName == newTask.imageName &&
                oldTask.imageUrl == newTask.imageUrl &&
                oldTask.type == newTask.type &&
                oldTask.fileHash == newTask.fileHash
            }

            if (isSame) {
                Log.d(TAG, "[Heartbeat] 任务列表无变化，跳过 ViewPager 重建")
                // A reload or a return from retail/meeting mode left the pager hidden: show it again.
                if (viewPager.visibility != View.VISIBLE) showViewPager()
                return
            }
            Log.d(TAG, "[Heartbeat] 任务列表有变化，执行重建")
        }
        
        tasks = newTasks
        // Applying a list clears the retry counter and calls cancelRetry, because a task list has
        // now arrived.
        retryCount = 0
        cancelRetry()
        tvNetworkError.visibility = View.GONE

        // Only non-empty heartbeat lists update the heartbeat time and the cache, so an empty
        // server list never overwrites the cached tasks.
        if (!fromCache && tasks.isNotEmpty()) {
            saveHeartbeatTime()
            saveTasksToCache(tasks)
        }

        // initialize receives every task and returns those still needing files; downloads start
        // before the view is shown.
        val needsDownload = cacheManager.initialize(tasks)
        processDownloads(needsDownload)

        if (tasks.isEmpty()) {
            showNoTasks()
        } else {
            showViewPager()
        }
    }

    /**
     * 处理下载队列。
     *
     * - 文件 ≤50MB：后台线程立即下载，不阻塞主线程
     * - 文件 >50MB 且本地无缓存：后台线程立即下载
     * - 文件 >50MB 且本地已有缓存：交给 scheduleBackgroundDownload 处理
     * - 同一 imageId 已在下载中：跳过
     */
    private fun processDownloads(needsDownload: List<ImageTask>) {
        for (task in needsDownload) {
            // Tasks without a URL are skipped and never enter the id set.
            if (task.imageUrl == null) continue
            val estimatedSize = guessFileSize(task)
            // The size is estimated from the type, not measured, so every video counts as large
            // and everything else as small; an image, for instance, is estimated at 10 MB, which
            // is under the threshold.
            val isLargeFile = estimatedSize > LARGE_FILE_THRESHOLD  // >50MB 视为大文件
            
            // 防止并发重复下载：imageId 已在集合中，说明已经有一个线程在下载
            val imageId = task.imageId
            // add returns false when the id is already present, so the check and the claim happen
            // in one atomic step. Every path below must remove the id again.
            if (downloadingIds.add(imageId)) {
                if (isLargeFile) {
                    // 大文件：检查本地是否已有缓存
                    val hasLocal = !cacheManager.needsDownload(task) || hasLocalFileForImageId(task.imageId)
                    if (hasLocal) {
                        // 已有缓存：从集合移除后交给后台调度
                        downloadingIds.remove(imageId)
                        cacheManager.scheduleBackgroundDownload(task)
                    } else {
                        // 本地无缓存：后台线程下载
                        Thread {
                            // The finally releases the id even when the download throws, so the
                            // same image can be tried again on a later heartbeat.
                            try {
                                cacheManager.downloadAndCache(task)
                            } finally {
                                downloadingIds.remove(imageId)
                            }
                        }.start()
                    }
                } else {
                    // 小文件：后台线程执行，不阻塞主线程
                    Thread {
                        try {
                            cacheManager.downloadAndCache(task)
                        } finally {
                            downloadingIds.remove(imageId)
                        }
                    }.start()
                }
            } else {
                Log.d(TAG, "跳过重复下载（已在下载中）：imageId=$imageId")
            }
        }
    }

    /**
     * 根据任务类型猜测文件大小。
     * 视频默认视为大文件（>50MB），其他类型默认视为小文件。
     */
    private fun guessFileSize(task: ImageTask): Long {
        // Video returns 50 MB plus one byte, which puts it just over the threshold that
        // processDownloads checks with a strict greater-than.
        return when (task.type) {
            "video" -> LARGE_FILE_THRESHOLD + 1L  // 视频统一视为大文件
            else -> 10 * 1024 * 1024L  // 其他类型视为小文件（10MB）
        }
    }

    /**
     * 检查本地是否存在指定 imageId 的缓存文件
     */
    private fun hasLocalFileForImageId(imageId: Int): Boolean {
        // 用仅带 imageId 的占位任务查询 CacheManager 的本地缓存
        return cacheManager.getLocalFile(
            ImageTask(0, 0, imageId, 0, "timed", 5, "fade", 1, "", "", 0, 0, "image", "")
        ) != null
    }

    /**
     * Each show method sets exactly one of the five content views visible and hides the other
     * four.
     */
    private fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    private fun showNoTasks() {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    /**
     * 比较两个 RetailDisplayInfo 数据是否相同，避免无意义的 UI 重建。
     */
    private fun isRetailDataSame(
        oldData: RetailDisplayInfo?,
        newData: RetailDisplayInfo?,
    ): Boolean {
        // Null on either side counts as changed, so the first retail data always builds the
        // display. Promotions are compared position by position over the listed fields.
        if (oldData == null || newData == null) return false
        if (oldData.enabled != newData.enabled) return false
        if (oldData.layoutMode != newData.layoutMode) return false
        if (oldData.showInterval != newData.showInterval) return false
        if (oldData.activePromotions.size != newData.activePromotions.size) return false
        return oldData.activePromotions.zip(newData.activePromotions).all { (old, new) ->
            old.id == new.id &&
            old.imageUrl == new.imageUrl &&
            old.videoUrl == new.videoUrl &&
            old.mediaType == new.mediaType &&
            old.title == new.title &&
            old.subtitle == new.subtitle &&
            old.labelText == new.labelText &&
            old.labelColor == new.labelColor &&
            old.price == new.price &&
            old.originalPrice == new.originalPrice &&
            old.productName == new.productName
        }
    }

    /**
     * 比较两个 MeetingDisplayInfo 数据是否相同，避免无意义的 UI 重建。
     */
    private fun isMeetingDataSame(
        oldData: MeetingDisplayInfo?,
        newData: MeetingDisplayInfo?,
    ): Boolean {
        if (oldData == null || newData == null) return false
        if (oldData.enabled != newData.enabled) return false
        if (oldData.screenType != newData.screenType) return false
        // Rooms are compared by id and status only, and the current meeting by id only.
        if (oldData.room?.id != newData.room?.id) return false
        if (oldData.room?.status != newData.room?.status) return false
        if (oldData.currentMeeting?.id != newData.currentMeeting?.id) return false
        // Upcoming bookings are compared by count, not by content; for example, two bookings
        // before and two after count as the same here.
        val oldCount = oldData.upcomingBookings.size
        val newCount = newData.upcomingBookings.size
        if (oldCount != newCount) return false
        return true
    }

/*
 * Switches one screen between a retail promotion list, a meeting-room state and a network-error
 * message, and each show method hides the other content views first. Retail mode picks a
 * RecyclerView layout manager from layoutMode. For carousel and fullscreen it runs a
 * self-reposting Runnable on the main-thread handler that moves retailPage forward modulo the item
 * count, and manual navigation moves the same index and restarts that timer. Brand bars can sit on
 * any of the four edges, with matching margins on the retail list, and hideBrandSidebar clears
 * them. Network errors schedule loadTasks after a delay that doubles with each call through
 * retryCount.
 */

    /** 当前屏幕方向（用于日志） */
    private var currentOrientation: String = "unknown"

    // ==================== 零售展示模式 ====================

    /** 是否处于零售展示模式 */
    private var isRetailMode = false

    /** 零售当前页索引（0-based） */
    private var retailPage = 0

    /** 零售展示 Adapter */
    private var retailAdapter: RetailAdapter? = null

    /** 零售自动翻页 Runnable（用于轮播/全屏模式） */
    private var retailAutoRunnable: Runnable? = null

    // ==================== 会议室展示模式 ====================

    /** 是否处于会议室展示模式 */
    private var isMeetingMode = false

    // ==================== 品牌侧边条 ====================

    /** 当前品牌侧边条配置 */
    private var brandSidebar: BrandSidebarInfo? = null

    // ==================== 网络错误重试 ====================

    /** 网络错误已重试次数（决定下次重试间隔） */
    private var retryCount: Int = 0

    /** 网络错误重试 Runnable（用于取消） */
    private var retryRunnable: Runnable? = null

    /**
     * These lateinit views must be assigned before any show or hide method runs, because every
     * mode method reads them directly and would throw UninitializedPropertyAccessException
     * otherwise.
     */
    private lateinit var viewPager: ViewPager2
    private lateinit var layoutLoading: View
    private lateinit var layoutStatus: View
    private lateinit var layoutNoTasks: View
    private lateinit var tvNetworkError: TextView

    /** 零售展示 RecyclerView */
    private lateinit var retailRecycler: RecyclerView

    /** 品牌侧边条文字 */
    private lateinit var tvBrandTop: TextView
    private lateinit var tvBrandBottom: TextView
    private lateinit var tvBrandLeft: TextView
    private lateinit var tvBrandRight: TextView

    // ==========================================
    // 零售展示模式
    // ==========================================

    /**
     * 启动零售展示模式
     *
     * 布局模式由 layoutMode 字段控制（为空时按 "grid" 处理）：
     *  - "grid": 网格模式，每行 3 列，不自动翻页
     *  - "carousel": 横向轮播，两侧留内边距，自动翻页
     *  - "fullscreen": 横向全屏，无内边距，自动翻页
     *
     * @param data 零售展示数据
     */
    private fun showRetailDisplay(data: RetailDisplayInfo) {
        // State is set before the timer starts because startRetailAutoAdvance reads retailData and
        // the Runnable checks isRetailMode; retailPage restarts at 0 to match the newly attached
        // adapter.
        isRetailMode = true
        retailData = data
        retailPage = 0

        // 停止其他模式的自动播放
        stopAutoPlay()
        cancelVideoAutoSwitch()

        // 隐藏其他模式的视图
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE

        // 显示零售展示视图
        retailRecycler.visibility = View.VISIBLE

        val items = data.activePromotions
        // A null layoutMode becomes "grid", and any string other than carousel or fullscreen also
        // lands in the else branch.
        val layoutMode = data.layoutMode ?: "grid"

        Log.i(TAG, "[Retail] 进入零售展示模式: layout=$layoutMode, count=${items.size}")

        when (layoutMode) {
            "carousel" -> {
                // 轮播模式：横向排列，自动翻页
                retailRecycler.layoutManager = LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false
                )
                retailRecycler.setPadding(80, 0, 80, 0)  // 两侧各留 80px 内边距
                retailAdapter = RetailAdapter(items, layoutMode)
                retailRecycler.adapter = retailAdapter
                // showInterval is in seconds; with fewer than two promotions
                // startRetailAutoAdvance posts nothing.
                startRetailAutoAdvance(data.showInterval)
            }

            "fullscreen" -> {
                // 全屏模式：横向排列，无内边距，自动翻页
                retailRecycler.layoutManager = LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false
                )
                retailRecycler.setPadding(0, 0, 0, 0)
                retailAdapter = RetailAdapter(items, layoutMode)
                retailRecycler.adapter = retailAdapter
                startRetailAutoAdvance(data.showInterval)
            }

            else -> {
                // 网格模式（默认）：每行 3 列
                retailRecycler.layoutManager = GridLayoutManager(this, 3)
                retailRecycler.setPadding(0, 0, 0, 0)
                retailAdapter = RetailAdapter(items, layoutMode)
                retailRecycler.adapter = retailAdapter
                stopRetailAutoAdvance()  // 网格模式不自动轮播
            }
        }

        // 应用品牌侧边条
        applyBrandSidebar()
    }

    // ==========================================
    // 会议室展示模式
    // ==========================================

    /**
     * 启动会议室展示模式
     *
     * 隐藏其他模式的视图并记录会议室信息；room 为空时忽略。
     *
     * @param data 会议室展示数据
     */
    private fun showMeetingDisplay(data: MeetingDisplayInfo) {
        // 会议室数据为空不切换展示
        if (data.room == null) {
            // Returning here leaves isMeetingMode, meetingData and every view's visibility
            // unchanged, so whatever was showing stays on screen.
            Log.w(TAG, "[Meeting] showMeetingDisplay: room is null, ignoring")
            return
        }

        isMeetingMode = true
        meetingData = data

        // 停止其他模式的自动播放
        stopAutoPlay()
        cancelVideoAutoSwitch()

        // 隐藏其他模式的视图
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE

        Log.i(TAG, "[Meeting] 进入会议室展示模式: room=${data.room?.roomName}, screen=${data.screenType}")
    }

    // ==========================================
    // 品牌侧边条
    // ==========================================

    /**
     * 应用品牌侧边条
     *
     * 根据 brandSidebar 数据，在四个方向（上/下/左/右）显示品牌文字，
     * 并按启用的方向给零售 RecyclerView 留出边距。四个方向可以独立开关。
     */
    private fun applyBrandSidebar() {
        // With no config or a disabled one, earlier margins and bar visibility stay as they were;
        // only hideBrandSidebar resets them.
        val bs = brandSidebar ?: return
        if (!bs.enabled) return

        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        // Converts dp to px: at density 2.0 edgeSize is 80 px and sideSize is 96 px, and toInt
        // drops any fraction.
        val edgeSize = (40 * density).toInt()   // 上下区域高度: 40dp*density
        val sideSize = (48 * density).toInt()   // 左右区域宽度: 48dp*density

        // ===== 布局调整 =====
        // 布局参数不支持边距时不应用侧边条
        val lp = retailRecycler.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Space is reserved only on enabled edges, in left, top, right, bottom order; with top and
        // left enabled at density 2.0 the margins are (96, 80, 0, 0).
        lp.setMargins(
            if (bs.leftEnabled) sideSize else 0,
            if (bs.topEnabled) edgeSize else 0,
            if (bs.rightEnabled) sideSize else 0,
            if (bs.bottomEnabled) edgeSize else 0
        )
        // Reassigning layoutParams makes the view lay out again so the new margins take effect.
        retailRecycler.layoutParams = lp

        // ===== 应用品牌信息 =====
        // 透明度取自 textOpacity（百分比，默认 60）
        val textOpacity = bs.textOpacity ?: 60
        // textOpacity is a percentage, so the default 60 gives 0.6; showBrandBar later clamps the
        // value, turning 5 into 0.1 and 150 into 1.0.
        val alpha = (textOpacity / 100f)
        // 背景色取 bgColorStart，为空或无效时使用 #800a2540
        val bgFill = parseColorSafely(bs.bgColorStart, "#800a2540")

        // Margins depend only on the enabled flags, but a bar appears only when its text is also
        // non-blank, so an enabled edge with blank text keeps an empty strip.
        showBrandBar(tvBrandTop, bs.topText, bgFill, alpha, bs.topEnabled)
        showBrandBar(tvBrandBottom, bs.bottomText, bgFill, alpha, bs.bottomEnabled)
        showBrandBar(tvBrandLeft, bs.leftText, bgFill, alpha, bs.leftEnabled)
        showBrandBar(tvBrandRight, bs.rightText, bgFill, alpha, bs.rightEnabled)

        Log.d(TAG, "[BrandSidebar] 已应用: orientation=$currentOrientation, alpha=$alpha, T=${bs.topEnabled} B=${bs.bottomEnabled} L=${bs.leftEnabled} R=${bs.rightEnabled}")
    }

    /**
     * 显示单个品牌条
     *
     * @param view 品牌 TextView
     * @param text 品牌文字
     * @param bgColor 背景色
     * @param alpha 透明度（0.0~1.0，最小锁定 0.1 防止完全隐藏）
     * @param enabled 是否启用此方向
     */
    private fun showBrandBar(view: TextView, text: String?, bgColor: Int, alpha: Float, enabled: Boolean = true) {
        // Hiding on disabled or blank text keeps stale text from an earlier call from staying
        // visible.
        if (!enabled || text.isNullOrBlank()) {
            view.visibility = View.GONE
            return
        }

        view.text = text
        view.setBackgroundColor(bgColor)
        view.alpha = alpha.coerceIn(0.1f, 1.0f)
        view.visibility = View.VISIBLE
    }

    /**
     * 安全解析颜色
     *
     * @param hex 颜色值（null 时使用 fallback）
     * @param fallback 默认颜色（必须是有效颜色格式，否则 Color.parseColor 会崩）
     */
    private fun parseColorSafely(hex: String?, fallback: String): Int {
        // An invalid hex makes Color.parseColor throw IllegalArgumentException and the fallback is
        // parsed instead; a bad fallback is not caught and propagates out of the catch block.
        return try {
            Color.parseColor(hex ?: fallback)
        } catch (_: Exception) {
            Color.parseColor(fallback)
        }
    }

    /**
     * 隐藏零售展示模式
     */
    private fun hideRetailDisplay() {
        // This guard makes the method do nothing outside retail mode, so a repeated call or a call
        // before showRetailDisplay leaves the views and brand bars alone.
        if (!isRetailMode) return
        isRetailMode = false
        retailData = null
        retailPage = 0

        // 停止零售自动播放
        stopRetailAutoAdvance()

        // 隐藏零售展示视图
        retailRecycler.visibility = View.GONE
        // Detaching the adapter lets go of the promotion list, and showRetailDisplay always builds
        // a new adapter.
        retailRecycler.adapter = null
        retailAdapter = null

        // 隐藏品牌侧边条
        hideBrandSidebar()

        Log.d(TAG, "[Retail] 退出零售展示模式")
    }

    /**
     * 隐藏会议室展示模式
     */
    private fun hideMeetingDisplay() {
        // Same guard as the retail hide, so the log line and reset happen only once per meeting
        // session.
        if (!isMeetingMode) return
        isMeetingMode = false
        meetingData = null

        Log.d(TAG, "[Meeting] 退出会议室展示模式")
    }

    /**
     * 隐藏品牌侧边条
     */
    private fun hideBrandSidebar() {
        // Hides all four bars and zeroes the margins whichever edges were enabled, undoing
        // everything applyBrandSidebar set.
        tvBrandTop.visibility = View.GONE
        tvBrandBottom.visibility = View.GONE
        tvBrandLeft.visibility = View.GONE
        tvBrandRight.visibility = View.GONE

        // 恢复 RecyclerView 布局边距
        val lp = retailRecycler.layoutParams as? ViewGroup.MarginLayoutParams
        if (lp != null) {
            lp.setMargins(0, 0, 0, 0)
            retailRecycler.layoutParams = lp
        }
    }

    // ==========================================
    // 零售自动翻页（轮播/全屏模式）
    // ==========================================

    /**
     * 启动零售自动翻页
     *
     * @param intervalSec 翻页间隔（秒）
     */
    private fun startRetailAutoAdvance(intervalSec: Int) {
        // 先停止已有的自动翻页
        stopRetailAutoAdvance()

        // This check runs after the stop, so a call with zero or one item still cancels an earlier
        // timer.
        val items = retailData?.activePromotions ?: return
        if (items.size <= 1) return  // 只有一张不需要翻页

        // 定时回调
        retailAutoRunnable = object : Runnable {
            override fun run() {
                // If retail mode has ended or isSafeForPlayer is false, the Runnable returns
                // without posting itself again, so the cycle stays stopped until
                // startRetailAutoAdvance is called again.
                if (!isRetailMode || !isSafeForPlayer()) return
                val data = retailData ?: return
                val list = data.activePromotions ?: return
                val count = list.size
                // Wraps around to the start: with 4 items, page 3 moves to 0.
                retailPage = (retailPage + 1) % count
                retailRecycler.smoothScrollToPosition(retailPage)
                // Posts itself again, so one Runnable object keeps the cycle going and
                // stopRetailAutoAdvance can cancel it by reference.
                handler.postDelayed(this, intervalSec * 1000L)
            }
        }
        // The first advance comes one full interval after start, not at once; with showInterval 5
        // the first scroll happens at 5000 ms.
        handler.postDelayed(retailAutoRunnable!!, intervalSec * 1000L)
    }

    /**
     * 停止零售自动翻页
     */
    private fun stopRetailAutoAdvance() {
        // Removing by the stored reference cancels the pending post, and setting the field to null
        // marks that none is pending.
        retailAutoRunnable?.let { handler.removeCallbacks(it) }
        retailAutoRunnable = null
    }

    /**
     * 手动导航到上一页
     */
    private fun retailNavigateToPrevious() {
        val data = retailData ?: return
        val items = data.activePromotions ?: return
        val count = items.size
        if (count == 0) return
        // Going back from page 0 wraps to the last item: with 4 items, page 0 becomes 3.
        retailPage = if (retailPage > 0) retailPage - 1 else count - 1
        retailRecycler.smoothScrollToPosition(retailPage)

        // 重置自动翻页计时器
        resetRetailAutoTimer()
    }

    /**
     * 手动导航到下一页
     */
    private fun retailNavigateToNext() {
        val data = retailData ?: return
        val items = data.activePromotions ?: return
        val count = items.size
        if (count == 0) return
        // Uses the same wrap as the timer, so manual and automatic moves share one index.
        retailPage = (retailPage + 1) % count
        retailRecycler.smoothScrollToPosition(retailPage)

        // 重置自动翻页计时器
        resetRetailAutoTimer()
    }

    /**
     * 重置零售自动翻页计时器
     * 手动导航后重新开始倒计时
     */
    private fun resetRetailAutoTimer() {
        val data = retailData ?: return
        // Stopping first means the next automatic advance comes a full interval after the manual
        // one.
        stopRetailAutoAdvance()
        // 仅轮播/全屏模式才需要自动翻页（缺省或未知模式按网格显示）
        if (data.layoutMode == "carousel" || data.layoutMode == "fullscreen") {
            startRetailAutoAdvance(data.showInterval)
        }
    }

    // ==========================================
    // 网络错误展示（自适应间隔重试）
    // ==========================================

    private fun showNetworkError(msg: String?) {
        // Every content view, including the retail list, is hidden so only tvNetworkError is left
        // on screen.
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE

        tvNetworkError.visibility = View.VISIBLE
        tvNetworkError.text = msg

        // 自适应重试间隔: 3s → 6s → 12s → 24s → 48s（之后保持 48s）
        val baseIntervalMs = 3000L   // 基础间隔 3 秒
        val maxIntervalMs = 60000L   // 上限 60 秒
        // The delay is computed from retryCount before the increment: the first call waits 3000 ms
        // and the second 6000 ms, and from the fifth call on shift stays at 4, giving 48000 ms,
        // which is below maxIntervalMs.
        val shift = retryCount.coerceAtMost(4)
        val delayMs = minOf(baseIntervalMs * (1L shl shift), maxIntervalMs)
        // Each call raises retryCount, so errors that follow each other get longer waits.
        retryCount++
        Log.d(TAG, "重试 #${retryCount}, ${delayMs / 1000}秒后重试")

        // Cancelling first keeps at most one retry pending, so repeated errors don't queue several
        // loadTasks calls.
        cancelRetry()
        retryRunnable = Runnable { loadTasks() }
        handler.postDelayed(retryRunnable!!, delayMs)
    }

/*
 * Runs a full-screen carousel of image and video tasks in a ViewPager2, advancing it by timers and
 * by remote command strings. showViewPager puts a MediaPagerAdapter over tasks and calls
 * startAutoPlay. startAutoPlay arms one timer for the current task: a handler runnable for images,
 * a separate timer for videos with a duration, or none in "always" mode. All moves go through
 * navigateToNext/navigateToPrevious, which update currentPosition, move the pager and re-arm the
 * timers unless isPaused. Player access finds the visible page's ViewHolder through the pager's
 * inner RecyclerView, and every such access is gated by isSafeForPlayer.
 */

    /**
     * Pending image-advance runnable; stopAutoPlay removes it from the handler but keeps the
     * reference.
     */
    private var autoPlayRunnable: Runnable? = null
    /**
     * Index into tasks of the shown page; it wraps at both ends, so it stays in 0 until tasks.size
     * - 1 while tasks is non-empty.
     */
    internal var currentPosition: Int = 0

    /**
     * While true, navigation still moves the pager but restartAutoPlayWithCurrent does not re-arm
     * any timer.
     */
    private var isPaused: Boolean = false

    /**
     * Created lazily by scheduleVideoAutoSwitch and dropped again by cancelVideoAutoSwitch, so at
     * most one video timer is pending.
     */
    private var videoAutoSwitchHandler: Handler? = null
    private var videoAutoSwitchRunnable: Runnable? = null
    /** 播放状态记录 */
    private var playbackStartTime: Long = 0

    /** 检查Activity是否安全可访问播放器 */
    internal fun isSafeForPlayer(): Boolean {
        // All four flags must be clear; once any of them is set, the player helpers and the
        // delayed retries below do nothing.
        return !isExplicitlyDestroying && !isFinishing && !isDestroyed && !isReleased
    }

    /** 确保当前页面视频在播放，ViewHolder未就绪时延迟重试 */
    private fun ensureCurrentVideoPlaying(retryCount: Int = 0) {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Always] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        try {
            // 获取实际可见项的ViewHolder（ViewPager2 internal RecyclerView）
            val rv = viewPager.getChildAt(0) as? RecyclerView ?: return
            // This returns null while the target page is not laid out yet, for example right after
            // setCurrentItem; that case is retried below.
            val holder = rv.findViewHolderForAdapterPosition(currentPosition)
            if (holder is MediaPagerAdapter.VideoViewHolder) {
                val player = holder.player
                if (player != null) {
                    // 访问播放器状态，抛异常则视为播放器已失效
                    val isValidPlayer = try {
                        // The state read sits inside its own try, so any exception from the player
                        // marks it invalid instead of reaching the outer catch.
                        if (player.playbackState == Player.STATE_IDLE) {
                            player.isPlaying
                        }
                        true
                    } catch (_: Exception) { false }
                    // Returning when playWhenReady is already true makes repeated calls harmless,
                    // so a video that is already playing is never re-triggered; one that has ended
                    // (a neighbour page plays once it is bound) starts again from the beginning.
                    if (!isValidPlayer || player.playWhenReady && player.playbackState != Player.STATE_ENDED) return // 已在播放或player已失效
                    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                    player.playWhenReady = true
                    Log.d(TAG, "[Always] 恢复视频播放")
                }
            } else if (holder == null && retryCount < 3) {
                // The delays grow as 100, 200 and 300 ms for retryCount 0, 1 and 2, so there are
                // at most three retries, about 600 ms in total; a holder that is not a video stops
                // here without a retry.
                Log.d(TAG, "[Always] ViewHolder尚未就绪，${100 * (retryCount + 1)}ms后重试 (${retryCount + 1}/3)")
                handler.postDelayed({
                    // The flag is checked again because the activity may be torn down during the
                    // delay.
                    if (isSafeForPlayer()) ensureCurrentVideoPlaying(retryCount + 1)
                }, 100L * (retryCount + 1))
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Always] ensureCurrentVideoPlaying 异常", e)
            // Failures retry at a fixed 150 ms, at most twice, and they share retryCount with the
            // not-ready path above.
            if (retryCount < 2) {
                handler.postDelayed({
                    if (isSafeForPlayer()) ensureCurrentVideoPlaying(retryCount + 1)
                }, 150L)
            }
        }
    }

    /** 仅暂停当前视频播放（切换到暂停状态时调用） */
    private fun pauseCurrentVideo() {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Pause] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        try {
            val rv = viewPager.getChildAt(0) as? RecyclerView ?: return
            val holder = rv.findViewHolderForAdapterPosition(currentPosition)
            if (holder is MediaPagerAdapter.VideoViewHolder) {
                val player = holder.player
                if (player != null) {
                    val isValidPlayer = try {
                        player.playbackState // 访问状态以检测播放器是否可用
                        true
                    } catch (_: Exception) { false }
                    // The player is paused only when it is actually playing, so calling this on a
                    // paused or idle player does nothing.
                    if (isValidPlayer && player.isPlaying) {
                        player.pause()
                        Log.d(TAG, "[Pause] 已暂停视频播放器")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Pause] pauseCurrentVideo 异常", e)
        }
    }

    /** 仅从暂停状态恢复当前视频播放（切换到播放状态时调用） */
    private fun resumeCurrentVideo() {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Resume] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        try {
            val rv = viewPager.getChildAt(0) as? RecyclerView ?: return
            val holder = rv.findViewHolderForAdapterPosition(currentPosition)
            if (holder is MediaPagerAdapter.VideoViewHolder) {
                val player = holder.player
                if (player != null) {
                    val isValidPlayer = try {
                        player.playbackState
                        true
                    } catch (_: Exception) { false }
                    if (isValidPlayer) {
                        // Unlike ensureCurrentVideoPlaying, this sets playWhenReady and calls
                        // play() whatever the player's current state is.
                        player.playWhenReady = true
                        player.play()
                        Log.d(TAG, "[Resume] 已恢复视频播放器")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Resume] resumeCurrentVideo 异常", e)
        }
    }

    private fun showViewPager() {
        // Only the pager stays visible; the loading, empty, retail, status and error views are
        // all hidden.
        layoutLoading.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        tvNetworkError.visibility = View.GONE

        // adapter + callback
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        // The callback is unregistered just before this line so that repeated calls, such as a
        // refresh, never leave it registered twice on the new adapter.
        viewPager.adapter = MediaPagerAdapter(tasks)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        // currentPosition is not reset here, so playback resumes from the existing index.
        startAutoPlay()

        // 应用品牌侧边栏
        applyBrandSidebar()
    }

    private fun startAutoPlay() {
        // Both timers are cleared first, so only one advance is ever pending.
        stopAutoPlay()
        cancelVideoAutoSwitch()
        // 记录播放开始时间
        playbackStartTime = System.currentTimeMillis()
        // 更新状态条
        updateStatus()

        // getOrNull yields null when tasks is empty or the index is out of range; a null task
        // falls through to the image path with the 5 s default.
        val task = tasks.getOrNull(currentPosition)

        // Always模式：直接播放，不切换
        if (task?.displayMode == "always") {
            // In "always" mode no timer is armed, so the page stays until a navigation command or
            // a playback-ended callback moves it.
            if (task?.type == "video") {
                ensureCurrentVideoPlaying()
            }
            return
        }

        // 视频任务：设置了时长则到时自动切换
        if (task?.type == "video") {
            ensureCurrentVideoPlaying()
            // A duration of 30 schedules 30000 ms. A missing or zero duration schedules nothing,
            // and the video then advances only through onVideoPlaybackEnded.
            val durationSec = task?.duration ?: 0
            if (durationSec > 0) {
                scheduleVideoAutoSwitch(durationSec * 1000L)
            }
            return
        }

        // 图片任务：正常按duration切换
        autoPlayRunnable = object : Runnable {
            override fun run() {
                if (tasks.isEmpty()) return
                navigateToNext()
            }
        }
        // A duration of 8 gives 8000 ms, and a null task or duration gives 5000 ms. The runnable
        // posts once; navigateToNext re-arms it, which forms the loop.
        val displayDuration = (task?.duration ?: DEFAULT_DURATION) * 1000L
        handler.postDelayed(autoPlayRunnable!!, displayDuration)
    }

    private fun stopAutoPlay() {
        autoPlayRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * 执行远程指令
     * 支持：play/pause/next/prev/refresh/screenshot/volume:XX/mute/unmute/reboot/shutdown
     */
    private fun executeRemoteCommand(command: String) {
        // Commands match exactly and are case-sensitive, except volume, which matches on its
        // prefix.
        Log.i(TAG, "[RemoteCommand] 收到远程命令: $command")
        try {
            when {
                command == "play" -> {
                    // Play clears the flag, resumes the video and then re-arms the timer for the
                    // current task.
                    isPaused = false
                    resumeCurrentVideo()
                    startAutoPlay()
                    Log.i(TAG, "[RemoteCommand] 已恢复播放")
                }
                command == "pause" -> {
                    isPaused = true
                    stopAutoPlay()
                    cancelVideoAutoSwitch()
                    pauseCurrentVideo()
                    Log.i(TAG, "[RemoteCommand] 已暂停播放")
                }
                command == "next" -> {
                    navigateToNext()
                    Log.i(TAG, "[RemoteCommand] 已切换到下一个")
                }
                command == "prev" -> {
                    navigateToPrevious()
                    Log.i(TAG, "[RemoteCommand] 已切换到上一个")
                }
                command == "refresh" -> {
                    loadTasks()
                    Log.i(TAG, "[RemoteCommand] 已刷新任务")
                }
                command == "screenshot" -> {
                    Log.i(TAG, "[RemoteCommand] 收到截图命令")
                    doCaptureAndUpload(true, RemoteCommandCaptureCallback)
                }
                command.startsWith("volume:") -> {
                    // Values that are not integers, or that fall outside 0..100, are ignored
                    // without a log line.
                    val percent = command.removePrefix("volume:").toIntOrNull()
                    if (percent != null && percent in 0..100) {
                        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // Truncates toward zero: with a max of 15 and 50%, 7.5 becomes 7.
                        val target = (maxVolume * percent / 100.0f).toInt()
                        // Flags of 0 change the volume without showing the system volume UI.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                        Log.i(TAG, "[RemoteCommand] 已设置音量: ${percent}% (系统值: $target/$maxVolume)")
                    }
                }
                command == "mute" -> {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    audio.adjustVolume(AudioManager.ADJUST_MUTE, 0)
                    Log.i(TAG, "[RemoteCommand] 已静音")
                }
                command == "unmute" -> {
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    audio.adjustVolume(AudioManager.ADJUST_UNMUTE, 0)
                    Log.i(TAG, "[RemoteCommand] 已取消静音")
                }
                command == "reboot" -> {
                    Log.i(TAG, "[RemoteCommand] 收到重启命令，2秒后重启应用")
                    Toast.makeText(this@DisplayActivity, "收到远程重启指令，2秒后重启...", Toast.LENGTH_LONG).show()
                    // Runs 2 s after the toast. If the process exec or the launch throws, it falls
                    // back to finishing and relaunching this activity.
                    handler.postDelayed({
                        try {
                            val pkgName = packageName
                            Runtime.getRuntime().exec(arrayOf("am", "force-stop", pkgName))
                            Thread.sleep(500)
                            val launchIntent = packageManager.getLaunchIntentForPackage(pkgName)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(launchIntent)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "[RemoteCommand] 强制重启失败，退回finish+startActivity", e)
                            try {
                                // The launching intent is read before finish() so that the same
                                // intent restarts the activity.
                                val intent = intent
                                finish()
                                startActivity(intent)
                            } catch (e2: Exception) {
                                Log.e(TAG, "[RemoteCommand] finish+startActivity也失败", e2)
                            }
                        }
                    }, 2000)
                }
                command == "shutdown" -> {
                    Log.i(TAG, "[RemoteCommand] 收到关机命令，5秒后息屏")
                    Toast.makeText(this@DisplayActivity, "收到远程关机指令，5秒后息屏...", Toast.LENGTH_LONG).show()
                    // After 5 s, power-key down and up events are passed to this activity's own
                    // dispatchKeyEvent; finish() runs only if that throws.
                    handler.postDelayed({
                        try {
                            // 模拟按下并松开电源键
                            val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)
                            val keyUp = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER)
                            dispatchKeyEvent(keyDown)
                            dispatchKeyEvent(keyUp)
                        } catch (e: Exception) {
                            Log.e(TAG, "[RemoteCommand] 息屏失败，退而求其次：关闭Activity", e)
                            finish()
                        }
                    }, 5000)
                }
                else -> {
                    Log.w(TAG, "[RemoteCommand] 未识别的命令: $command")
                }
            }
        } catch (e: Exception) {
            // An exception from any branch is logged and swallowed, so a bad command never reaches
            // the caller.
            Log.e(TAG, "[RemoteCommand] 执行命令失败: $command", e)
        }
    }

    // ---- 视频定时切换 ----
    private fun scheduleVideoAutoSwitch(delayMs: Long) {
        // Cancelling first replaces any pending video timer instead of stacking a second one.
        cancelVideoAutoSwitch()
        if (videoAutoSwitchHandler == null) {
            videoAutoSwitchHandler = Handler(Looper.getMainLooper())
        }
        val r = object : Runnable {
            override fun run() { navigateToNext() }
        }
        videoAutoSwitchRunnable = r
        videoAutoSwitchHandler?.postDelayed(r, delayMs)
    }

    private fun cancelVideoAutoSwitch() {
        // Both references are cleared, so the next schedule starts with a fresh handler.
        videoAutoSwitchRunnable?.let { videoAutoSwitchHandler?.removeCallbacks(it) }
        videoAutoSwitchRunnable = null
        videoAutoSwitchHandler = null
    }

    /** 视频播完后自动切下一个 */
    fun onVideoPlaybackEnded() {
        // Navigation touches views, so this hops to the UI thread and checks safety after the hop.
        runOnUiThread {
            if (isSafeForPlayer()) navigateToNext()
        }
    }

    // ---- Pause / Resume ----
    private fun togglePause() {
        // Like the pause command, pausing here cancels both timers; it also shows a toast and
        // updates the status bar.
        isPaused = !isPaused
        if (isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
            pauseCurrentVideo()
            Toast.makeText(this, "已暂停", Toast.LENGTH_SHORT).show()
        } else {
            // 恢复视频播放
            resumeCurrentVideo()
            startAutoPlay()
            Toast.makeText(this, "继续播放", Toast.LENGTH_SHORT).show()
        }
        updateStatus()
    }

    // ---- Navigation ----
    private fun navigateToPrevious() {
        if (tasks.isEmpty()) return
        // Wraps backward: with 4 tasks, 0 becomes 3.
        currentPosition = if (currentPosition <= 0) tasks.size - 1 else currentPosition - 1
        viewPager.setCurrentItem(currentPosition)
        restartAutoPlayWithCurrent()
    }

    internal fun navigateToNext() {
        if (tasks.isEmpty()) return
        // Wraps forward: with 4 tasks, 3 becomes 0.
        currentPosition = (currentPosition + 1) % tasks.size
        viewPager.setCurrentItem(currentPosition)
        restartAutoPlayWithCurrent()
    }

    private fun restartAutoPlayWithCurrent() {
        updateStatus()
        // While paused, only the status is refreshed; the timers stay cancelled until play or
        // togglePause calls startAutoPlay.
        if (!isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
            startAutoPlay()
        }
    }

    private fun cancelRetry() {
        // Removes any pending retry from the shared handler and forgets it, so a later retry
        // starts fresh.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
    }

/*
 * Runs the carousel display screen: it keeps a progress line in sync with the current task, sends
 * a heartbeat every 30 seconds while an internet-capable network is known to be present, and
 * reloads tasks when connectivity returns. It also enqueues unique periodic WorkManager jobs for
 * task refresh and screenshots, and runs its own hourly in-process screenshot loop. These timers
 * share one main-looper Handler, so stopping a timer means removing its Runnable from that
 * Handler. A screenshot tries PixelCopy, then view.draw() with TextureView compositing, then a raw
 * TextureView frame with overlays redrawn, and finally scales the image and saves it as a JPEG
 * under filesDir.
 */

    /**
     * Receives the current task's transition type on every updateStatus call.
     */
    private lateinit var transitionTransformer: TransitionTransformer

    // 网络变化监听
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    // 自动截图
    private var autoScreenshotRunnable: Runnable? = null
    private val SCREENSHOT_DIR = "screenshots"
    /**
     * JPEG quality and bounding box for saved captures; one scale factor is applied to both axes,
     * so the aspect ratio is kept.
     */
    private val SCREENSHOT_QUALITY = 60
    private val SCREENSHOT_MAX_WIDTH = 960
    private val SCREENSHOT_MAX_HEIGHT = 540

    // ====== 状态栏更新 ======
    private fun updateStatus() {
        if (tasks.isEmpty() || currentPosition >= tasks.size) return
        val task = tasks[currentPosition]
        val videoMark = if (task.type == "video") " [视频]" else ""
        val alwaysMark = if (task.displayMode == "always") " [一直显示]" else ""
        val pausedMark = if (isPaused) " [已暂停]" else ""
        // For example, position 0 of 5 tasks on a paused video task gives "第1张/共5张 [视频] [已暂停]".
        tvProgress.text = "第${currentPosition + 1}张/共${tasks.size}张$videoMark$alwaysMark$pausedMark"
        transitionTransformer.setTransitionType(task.transition)

        // 上报播放状态到服务器
        reportPlaybackStatus()
    }

    // ====== 心跳机制 ======
    private fun startHeartbeat() {
        // The runnable reposts itself 30 s later whether or not a beat was sent, so the loop keeps
        // running through offline periods until stopHeartbeat removes it.
        heartbeatRunnable = object : Runnable {
            override fun run() {
                val code = TVDisplayApplication.instance.getDeviceCode()
                // An empty device code while online skips the beat silently; only the offline case
                // is logged.
                if (code.isNotEmpty() && isNetworkAvailable) {
                    ApiClient.heartbeat(code, HeartbeatResponseCallback(this@DisplayActivity))
                } else if (!isNetworkAvailable) {
                    Log.d(TAG, "[心跳] 跳过（无网络）")
                }
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
        // The first beat goes out 30 s after start, not immediately.
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    private fun stopHeartbeat() {
        // Only drops the pending post; unlike stopAutoScreenshot, the runnable reference is kept.
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
    }

    // ====== 网络变化监听 ======
    private fun registerNetworkCallback() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Returning here happens before checkCurrentNetwork, so isNetworkAvailable keeps
            // whatever value it already had.
            if (connectivityManager == null) {
                Log.w(TAG, "无法获取ConnectivityManager，心跳将不做网络感知")
                return
            }

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // The callback is delivered off the UI thread, hence handler.post; the
                // finishing/destroyed check stops a reload into an activity that is going away.
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "网络已连接")
                    isNetworkAvailable = true
                    retryCount = 0
                    cancelRetry()
                    handler.post {
                        if (!isFinishing && !isDestroyed) loadTasks()
                    }
                }

                // Only clears the flag: the heartbeat loop keeps running and just skips sending.
                override fun onLost(network: Network) {
                    Log.w(TAG, "网络已断开，心跳暂停")
                    isNetworkAvailable = false
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    caps: NetworkCapabilities
                ) {
                    val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // Only the false-to-true transition reloads, so repeated capability updates on
                    // an already connected network do not trigger loadTasks again.
                    if (hasInternet && !isNetworkAvailable) {
                        isNetworkAvailable = true
                        Log.d(TAG, "网络能力已恢复")
                        handler.post {
                            if (!isFinishing && !isDestroyed) loadTasks()
                        }
                    }
                }
            }

            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The request asks only for internet capability, so callbacks track any network
            // offering it.
            connectivityManager!!.registerNetworkCallback(request, networkCallback!!)

            // 检查当前网络状态
            isNetworkAvailable = checkCurrentNetwork()
            Log.d(TAG, "网络监听已注册，当前网络：$isNetworkAvailable")

        } catch (e: Exception) {
            // Any failure is logged and swallowed, leaving whatever state was set before the
            // exception.
            Log.w(TAG, "注册网络回调失败", e)
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            networkCallback?.let {
                connectivityManager?.unregisterNetworkCallback(it)
            }
            // Reached only if unregistering did not throw, so a failed unregister leaves the
            // callback reference in place.
            networkCallback = null
        } catch (e: Exception) {
            Log.w(TAG, "注销网络回调失败", e)
        }
    }

    private fun checkCurrentNetwork(): Boolean {
        try {
            // No manager and any exception count as connected; no active network or no
            // capabilities count as offline.
            val cm = connectivityManager ?: return true
            val activeNetwork = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            return true // 保守策略
        }
    }

    // ====== WorkManager 定时任务刷新 ======
    private fun scheduleTaskRefresh() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 定时任务刷新 - 15分钟
        val taskWork = PeriodicWorkRequest.Builder(
            TaskRefreshWorker::class.java, TASK_REFRESH_INTERVAL.toLong(), TimeUnit.MINUTES
        ).setConstraints(constraints).build()

        // KEEP leaves an already enqueued job with this name untouched, so calling this on every
        // launch does not restart the 15-minute period.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "task_refresh",
                ExistingPeriodicWorkPolicy.KEEP,
                taskWork
            )

        // 定时截图上传 - 每小时
        val screenshotWork = PeriodicWorkRequest.Builder(
            ScreenshotWorker::class.java, 1, TimeUnit.HOURS
        ).setConstraints(constraints).build()

        // Same KEEP rule for the hourly screenshot job, which shares the connected-network
        // constraint.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "auto_screenshot",
                ExistingPeriodicWorkPolicy.KEEP,
                screenshotWork
            )
    }

    // ====== 自动截图 ======
    private fun scheduleAutoScreenshot() {
        // Clearing any previous loop first means repeated calls never leave two loops posted.
        stopAutoScreenshot()
        autoScreenshotRunnable = object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop once the activity is finishing or
                // destroyed.
                if (isFinishing || isDestroyed) return
                checkAndDoScreenshot()
                handler.postDelayed(this, SCREENSHOT_INTERVAL)
            }
        }
        // The first check runs 30 s after scheduling; later checks run once an hour.
        handler.postDelayed(autoScreenshotRunnable!!, 30_000)
    }

    private fun stopAutoScreenshot() {
        autoScreenshotRunnable?.let { handler.removeCallbacks(it) }
        autoScreenshotRunnable = null
    }

    private fun checkAndDoScreenshot() {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val screenshotPending = prefs.getBoolean("pending_screenshot", false)

        // Either condition triggers a capture; the pending flag is cleared before capturing, so a
        // failed upload does not set it again.
        if (screenshotPending || canScreenshotNow()) {
            if (screenshotPending) {
                prefs.edit().putBoolean("pending_screenshot", false).apply()
            }
            Log.d(TAG, "执行定时截图 (pending=$screenshotPending)")
            // The pending flag or the interval was checked just above, so the capture is not checked again.
            doCaptureAndUpload(force = true)
        }
    }

    private fun checkStartupScreenshot() {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val lastTime = prefs.getLong(KEY_LAST_SCREENSHOT_TIME, 0)
        // With nothing stored, lastTime is 0 and elapsed is the whole epoch time, so a first
        // launch always passes the 24-hour test.
        val elapsed = System.currentTimeMillis() - lastTime

        if (elapsed >= 24 * 60 * 60 * 1000L) {
            Log.d(TAG, "超过24小时未截图，启动自动截图")
            handler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    doCaptureAndUpload()
                }
            }, 10000) // 10秒后截图
        }

        // Old files are cleaned on every startup, whether or not a capture was scheduled.
        cleanupOldScreenshots()
    }

    private fun canScreenshotNow(): Boolean {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val lastTime = prefs.getLong(KEY_LAST_SCREENSHOT_TIME, 0)
        val elapsed = System.currentTimeMillis() - lastTime
        // True once a full SCREENSHOT_INTERVAL has passed since the last upload; a stored time in
        // the future gives a negative value and false.
        return elapsed >= SCREENSHOT_INTERVAL
    }

    internal fun recordScreenshotTime() {
        // Only called after an upload reports success, so failed uploads do not advance the stored
        // time.
        TVDisplayApplication.instance.sharedPreferences.edit()
            .putLong(KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * The callback gets false on every early exit and on exceptions, and otherwise the upload
     * result; force skips only the interval check.
     */
    private fun doCaptureAndUpload(force: Boolean = false, callback: ((success: Boolean) -> Unit)? = null) {
        try {
            if (!force && !canScreenshotNow()) {
                Log.d(TAG, "doCaptureAndUpload: 间隔未到，跳过")
                callback?.invoke(false)
                return
            }
            // Returns the saved JPEG, or null when every capture path failed.
            val file = doCaptureScreen()
            if (file != null) {
                val code = TVDisplayApplication.instance.getDeviceCode()
                if (code.isNotEmpty()) {
                    ApiClient.uploadScreenshot(code, file) { success ->
                        if (success) recordScreenshotTime()
                        Log.d(TAG, "截图上传${if (success) "成功" else "失败"}: ${file.name}")
                        callback?.invoke(success)
                    }
                } else {
                    Log.w(TAG, "doCaptureAndUpload: 设备未激活")
                    callback?.invoke(false)
                }
            } else {
                Log.w(TAG, "doCaptureAndUpload: 截图失败")
                callback?.invoke(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "doCaptureAndUpload 异常", e)
            callback?.invoke(false)
        }
    }

    private fun doCaptureScreen(): File? {
        try {
            val rootView = window.decorView
            // A window not yet laid out has zero size, and there is nothing to capture.
            if (rootView.width <= 0 || rootView.height <= 0) return null

            // 关键：获取decorView在屏幕上的绝对位置
            // 重绘叠加视图时，子视图的屏幕坐标要减去该偏移
            val decorLoc = IntArray(2)
            // Overlay redraws subtract this offset: with the decor view at (0, 48) on screen and a
            // child at (100, 148), the child is drawn at (100, 100) in the bitmap.
            rootView.getLocationOnScreen(decorLoc)

            // Step 1: PixelCopy（安卓8.0+）
            var bitmap: Bitmap? = null
            // Decides below whether TextureView content still has to be composited by hand.
            var usedPixelCopy = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    bitmap = captureWithPixelCopy(window, rootView)
                    if (bitmap != null) usedPixelCopy = true
                } catch (e: Exception) {
                    Log.w(TAG, "PixelCopy异常: ${e.message}")
                    bitmap = null
                }
            } else {
                // API<26 不走PixelCopy，直接用view.draw()
                Log.d(TAG, "API < 26，直接用 view.draw() 截图")
            }

            // Step 2: 降级到view.draw()
            if (bitmap == null) {
                Log.w(TAG, "PixelCopy失败/空白，降级view.draw()")
                try {
                    bitmap = captureWithDraw(rootView)
                } catch (e: Exception) {
                    Log.w(TAG, "view.draw()异常: ${e.message}")
                    bitmap = null
                }
            }

            // PixelCopy结果已含完整画面；view.draw()模式下需手动合成TextureView
            if (bitmap != null && !isBitmapBlank(bitmap)) {
                if (usedPixelCopy) {
                    Log.d(TAG, "PixelCopy成功，跳过TextureView合成（已含完整画面）")
                } else {
                    // Draws onto the bitmap in place; the returned flag is only logged.
                    val composited = compositeTextureViewsOnto(bitmap, rootView, decorLoc)
                    Log.d(TAG, "view.draw()模式 TextureView合成: composited=$composited")
                }
            }

            // Step 3: 终极降级 - 直接从TextureView截取
            if (bitmap == null || isBitmapBlank(bitmap)) {
                // A blank result is recycled before the final fallback replaces it.
                bitmap?.recycle()
                Log.w(TAG, "截图失败/空白，尝试TextureView.getBitmap()终极兜底")
                try {
                    bitmap = captureTextureViewContent(rootView)
                } catch (e: Exception) {
                    Log.w(TAG, "TextureView.getBitmap()异常: ${e.message}")
                    bitmap = null
                }

                // 如果成功获取TextureView内容，叠加UI视图的重绘
                if (bitmap != null && !isBitmapBlank(bitmap)) {
                    // The TextureView frame becomes the base, and overlay and panel views are
                    // drawn on top of it.
                    val canvas = Canvas(bitmap)
                    // 只重绘Overlay视图和零售面板信息
                    redrawTopLevelOverlays(canvas, rootView, decorLoc)
                    redrawRetailPanelInfo(canvas, rootView, decorLoc)
                    Log.d(TAG, "[fallback] TextureView帧已补充叠加UI重绘")
                }
            }

            // A blank but non-null bitmap still gets this far and is saved.
            if (bitmap == null) return null

            // 缩放到 SCREENSHOT_MAX_WIDTH x SCREENSHOT_MAX_HEIGHT 以内再压缩
            val scale = minOf(
                SCREENSHOT_MAX_WIDTH.toFloat() / bitmap.width,
                SCREENSHOT_MAX_HEIGHT.toFloat() / bitmap.height,
                1.0f  // 不放大
            )
            // The scale is the smallest of the two ratios and 1: 1920x1080 gives 0.5, so 960x540;
            // 1280x1024 gives about 0.527, so about 675x540; smaller captures are left unscaled.
            if (scale < 1.0f) {
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    true
                )
                // The full-size bitmap is freed once the scaled copy exists.
                bitmap.recycle()
                bitmap = scaled
            }

            val dir = File(filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) dir.mkdirs()

            // Named by the current time in milliseconds, so captures sort by time.
            val file = File(dir, "screenshot_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, it) }
            // The pixels are freed after compression; only the file remains.
            bitmap.recycle()

            Log.d(TAG, "截图完成: ${file.length()} bytes")
            return file

        } catch (e: Exception) {
            Log.e(TAG, "截图失败", e)
            return null
        }
    }

    /**
     * 将所有TextureView的内容合成到基准bitmap上，并重绘叠加视图
     * @return 是否成功合成至少一个TextureView
     */
    private fun compositeTextureViewsOnto(baseBitmap: Bitmap, rootView: View, decorLoc: IntArray): Boolean {
        // This canvas writes straight into baseBitmap, so every later draw changes the caller's
        // bitmap.
        val canvas = Canvas(baseBitmap)
        val composited = compositeTextureViewRecursive(canvas, rootView, decorLoc)
        Log.d(TAG, "[composite] TextureView合成了: $composited, 准备重绘叠加视图")
        // 重绘所有在decorView中声明的Overlay视图
        redrawTopLevelOverlays(canvas, rootView, decorLoc)

        // 重绘零售面板信息
        redrawRetailPanelInfo(canvas, rootView, decorLoc)
        // Overlays and panel info are redrawn even when no TextureView was composited.
        return composited
    }

    /**
     * 递归查找可见的Overlay视图，按其相对decorView的位置重绘到canvas上
     */
    private fun redrawTopLevelOverlays(canvas: Canvas, view: View, decorLoc: IntArray) {
        if (view is ViewGroup) {
            val count = view.childCount
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                // Skipping an invisible child also skips its whole subtree, because the recursion
                // below is never reached.
                if (child.visibility != View.VISIBLE) continue

                if (isOverlayView(child)) {
                    try {
                        val childPos = IntArray(2)
                        child.getLocationOnScreen(childPos)
                        // Save/restore undoes the translation, so offsets do not pile up across
                        // siblings.
                        canvas.save()
                        canvas.translate(
                            (childPos[0] - decorLoc[0]).toFloat(),
                            (childPos[1] - decorLoc[1]).toFloat()
                        )
                        child.draw(canvas)
                        canvas.restore()
                        Log.d(TAG, "[overlay] ✓ 重绘: ${resourceName(child.id)}")
                    } catch (e: Exception) {
                        Log.w(TAG, "[overlay] 异常: ${resourceName(child.id)} → ${e.message}")
                    }
                }

                // Recursion runs for every visible child, whether or not it was just drawn as an
                // overlay.
                redrawTopLevelOverlays(canvas, child, decorLoc)
            }
        }
    }

/*
 * Prepares the display screen's content for screenshots and keeps its playback state. Captured
 * frames can come from a depth-first search of TextureViews, from a PixelCopy of the window, or
 * from a software draw of the view. isBitmapBlank rejects frames that are black or a single
 * colour. Two methods paint onto a canvas in decor-view coordinates: one redraws each retail
 * card's text panel, the other layers live TextureView frames. The shared tasks list and
 * currentPosition drive both the throttled status report and the preloading of neighbouring media,
 * and cacheManager must be assigned before preloading runs.
 */

    // ========== 状态上报 ==========
    /**
     * reportPlaybackStatus drops any call made within 30,000 ms of the last accepted one.
     */
    private val REPORT_THROTTLE_MS = 30_000L // 30秒
    /**
     * Starts at 0, so the first call to reportPlaybackStatus always passes the throttle.
     */
    private var lastReportTime: Long = 0

    // ========== 状态变量 ==========
    /**
     * Read by preloadNearbyMedia; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cacheManager: CacheManager

    /**
     * Draws over each visible card's panel_info: a translucent background, the prices
     * right-aligned, then the emoji and a truncated name on the left. Positions are made relative
     * to the decor view through decorLocation. Any exception ends the loop, so cards after the
     * failing one are left undrawn.
     */
    private fun redrawRetailPanelInfo(canvas: Canvas, mainView: View, decorLocation: IntArray) {
        try {
            val rv = mainView.findViewById<RecyclerView>(R.id.retail_recycler)
            if (rv == null) return
            if (rv.visibility != View.VISIBLE) {
                Log.d(TAG, "[panel] retail_recycler 不可见, 跳过")
                return
            }

            val childCount = rv.childCount
            if (childCount == 0) {
                Log.d(TAG, "[panel] retail_recycler childCount=0")
                return
            }
            Log.d(TAG, "[panel] retail_recycler childCount=$childCount")

            // Sizes scale by density; at density 2 the margin is 40 px and the spacing 24 px.
            val dp = resources.displayMetrics.density
            val margin = (20 * dp)
            val spacing = (12 * dp)
            var count = 0

            for (i in 0 until childCount) {
                val card = rv.getChildAt(i)
                if (card == null) continue

                val panelInfo = card.findViewById<View>(R.id.panel_info)
                if (panelInfo == null) continue
                if (panelInfo.visibility != View.VISIBLE) continue

                val pw = panelInfo.width.toFloat()
                val ph = panelInfo.height.toFloat()
                if (pw <= 0 || ph <= 0) continue

                val loc = IntArray(2)
                panelInfo.getLocationOnScreen(loc)
                // Turns screen coordinates into canvas coordinates; a panel at screen (300,500)
                // with the decor view at (0,40) is drawn at (300,460).
                val px = (loc[0] - decorLocation[0]).toFloat()
                val py = (loc[1] - decorLocation[1]).toFloat()

                // 读取 panel_info 内的文字
                val emojiTv = card.findViewById<TextView>(R.id.tv_emoji)
                val nameTv = card.findViewById<TextView>(R.id.tv_product_name)
                val priceTv = card.findViewById<TextView>(R.id.tv_promo_price)
                val originalPriceTv = card.findViewById<TextView>(R.id.tv_original_price)

                val emoji = emojiTv?.text?.toString() ?: ""
                val nameText = nameTv?.text?.toString() ?: ""
                val priceText = priceTv?.text?.toString() ?: ""
                // The original price takes part only while its TextView is visible, so a hidden
                // strike-through price reserves no width.
                val originalPriceText = if (originalPriceTv != null && originalPriceTv.visibility == View.VISIBLE)
                    originalPriceTv.text.toString() else ""

                // 背景：半透明黑矩形
                val bgPaint = Paint().apply {
                    // An alpha of 140 out of 255 is about 55% opacity.
                    color = Color.argb(140, 0, 0, 0)
                    style = Paint.Style.FILL
                    isAntiAlias = true
                }
                canvas.drawRect(px, py, px + pw, py + ph, bgPaint)

                // 价格（右对齐）
                val pricePaint = Paint().apply {
                    textSize = 24 * dp
                    isAntiAlias = true
                    color = Color.rgb(255, 215, 0)
                    typeface = Typeface.DEFAULT_BOLD
                }
                val originalPricePaint = Paint().apply {
                    textSize = 14 * dp
                    isAntiAlias = true
                    color = Color.argb(153, 255, 255, 255)
                    flags = Paint.STRIKE_THRU_TEXT_FLAG
                }

                val priceW = pricePaint.measureText(priceText)
                val originalPriceW = if (originalPriceText.isNotEmpty()) originalPricePaint.measureText(originalPriceText) else 0f
                // Width reserved for prices when the name area is sized; with priceW 100,
                // originalPriceW 60 and spacing 24 it is 184.
                val priceTotalW = priceW + (if (originalPriceText.isNotEmpty()) originalPriceW + spacing else 0f)

                // 右对齐：从右侧边 margin 开始往左画
                val priceRight = px + pw - margin
                // Places the baseline a third of the text size below the vertical centre, which
                // roughly centres the glyphs; with ph 100 and textSize 48 the baseline is at py
                // + 66.
                val priceCenterY = py + ph / 2.0f + pricePaint.textSize / 3
                // If priceText is empty this stays at priceRight, and the original price is
                // positioned from there.
                var priceDrawX = priceRight

                if (priceText.isNotEmpty()) {
                    priceDrawX = priceRight - priceW
                    canvas.drawText(priceText, priceDrawX, priceCenterY, pricePaint)
                }
                if (originalPriceText.isNotEmpty()) {
                    // Works out to priceRight − originalPriceW − 2·spacing whenever a price was drawn;
                    // with priceRight 1000, originalPriceW 60 and spacing 24 the text starts at 892.
                    val originalPriceDrawX = priceDrawX - (originalPriceW + spacing + spacing - priceW)
                    val originalPriceCenterY = py + ph / 2.0f + originalPricePaint.textSize / 3
                    canvas.drawText(originalPriceText, originalPriceDrawX, originalPriceCenterY, originalPricePaint)
                }

                // Emoji + 商品名
                val emojiPaint = Paint().apply {
                    textSize = 28 * dp
                    isAntiAlias = true
                    color = Color.WHITE
                }
                val namePaint = Paint().apply {
                    textSize = 18 * dp
                    isAntiAlias = true
                    color = Color.WHITE
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }

                val nameStartX = px + margin
                // Space for the emoji and the name, running from the left margin up to 16 dp
                // before the reserved price width.
                val nameAreaW = priceRight - priceTotalW - 16 * dp - nameStartX
                var nameX = nameStartX

                if (emoji.isNotEmpty()) {
                    val emojiCenterY = py + ph / 2.0f + emojiPaint.textSize / 3
                    canvas.drawText(emoji, nameX, emojiCenterY, emojiPaint)
                    // The name starts after the emoji's measured width plus a 10 dp gap.
                    nameX = emojiPaint.measureText(emoji) + 10 * dp + nameStartX
                }
                if (nameText.isNotEmpty()) {
                    // 商品名可以截断
                    val maxNameW = nameAreaW - (nameX - nameStartX)
                    if (maxNameW > 0) {
                        val nameCenterY = py + ph / 2.0f + namePaint.textSize / 3
                        val displayName = if (namePaint.measureText(nameText) > maxNameW) {
                            var truncated = nameText
                            // Drops one trailing character at a time until the text plus "..."
                            // fits, keeping at least one character. "Fresh Apples" that is too
                            // wide becomes, for example, "Fresh Ap...".
                            while (namePaint.measureText("$truncated...") > maxNameW && truncated.length > 1) {
                                truncated = truncated.dropLast(1)
                            }
                            "$truncated..."
                        } else {
                            nameText
                        }
                        canvas.drawText(displayName, nameX, nameCenterY, namePaint)
                    }
                }

                // Counts only the cards that got past every visibility and size check.
                count++
                Log.d(TAG, "[panel] child=$i panel_info(${pw.toInt()}x${ph.toInt()}) 已重绘: emoji=$emoji name=$nameText price=$priceText")
            }
            Log.d(TAG, "[panel] 共重绘 $count 个 panel_info")
        } catch (e: Exception) {
            Log.w(TAG, "[panel] 异常: ${e.message}")
        }
    }

    /**
     * Gives a readable ID for logs: NO_ID gives "NO_ID", and an ID the resources can't resolve
     * gives "unknown(<id>)" instead of throwing.
     */
    private fun resourceName(id: Int): String {
        if (id == View.NO_ID) return "NO_ID"
        return try {
            resources.getResourceEntryName(id)
        } catch (e: Exception) {
            "unknown($id)"
        }
    }


    /**
     * True only for the four brand text views and the status layout; views without an ID are never
     * overlays.
     */
    private fun isOverlayView(view: View): Boolean {
        val id = view.id
        if (id == View.NO_ID) return false
        return id == R.id.tv_brand_top ||
                id == R.id.tv_brand_bottom ||
                id == R.id.tv_brand_left ||
                id == R.id.tv_brand_right ||
                id == R.id.layout_status
    }

    /**
     * Walks the tree depth-first, parent before children. It paints each shown TextureView's
     * current frame at its decor-relative position, so later views in the walk land on top.
     * Returns true if any frame in the subtree was drawn.
     */
    private fun compositeTextureViewRecursive(canvas: Canvas, view: View, decorLocation: IntArray): Boolean {
        var drawn = false
        // TextureView 独立合成 bitmap
        if (view is TextureView && view.isShown && view.width > 0 && view.height > 0) {
            try {
                val tvBitmap = view.bitmap
                if (tvBitmap != null && !isBitmapBlank(tvBitmap)) {
                    val tvLoc = IntArray(2)
                    view.getLocationOnScreen(tvLoc)
                    val tvX = (tvLoc[0] - decorLocation[0]).toFloat()
                    val tvY = (tvLoc[1] - decorLocation[1]).toFloat()
                    canvas.drawBitmap(tvBitmap, tvX, tvY, null)
                    Log.d(TAG, "合成TextureView帧: pos=($tvX,$tvY) size=${view.width}x${view.height}")
                    drawn = true
                }
                // The frame from view.bitmap is recycled whether it was drawn or rejected as
                // blank.
                tvBitmap?.recycle()
            } catch (e: Exception) {
                Log.w(TAG, "TextureView合成异常: ${e.message}")
            }
        }
        // 递归子 view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (compositeTextureViewRecursive(canvas, view.getChildAt(i), decorLocation)) {
                    drawn = true
                }
            }
        }
        return drawn
    }

    /**
     * Samples only the four corners and the centre. The frame counts as blank if all five are near
     * black, or if every channel stays within 10 of the top-left pixel. A real image whose sampled
     * points share one colour is also treated as blank.
     */
    private fun isBitmapBlank(bmp: Bitmap): Boolean {
        val w = bmp.width
        val h = bmp.height
        if (w <= 0 || h <= 0) return true
        // 检查4个角+中心像素
        val corners = intArrayOf(
            bmp.getPixel(0, 0), bmp.getPixel(w - 1, 0),
            bmp.getPixel(0, h - 1), bmp.getPixel(w - 1, h - 1),
            bmp.getPixel(w / 2, h / 2)
        )
        // 全黑判定
        val allBlack = corners.all { Color.red(it) < 5 && Color.green(it) < 5 && Color.blue(it) < 5 }
        if (allBlack) {
            Log.w(TAG, "isBitmapBlank: 全黑bitmap")
            return true
        }
        // 纯色判定
        val first = corners[0]
        val r0 = Color.red(first)
        val g0 = Color.green(first)
        val b0 = Color.blue(first)
        // For example, samples of (200,200,200) and (205,198,203) differ by less than 10 per
        // channel and count as the same colour.
        val allSameColor = corners.all {
            kotlin.math.abs(Color.red(it) - r0) < 10 &&
            kotlin.math.abs(Color.green(it) - g0) < 10 &&
            kotlin.math.abs(Color.blue(it) - b0) < 10
        }
        if (allSameColor) {
            Log.w(TAG, "isBitmapBlank: 纯色bitmap (R=$r0 G=$g0 B=$b0)")
            return true
        }
        return false
    }

    /**
     * Returns the first non-blank frame found depth-first, and the caller then owns the bitmap.
     * Unlike the compositing walk, this checks isAvailable rather than isShown. Blank frames are
     * recycled before the search goes on.
     */
    private fun captureTextureViewContent(view: View): Bitmap? {
        if (view is TextureView && view.isAvailable && view.width > 0 && view.height > 0) {
            try {
                val tvBitmap = view.bitmap
                if (tvBitmap != null && !isBitmapBlank(tvBitmap)) {
                    Log.d(TAG, "TextureView帧: ${tvBitmap.width}x${tvBitmap.height}")
                    return tvBitmap
                } else {
                    tvBitmap?.recycle()
                }
            } catch (e: Exception) {
                Log.w(TAG, "TextureView.getBitmap()异常", e)
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                captureTextureViewContent(view.getChildAt(i))?.let {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Copies the area covered by view into a new bitmap. PixelCopy calls back on a dedicated
     * HandlerThread while the calling thread blocks for up to 3 seconds. Timeout, failure, a blank
     * result, or any exception (including a zero-sized view failing createBitmap) all give null.
     */
    private fun captureWithPixelCopy(window: Window, view: View): Bitmap? {
        return try {
            val location = IntArray(2)
            view.getLocationOnScreen(location)

            val rect = Rect(
                location[0],
                location[1],
                location[0] + view.width,
                location[1] + view.height
            )

            val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            val handlerThread = HandlerThread("PixelCopyThread")
            handlerThread.start()

            try {
                val latch = CountDownLatch(1)
                // Written on the handler thread; the latch's countDown/await pair makes the write
                // visible here after await returns true.
                var copyResult = PixelCopy.ERROR_UNKNOWN
                PixelCopy.request(window, rect, bitmap, { result ->
                    copyResult = result
                    latch.countDown()
                }, Handler(handlerThread.looper))

                val completed = latch.await(3, TimeUnit.SECONDS)
                if (completed && copyResult == PixelCopy.SUCCESS) {
                    // PixelCopy返回SUCCESS但可能是空白bitmap，二次校验
                    if (isBitmapBlank(bitmap)) {
                        Log.w(TAG, "PixelCopy返回SUCCESS但bitmap空白，降级")
                        bitmap.recycle()
                        return null
                    }
                    bitmap
                } else {
                    bitmap.recycle()
                    return null
                }
            } finally {
                // Runs on every path, including the early returns, so each call ends its own
                // thread.
                handlerThread.quitSafely()
            }
        } catch (e: Exception) {
            Log.e(TAG, "PixelCopy异常", e)
            null
        }
    }

    /**
     * Draws the view hierarchy into a software bitmap the caller owns; a zero width or height
     * makes createBitmap throw.
     */
    private fun captureWithDraw(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    // ============ 截图文件清理 ============

    private fun cleanupOldScreenshots() {
        try {
            val dir = File(filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) return
            val files = dir.listFiles() ?: return
            // 86,400,000 ms is 24 hours; a file last modified before this cutoff is deleted.
            val cutoff = System.currentTimeMillis() - 86_400_000L // 24小时
            var deleted = 0
            for (file in files) {
                if (file.lastModified() < cutoff) {
                    file.delete()
                    // Counts every file that was passed to delete, whatever delete returned.
                    deleted++
                }
            }
            if (deleted > 0) Log.i(TAG, "已清理 $deleted 个旧截图")
        } catch (e: Exception) {
            Log.e(TAG, "清理旧截图异常", e)
        }
    }

    // ============ 状态上报 ============

    private fun reportPlaybackStatus() {
        val now = System.currentTimeMillis()
        if (now - lastReportTime < REPORT_THROTTLE_MS) return
        // The timestamp is updated before the device-code check, so a call with an empty device
        // code still uses up the 30-second window.
        lastReportTime = now

        val deviceCode = TVDisplayApplication.instance.getDeviceCode()
        if (deviceCode.isEmpty()) return

        val task = tasks.getOrNull(currentPosition)
        val status = hashMapOf<String, Any>(
            "current_position" to currentPosition,
            "playback_start_time" to playbackStartTime,
            "task_id" to (task?.id ?: 0)
        )
        // The response callback is empty; the outcome of the report is not acted on.
        ApiClient.reportStatus(deviceCode, status) { }
    }

    // ========== 心跳 ==========

    /**
     * 保存 last_heartbeat_time
     */
    private fun saveHeartbeatTime() {
        TVDisplayApplication.instance.sharedPreferences
            .edit().putLong(CACHE_KEY_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    /**
     * 将任务列表序列化后缓存到 SharedPreferences
     */
    private fun saveTasksToCache(taskList: List<ImageTask>) {
        // TypeToken keeps the generic element type, which gson needs to serialize List<ImageTask>.
        val type: Type = object : TypeToken<List<ImageTask>>() {}.type
        val json = gson.toJson(taskList, type)
        // Task JSON and its save time go into one edit, and apply writes them asynchronously.
        TVDisplayApplication.instance.sharedPreferences
            .edit()
            .putString(CACHE_KEY_TASKS, json)
            .putLong(CACHE_KEY_TASKS_TIME, System.currentTimeMillis())
            .apply()
    }

    // ============ 媒体预加载 ============

    internal fun preloadNearbyMedia(index: Int) {
        if (!isSafeForPlayer()) return
        for (offset in 1..PRELOAD_RANGE) {
            for (nextIndex in listOf(index + offset, index - offset)) {
                val size = tasks.size
                // A negative index wraps by adding the size and a large one by modulo; with 5
                // tasks, index 0 gives −1 → 4, and index 4 gives 5 → 0.
                val safeIndex = if (nextIndex < 0) size + nextIndex else nextIndex % size

                // With fewer tasks than the offset, a single addition can still leave a negative
                // index, and this check skips it.
                if (safeIndex in tasks.indices) {
                    val task = tasks[safeIndex]

                    // 确保邻近资源已缓存，未缓存的提前下载
                    if (cacheManager.getLocalFile(task) == null) {
                        // Nothing waits on this download, so the local file is usually still
                        // missing and the image is preloaded from its URL below.
                        downloadWhilePlaying(task)
                    }

                    // Videos are only downloaded; Glide preloading is for images only.
                    if (task.type != "video") {
                        val localFile = cacheManager.getLocalFile(task)
                        if (localFile != null) {
                            Glide.with(this@DisplayActivity)
                                .load(localFile)
                                .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
                                .fitCenter()
                                .preload()
                        } else {
                            task.imageUrl?.let { imageUrl ->
                                val fullUrl = if (imageUrl.startsWith("http")) imageUrl
                                    else TVDisplayApplication.instance.apiBaseUrl + imageUrl
                                Glide.with(this@DisplayActivity)
                                    .load(fullUrl)
                                    .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
                                    .fitCenter()
                                    .preload()
                            }
                        }
                    }
                }
            }
        }
    }

/*
 * Shows a list of image and video tasks, one page per item, through a RecyclerView adapter. Each
 * item plays from a cached local file when one exists. Otherwise it loads a remote URL, resolved
 * against the API base URL when relative, and starts a download so that later binds can use the
 * local copy. Videos get a new ExoPlayer on every bind, and that player is swapped for one reading
 * the local file once its download finishes. The isExplicitlyDestroying flag stops Glide clearing,
 * item refreshes and error logging during teardown, and cacheManager must be assigned before any
 * bind or preload runs.
 */

    // ═══════════════════════════════════════════════════
    // 预加载
    // ═══════════════════════════════════════════════════

    internal fun preloadNextMedia() {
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
    inner class MediaPagerAdapter(internal val items: List<ImageTask>) :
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

        internal fun bindImage(holder: ImageViewHolder, task: ImageTask) {
            // A cached file wins. Otherwise a URL that does not start with "http" (https also
            // matches) is prefixed with the base URL, so "/img/a.jpg" becomes base + "/img/a.jpg".
            // A task with neither a cached file nor a URL binds nothing.
            val localFile = cacheManager.getLocalFile(task)

            val requestBuilder: RequestBuilder<Drawable> = if (localFile != null) {
                Glide.with(this@DisplayActivity).load(localFile)
            } else {
                val imageUrl = task.imageUrl ?: return
                val fullUrl = if (!imageUrl.startsWith("http")) {
                    "${TVDisplayApplication.instance.apiBaseUrl}$imageUrl"
                } else {
                    imageUrl
                }
                Glide.with(this@DisplayActivity).load(fullUrl)
            }

            // A null fitMode means cover. Decoding is bounded to 1920x1080. Only cover is
            // center-cropped; contain, unknown modes and the four directional modes keep the whole
            // image (fitCenter), and applyFitMode crops a directional one to its edge once the
            // drawable is ready.
            val fitMode = task.fitMode ?: "cover"
            val transform = requestBuilder
                .placeholder(ColorDrawable(0xFF443F37.toInt()))
                .error(ColorDrawable(0xFFDC2626.toInt()))
                .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)

            when (fitMode) {
                "cover" -> transform.centerCrop()
                else    -> transform.fitCenter()
            }

            // 图片就绪后按旋转/翻转与 fitMode 方向重新定位
            transform.into(ImageLoadTarget(holder, task, this@DisplayActivity, this, fitMode))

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
        internal fun applyFitMode(imageView: ImageView, fitMode: String) {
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
            imageView.scaleType = ImageView.ScaleType.MATRIX
            imageView.imageMatrix = matrix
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
            internal var isPlayingLocal = false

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
                        "${TVDisplayApplication.instance.apiBaseUrl}$videoUrl"
                    } else {
                        videoUrl
                    }
                    newPlayer.setMediaItem(MediaItem.fromUri(fullUrl))
                    Log.d(TAG, "视频播放远程URL（边播边下载）：imageId=${task.imageId}")
                    // The callback posts to the item view, so the switch runs on the main thread.
                    downloadWhilePlaying(task) { file ->
                        // 下载完成后无缝切换到本地文件
                        // Only while the holder still shows this task (it may have been rebound).
                        itemView.post { if (items.getOrNull(bindingAdapterPosition) == task) switchToLocalFile(file, task) }
                    }
                }

                if (isAlwaysMode || isSingleItem) {
                    newPlayer.repeatMode = Player.REPEAT_MODE_ALL
                }
                // Setting playWhenReady before prepare starts playback as soon as enough media is
                // buffered.
                newPlayer.playWhenReady = true
                newPlayer.prepare()

                val listener = VideoPlayerListener(this@DisplayActivity, this, this@MediaPagerAdapter)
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
                val wasPlaying = p.playWhenReady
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
                // A looping "always" or single video is audible, as in bind; a rotating one stays
                // muted until VideoPlayerListener sees it play.
                newPlayer.volume = if (shouldBeAudible) 1f else 0f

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

/*
 * Shows retail promotion items in a RecyclerView inside the activity. The mode string passed to
 * the adapter lays them out as a carousel, a three-column grid or full-screen pages.
 * getItemViewType picks an image or video holder, onCreateViewHolder sizes the inflated page for
 * the mode, and onBindViewHolder fills in the image, name and prices, starting a looping ExoPlayer
 * for video holders. Each VideoViewHolder owns at most one player: bindVideo creates it, and
 * releasePlayer frees it when onViewRecycled calls it, unless the activity's
 * isExplicitlyDestroying flag is set. Relative media paths get the application's API base URL put
 * in front before loading.
 */

    // ========== Retail RecyclerView Adapter：零售商品促销展示 ==========
    inner class RetailAdapter(
        private val items: List<PromotionItem>,
        private val mode: String
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Only two view types exist; anything getItemViewType does not choose as video gets 0.
         */
        private val VIEW_TYPE_IMAGE = 0
        private val VIEW_TYPE_VIDEO = 1

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            // An item counts as video only when mediaType is exactly "video" and videoUrl is
            // non-empty. For example, a "video" item with a url gives 1 in "carousel", the same
            // item gives 0 in "grid", and a "video" item with an empty url gives 0 in every mode.
            val hasVideo = (item.mediaType == "video" && !item.videoUrl.isNullOrEmpty())
            // Grid模式下视频也优先用ImageViewHolder展示封面图
            return if (hasVideo && mode != "grid") VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_retail_promotion, parent, false)
            // parent.width is 0 before the RecyclerView has been laid out; takeIf turns that into
            // null so each branch falls back to the screen width.
            val parentWidth = parent.width.takeIf { it > 0 }
            // 根据展示模式设置页面尺寸
            when (mode) {
                "carousel" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    view.layoutParams = ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                }
                "grid" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    // Grid cells divide the width minus horizontal padding by three with integer
                    // division. For example, 1920 wide with 40+40 padding gives (1920-80)/3 = 613,
                    // used for both sides to make a square.
                    val padding = parent.paddingLeft + parent.paddingRight
                    // 每行3列
                    val itemWidth = (width - padding) / 3
                    view.layoutParams = ViewGroup.LayoutParams(itemWidth,
                        itemWidth) // 正方形
                }
                "fullscreen" -> {
                    val width = parentWidth ?: resources.displayMetrics.widthPixels
                    view.layoutParams = ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                }
            }
            // Both holder types wrap the same layout; only the holder class differs, and that
            // class is what onBindViewHolder and onViewRecycled branch on.
            return if (viewType == VIEW_TYPE_VIDEO) VideoViewHolder(view) else ImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // When isSafeForPlayer returns false, nothing is bound and the holder keeps whatever
            // content it already showed.
            if (!isSafeForPlayer()) return
            val item = items[position]
            when (holder) {
                is VideoViewHolder -> bindVideoItem(holder, item, position)
                else -> bindImageItem(holder as ImageViewHolder, item)
            }
        }

        private fun bindImageItem(holder: ImageViewHolder, item: PromotionItem) {
            holder.pvVideo.visibility = View.GONE
            // The shared layout also contains a PlayerView, so image items hide it and drop its
            // player reference.
            holder.pvVideo.player = null  // 清除残留的PlayerView引用
            holder.ivImage.translationZ = 0f  // 图片不抬高Z轴

            if (item.imageUrl.isNotEmpty()) {
                // Any path not starting with "http" is treated as relative and appended to the API
                // base URL; "https" URLs also match the prefix and stay as they are.
                val imgUrl = item.imageUrl.let { url ->
                    if (!url.startsWith("http")) TVDisplayApplication.instance.apiBaseUrl + url else url
                }
                // The load is sized to 1920x1080 and center-cropped, with a fixed solid-color
                // drawable shown while loading and on error. An empty imageUrl skips Glide
                // entirely, so the view keeps its previous drawable.
                Glide.with(this@DisplayActivity).load(imgUrl)
                    .placeholder(ColorDrawable(0xFF1a1a2e.toInt()))
                    .error(ColorDrawable(0xFF1a1a2e.toInt()))
                    .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
                    .centerCrop()
                    .into(holder.ivImage)
            }
            holder.tvEmoji.text = item.productEmoji ?: "🧴"
            // The name falls back from productName to subtitle to title; the emoji falls back to a
            // fixed default.
            val productName = item.productName ?: item.subtitle ?: item.title
            holder.tvProductName.text = productName
            bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
            applyFullscreenMargins(holder.cardPromotion)
        }

        private fun bindVideoItem(holder: VideoViewHolder, item: PromotionItem, position: Int) {
            // 视频也显示封面图
            if (!item.imageUrl.isNullOrEmpty()) {
                val imgUrl = if (!item.imageUrl.startsWith("http")) {
                    TVDisplayApplication.instance.apiBaseUrl + item.imageUrl
                } else item.imageUrl
                Glide.with(this@DisplayActivity).load(imgUrl)
                    .placeholder(ColorDrawable(0xFF1a1a2e.toInt()))
                    .error(ColorDrawable(0xFF1a1a2e.toInt()))
                    .centerCrop()
                    .into(holder.ivImage)
            } else {
                // Without a cover image the view gets a plain color, so a reused holder does not
                // keep showing another item's cover.
                holder.ivImage.setImageDrawable(ColorDrawable(0xFF1a1a2e.toInt()))
            }
            holder.ivImage.visibility = View.VISIBLE
            // The cover's elevation is raised to 2 here; onViewRecycled sets it back to 0.
            holder.ivImage.translationZ = 2f  // 封面图抬高Z轴
            // 始终绑定视频
            holder.bindVideo(item)
            holder.tvEmoji.text = item.productEmoji ?: "🧴"
            val productName = item.productName ?: item.subtitle ?: item.title
            holder.tvProductName.text = productName
            bindPriceInfo(holder.tvPromoPrice, holder.tvOriginalPrice, item)
            applyFullscreenMargins(holder.cardPromotion)
        }

        /** 从item中提取价格信息，绑定到对应TextView（图片/视频共用） */
        private fun bindPriceInfo(tvPromoPrice: TextView, tvOriginalPrice: TextView, item: PromotionItem) {
            // A null or empty price shows as "¥0.00".
            val price = item.price?.takeIf { it.isNotEmpty() } ?: "¥0.00"
            tvPromoPrice.text = price
            val originalPrice = item.originalPrice?.takeIf { it.isNotEmpty() }
            if (originalPrice != null) {
                tvOriginalPrice.text = originalPrice
                // OR-ing in the strike-through flag keeps the view's other paint flags; when there
                // is no original price, the view is hidden instead.
                tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                tvOriginalPrice.visibility = View.VISIBLE
            } else {
                tvOriginalPrice.visibility = View.GONE
            }
        }

        /** 全屏模式消除 CardView margin，让内容铺满 */
        private fun applyFullscreenMargins(card: androidx.cardview.widget.CardView) {
            // Only fullscreen mode zeroes the card margins; the other modes keep the margins from
            // the layout.
            if (mode == "fullscreen") {
                val params = card.layoutParams as? ViewGroup.MarginLayoutParams
                params?.setMargins(0, 0, 0, 0)
                card.layoutParams = params
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // 正在销毁时不再处理回收
            if (isExplicitlyDestroying) return
            // Video holders free their player and reset the cover elevation, and image holders
            // cancel any pending Glide load. Exceptions are logged, not rethrown, so a failed
            // release does not propagate out of the recycle callback.
            try {
                when (holder) {
                    is VideoViewHolder -> {
                        holder.releasePlayer()
                        // 还原Z轴
                        holder.ivImage.translationZ = 0f
                    }
                    is ImageViewHolder -> {
                        // 取消Glide加载
                        Glide.with(this@DisplayActivity).clear(holder.ivImage)
                        holder.ivImage.translationZ = 0f
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "[Retail] onViewRecycled 异常", e)
            }
        }

        override fun getItemCount() = items.size

        inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
            val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
            val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
            val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
            val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
            val cardPromotion: androidx.cardview.widget.CardView = itemView.findViewById(R.id.card_promotion)
        }

        inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
            val pvVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
            val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
            val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
            val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
            val cardPromotion: androidx.cardview.widget.CardView = itemView.findViewById(R.id.card_promotion)
            /**
             * Null whenever no player is bound; bindVideo sets it and releasePlayer clears it.
             */
            var player: ExoPlayer? = null
            private var playerListener: Player.Listener? = null

            /** 创建启用解码器降级的 RenderersFactory */
            private fun createRenderersFactory(ctx: Context): DefaultRenderersFactory {
                return DefaultRenderersFactory(ctx).apply {
                    // Decoder fallback lets ExoPlayer try another decoder when the preferred one
                    // fails to initialize.
                    setEnableDecoderFallback(true)
                }
            }

            /** 创建 ExoPlayer 实例 */
            private fun buildPlayer(ctx: Context): ExoPlayer {
                val factory = createRenderersFactory(ctx)
                return ExoPlayer.Builder(ctx, factory).build()
            }

            fun bindVideo(item: PromotionItem) {
                // Releasing first means a rebound holder never holds two players at once.
                releasePlayer()
                val ctx = itemView.context
                player = buildPlayer(ctx)
                pvVideo.player = player
                pvVideo.visibility = View.VISIBLE
                // A null videoUrl returns here, after the new player is already attached to the
                // view but before it has any media.
                val rawUrl = item.videoUrl ?: return
                val mediaUrl = if (!rawUrl.startsWith("http")) TVDisplayApplication.instance.apiBaseUrl + rawUrl else rawUrl
                player!!.setMediaItem(MediaItem.fromUri(mediaUrl))
                // REPEAT_MODE_ONE loops the single item, and playWhenReady starts playback as soon
                // as prepare finishes buffering.
                player!!.repeatMode = Player.REPEAT_MODE_ONE
                player!!.playWhenReady = true
                player!!.prepare()
                // 保存 listener，releasePlayer 时用同一引用移除
                playerListener = RetailVideoListener(this, item)
                player!!.addListener(playerListener!!)
            }

            fun releasePlayer() {
                // Returns at once when no player is bound, so repeated calls do nothing.
                val p = player ?: return
                playerListener?.let { p.removeListener(it); playerListener = null }
                // The listener is removed before stop and release, then the fields are nulled so
                // the next bindVideo or recycle sees no player.
                p.stop()
                p.release()
                player = null
                pvVideo.player = null
            }
        }
    }
}
