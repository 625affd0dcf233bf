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

import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.xiaomi.tvdisplay.cache.CacheManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * All posting goes through the public main-looper handler below, so every scheduled runnable runs
 * on the UI thread and can be wiped in one call during destruction.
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

    private var autoPlayRunnable: Runnable? = null
    private var autoScreenshotRunnable: Runnable? = null
    private var brandSidebar: BrandSidebarInfo? = null
    private lateinit var cacheManager: CacheManager

    private var currentPosition = 0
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
    private var isExplicitlyDestroying = false
    private var isMeetingMode = false
    private var isPaused = false

    /**
     * Set true by releaseAllViewHolders during destruction and cleared again in onResume.
     */
    @Volatile
    private var isReleased = false
    private var isRetailMode = false
    private var lastReportTime = 0L
    private lateinit var layoutLoading: View
    private lateinit var layoutNoTasks: View
    private lateinit var layoutStatus: View
    private var meetingData: MeetingDisplayInfo? = null
    private var playbackStartTime = 0L
    private var retailAdapter: RetailAdapter? = null

    private var retailAutoRunnable: Runnable? = null
    private var retailData: RetailDisplayInfo? = null
    private var retailPage = 0
    private lateinit var retailRecycler: RecyclerView
    private var retryCount = 0
    private var retryRunnable: Runnable? = null
    // 缓存 TransitionTransformer 避免每次创建
    private lateinit var transitionTransformer: TransitionTransformer
    private lateinit var tvBrandBottom: TextView
    private lateinit var tvBrandLeft: TextView
    private lateinit var tvBrandRight: TextView

    private lateinit var tvBrandTop: TextView
    private lateinit var tvImageName: TextView
    private lateinit var tvNetworkError: TextView
    private lateinit var tvNoTasks: TextView
    private lateinit var tvProgress: TextView
    // 视频完成后自动切换到下一页的延迟任务
    private var videoAutoSwitchHandler: Handler? = null
    private var videoAutoSwitchRunnable: Runnable? = null
    private lateinit var viewPager: ViewPager2

    private val SCREENSHOT_DIR = "screenshots"
    private val SCREENSHOT_QUALITY = 85
    private val SCREENSHOT_MAX_WIDTH = 1280
    private val SCREENSHOT_MAX_HEIGHT = 720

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
    private var currentOrientation = "landscape"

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

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var connectivityManager: ConnectivityManager? = null
    private val REPORT_THROTTLE_MS = 3000L  // 上报节流间隔
    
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
            val audioManager = getSystemService(AudioManager::class.java) as AudioManager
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
            val audioManager = getSystemService(AudioManager::class.java) as AudioManager
            // Sends ADJUST_MUTE through the same adjustVolume call as the volume keys.
            audioManager.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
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
    private fun downloadWhilePlaying(task: ImageTask, onComplete: ((File) -> Unit)? = null) {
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

            imageView.imageMatrix = matrix
            imageView.scaleType = ImageView.ScaleType.MATRIX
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
        // -1 is ViewPager2's OFFSCREEN_PAGE_LIMIT_DEFAULT, leaving off-screen retention to the
        // RecyclerView's own caching.
        viewPager.offscreenPageLimit = -1 // 使用默认的离屏页数

        // 缓存 transformer 实例
        transitionTransformer = TransitionTransformer()
        // One transformer instance serves every page transition.
        viewPager.setPageTransformer(transitionTransformer)
    }

    // ======================== 任务加载 ========================

    fun loadTasks() {
        val deviceCode = TVDisplayApplication.getInstance().deviceCode
        // Without a device code, no request is made and the activity finishes.
        if (deviceCode.isEmpty()) {
            Toast.makeText(this, "设备未激活", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        showLoading()

        // 直接通过心跳接口获取任务
        val activity = this
        // The callback may arrive on any thread, so the work moves to the UI thread. It is dropped
        // if the activity is finishing or destroyed by then.
        ApiClient.heartbeat(deviceCode) { response ->
            runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                activity.layoutLoading.visibility = View.GONE
                // 响应为null时回退到本地缓存
                if (response == null) {
                    Log.w(TAG, "心跳请求失败，尝试使用缓存数据")
                    if (loadCachedTasks()) {
                        Toast.makeText(activity, "使用缓存数据", Toast.LENGTH_SHORT).show()
                    } else {
                        activity.showNetworkError("网络连接失败\n3秒后自动重试...")
                    }
                } else if (response.code == 0 && response.data != null) {
                    activity.handleHeartbeatResponse(response.data!!)
                } else {
                    Log.w(TAG, "心跳返回错误：${response.msg}")
                    // API错误时也尝试缓存
                    if (!activity.loadCachedTasks()) {
                        activity.showNetworkError("获取任务失败：${response.msg}\n3秒后自动重试...")
                    }
                }
            }
        }
    }
}
