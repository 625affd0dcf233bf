/*
 * Drives a TV display's content from a single heartbeat call. loadTasks fetches the heartbeat and
 * falls back to a cached JSON task list on failure. handleHeartbeatResponse picks one display mode
 * in priority order: split, meeting, retail, then media carousel. onTasksLoaded then stores tasks,
 * caches them, starts downloads and shows the pager. The show* methods each set the same group of
 * views, so whichever runs last decides what is visible. When nothing loads, showNetworkError
 * reschedules loadTasks with a growing delay on the shared Handler.
 */
package com.xiaomi.tvdisplay

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.tvdisplay.cache.CacheManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * DisplayActivity 的任务加载器模块。
 * 包括 heartbeat、缓存、下载、网络错误重试、UI 切换。
 * 依赖通过构造函数注入。
 */
class TaskLoader(
    private val activity: DisplayActivity,
    private val callback: TaskLoaderCallback,
    private val cacheManager: CacheManager,
    private val gson: Gson,
    private val handler: Handler,
    private val layoutLoading: View,
    private val viewPager: ViewPager2,
    private val layoutNoTasks: View,
    private val layoutStatus: View,
    private val retailRecycler: RecyclerView,
    private val tvNetworkError: TextView,
    private val pageChangeCallback: ViewPager2.OnPageChangeCallback
) {

    companion object {
        /**
         * downloadingIds lives in the companion object, so it is shared by every TaskLoader
         * instance in the process, not just this one.
         */
        private const val TAG = "TaskLoader"

        /** 大文件阈值（50MB） */
        private const val LARGE_FILE_THRESHOLD = 50L * 1024 * 1024

        /**
         * 正在下载的 image_id 集合，防止同一文件被重复下载。
         * 场景：服务端推送任务列表 → 任务立即开始下载（downloadAndCache）
         *       心跳再次返回同一任务列表 → onTasksLoaded 重建 → processDownloads 再次触发下载
         */
        private val downloadingIds = ConcurrentHashMap.newKeySet<Int>()
    }

    // ========== 状态 ==========
    var tasks: List<ImageTask> = emptyList()
        private set
    /**
     * Reset to 0 whenever a new task list is applied, and incremented by each showNetworkError to
     * stretch the next retry delay.
     */
    var currentPosition: Int = 0
        private set
    var retryCount: Int = 0
    var retryRunnable: Runnable? = null
        private set

    /**
     * Set only by showMeetingDisplay and cleared only by hideMeetingDisplay; meetingData is the
     * last payload, used to skip identical rebuilds.
     */
    var isMeetingMode: Boolean = false
        private set
    var meetingData: MeetingDisplayInfo? = null
        private set

    // ========== 加载入口 ==========

    fun loadTasks() {
        val deviceCode = TVDisplayApplication.instance.deviceCode
        // An empty device code ends the activity before any network call or retry is scheduled.
        if (deviceCode.isEmpty()) {
            Toast.makeText(activity, "设备未激活", Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }

        showLoading()

        // 通过心跳接口一次性获取配置、任务和品牌侧边栏
        ApiClient.heartbeat(deviceCode) { response ->
            activity.runOnUiThread {
                // The callback may arrive after the activity is closing; touching views then is
                // skipped.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                layoutLoading.visibility = View.GONE

                if (response == null) {
                    Log.w(TAG, "心跳请求失败，尝试使用缓存数据")
                    // A failed request shows the retry screen only when the cache gives nothing; a
                    // successful cache load just adds a toast.
                    if (!loadCachedTasks()) {
                        showNetworkError("网络连接失败\n3秒后自动重试...")
                    } else {
                        Toast.makeText(activity, "使用缓存数据", Toast.LENGTH_SHORT).show()
                    }
                    return@runOnUiThread
                }

                val data = response.data
                if (response.code == 0 && data != null) {
                    handleHeartbeatResponse(data)
                } else {
                    Log.w(TAG, "心跳返回错误：${response.msg}")
                    // A server error code takes the same cache fallback, but without the "using
                    // cache" toast.
                    if (!loadCachedTasks()) {
                        showNetworkError("获取任务失败：${response.msg}\n3秒后自动重试...")
                    }
                }
            }
        }
    }

    // ========== 心跳响应分发 ==========

    fun handleHeartbeatResponse(data: HeartbeatResponseData) {
        // Any exception is logged and swallowed, so a failure in mode handling also skips the
        // remote commands in step 7.
        try {
            // 1. 应用设备配置
            data.deviceConfig?.let { callback.applyDeviceConfig(it) }

            // 2. 设置品牌侧边栏数据（各模式按需展示）
            activity.brandSidebarManager.setBrandSidebar(data.brandSidebar)

            // 3. 分屏模式（优先级高于会议室/零售/任务轮播）
            val splitLayout = data.splitLayout
            // Split needs enabled plus at least one zone; an enabled layout with no zones falls
            // through to the meeting and retail checks.
            if (splitLayout != null && splitLayout.enabled && !splitLayout.zones.isNullOrEmpty()) {
                hideMeetingDisplay()
                callback.onHideRetailDisplay()
                callback.onShowTaskSplit(splitLayout)
                Log.i(TAG, "[Split] 分屏模式: template=${splitLayout.template}, zones=${splitLayout.zones.size}")
            } else if (data.meetingDisplay?.enabled == true) {
                // 4. 会议室展示模式（优先级高于零售/任务轮播）
                val meetingInfo = data.meetingDisplay
                if (meetingInfo == null) {
                    Log.w(TAG, "会议室模式已启用但无有效数据，回退媒体模式")
                    hideMeetingDisplay()
                    onTasksLoaded(data.tasks, fromCache = false)
                } else if (meetingInfo.room == null) {
                    // 空安全校验：防止 meeting_display API 返回空数据静默失败
                    Log.w(TAG, "[Meeting] room is null, 回退媒体模式")
                    hideMeetingDisplay()
                    onTasksLoaded(data.tasks, fromCache = false)
                } else if (!isMeetingDataSame(meetingData, meetingInfo)) {
                    // 数据变化检测：仅在会议室信息真正变化时才重建 UI
                    Log.d(TAG, "[Meeting] 会议室数据有变化，重建展示")
                    showMeetingDisplay(meetingInfo)
                } else {
                    Log.d(TAG, "[Meeting] 会议室数据无变化，跳过重建")
                    activity.brandSidebarManager.applyBrandSidebar()
                }
            } else {
                // 5. 零售促销展示模式
                // 兼容两种字段：显式 display_mode==="retail" 或 retail_display.enabled
                val isRetailMode = data.displayMode == "retail" || data.retailDisplay?.enabled == true
                if (isRetailMode) {
                    // 空安全校验：防止 retail_display API 返回空数据静默失败。
                    // 零售数据为空时回退到媒体轮播模式，避免黑屏。
                    val retailInfo = data.retailDisplay
                    // Retail mode with a null payload or no active promotions falls back to the
                    // media carousel instead of showing an empty retail screen.
                    if (retailInfo != null && retailInfo.activePromotions.isNotEmpty()) {
                        // 数据变化检测：仅在促销数据真正变化时才重建 UI
                        val isSame = activity.retailDisplayManager?.isRetailDataSame(
                            activity.retailDisplayManager?.retailData, retailInfo
                        )!!
                        if (!isSame) {
                            Log.d(TAG, "[Retail] 促销数据有变化，重建展示")
                            callback.onShowRetailDisplay(retailInfo)
                        } else {
                            Log.d(TAG, "[Retail] 促销数据无变化，跳过重建")
                            activity.brandSidebarManager.applyBrandSidebar()
                        }
                    } else {
                        Log.w(TAG, "零售模式已启用但无有效促销数据，回退媒体模式")
                        callback.onHideRetailDisplay()
                        onTasksLoaded(data.tasks, fromCache = false)
                    }
                } else {
                    // 处理 display_mode==="queue" 的向后兼容（回退到媒体轮播）
                    val isQueueModePreview = data.displayMode == "queue" || data.queueDisplay?.enabled == true
                    // Queue mode takes the same path as the normal carousel branch below; the two
                    // branches differ only in the log line.
                    if (isQueueModePreview) {
                        Log.d(TAG, "叫号模式（预留），回退媒体模式")
                        callback.onHideRetailDisplay()
                        hideMeetingDisplay()
                        onTasksLoaded(data.tasks, fromCache = false)
                    } else {
                        // 6. 媒体轮播模式（normal）：隐藏零售展示
                        callback.onHideRetailDisplay()
                        hideMeetingDisplay()
                        onTasksLoaded(data.tasks, fromCache = false)
                    }
                }
            }

            // 7. 处理远程命令：支持 PendingCommand 列表和单命令
            val commands = data.pendingCommands ?: listOfNotNull(data.pendingCommand)
            commands.forEach { command ->
                Log.i(TAG, "[Heartbeat] 执行远程命令: ${command.command}")
                callback.executeRemoteCommand(command.command)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleHeartbeatResponse 异常", e)
        }
    }

    // ========== 缓存 ==========

    fun loadCachedTasks(): Boolean {
        val cachedJson = TVDisplayApplication.instance.sharedPreferences
            .getString("cached_tasks", null)

        // A missing key and an empty string both count as "no cache".
        if (cachedJson.isNullOrEmpty()) {
            Log.d(TAG, "无缓存数据")
            return false
        }

        return try {
            val cachedTasks: List<ImageTask> = gson.fromJson<List<ImageTask>>(
                cachedJson,
                object : TypeToken<List<ImageTask>>() {}.type
            )

            // An empty cached list shows the no-tasks screen but still returns false, so loadTasks
            // then replaces it with the network-error screen and a retry.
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

    // ========== 任务加载完成 ==========

    fun onTasksLoaded(newTasks: List<ImageTask>, fromCache: Boolean) {
        // 相同性检测：跳过不必要的重建
        // 仅在非缓存场景下检测且已有旧任务时才进行比较
        if (!fromCache && tasks.size == newTasks.size && tasks.isNotEmpty()) {
            // Lists are compared pairwise in order, so the same tasks in a different order count
            // as a change. Only fresh lists of equal, non-zero length are compared; cached lists
            // always rebuild.
            val isSame = tasks.zip(newTasks).all { (a, b) ->
                a.id == b.id && a.deviceId == b.deviceId &&
                a.imageId == b.imageId && a.displayOrder == b.displayOrder &&
                a.displayMode == b.displayMode && a.duration == b.duration &&
                a.transition == b.transition && a.status == b.status &&
                a.imageName == b.imageName && a.imageUrl == b.imageUrl &&
                a.type == b.type && a.fileHash == b.fileHash
            }
            if (isSame) {
                Log.d(TAG, "[Heartbeat] 任务列表无变化，跳过 ViewPager 重建")
                // A reload or a return from retail/meeting mode left the pager hidden: show it again.
                if (viewPager.visibility != View.VISIBLE) showViewPager()
                // On this early return, retryCount, the cache, the heartbeat time and the
                // downloads are all left untouched.
                return
            }
            Log.d(TAG, "[Heartbeat] 任务列表有变化，执行重建")
        }

        // Applying a new list resets the backoff and drops any pending retry, because loading
        // succeeded.
        tasks = newTasks
        retryCount = 0
        cancelRetry()

        // Only fresh, non-empty lists overwrite the cache, so a bad or empty heartbeat never wipes
        // the last good cache.
        if (!fromCache && tasks.isNotEmpty()) {
            activity.heartbeatManager.saveHeartbeatTime(TVDisplayApplication.instance.sharedPreferences)
            callback.saveTasksToCache(tasks)
        }

        // cacheManager.initialize returns the tasks still needing files, and those go straight to
        // processDownloads.
        val needsDownload = cacheManager.initialize(tasks)
        processDownloads(needsDownload)

        if (tasks.isEmpty()) {
            showNoTasks()
        } else {
            showViewPager()
        }
    }

    // ========== 下载处理 ==========

    /**
     * 启动文件下载。
     *
     * 大文件（超过 LARGE_FILE_THRESHOLD）在无需下载或本地已有同 imageId 文件时交由后台下载调度；
     * 其余文件在新线程中直接下载。
     */
    fun processDownloads(needsDownload: List<ImageTask>) {
        for (task in needsDownload) {
            // Tasks without a URL are skipped before claiming an id, so they never block a later
            // download of the same imageId.
            if (task.imageUrl == null) continue
            val sizeBytes = guessFileSize(task)
            val imageId = task.imageId
            // add returns false if another call already holds this imageId, so each imageId has at
            // most one download in flight at a time.
            if (!downloadingIds.add(imageId)) {
                Log.d(TAG, "跳过重复下载（已在下载中）：imageId=$imageId")
                continue
            }
            // With guessFileSize this branch is only reached by "video" tasks. The id is released
            // at once because the background scheduler, not this class, owns the download.
            if (sizeBytes > LARGE_FILE_THRESHOLD && (!cacheManager.needsDownload(task) || hasLocalFileForImageId(task.imageId))) {
                downloadingIds.remove(imageId)
                cacheManager.scheduleBackgroundDownload(task)
            } else {
                Thread {
                    try {
                        cacheManager.downloadAndCache(task)
                    } finally {
                        // finally releases the id even if downloadAndCache throws, so a failed
                        // file can be retried on the next heartbeat.
                        downloadingIds.remove(imageId)
                    }
                }.start()
            }
        }
    }

    fun guessFileSize(task: ImageTask): Long {
        val type = task.type
        // Size is inferred from type alone: "video" is one byte over the 50 MB threshold, and
        // everything else is 10 MB, below it.
        return if (type == "video") LARGE_FILE_THRESHOLD + 1 else 10 * 1024 * 1024L
    }

    fun hasLocalFileForImageId(imageId: Int): Boolean {
        // Only imageId comes from the caller; every other field of this ImageTask is a fixed value
        // built just for the lookup.
        return cacheManager.getLocalFile(
            ImageTask(0, 0, imageId, 0, "timed", 5, "fade", 1, "", "", 0, 0, "image", "")
        ) != null
    }

    // ========== UI 切换 ==========

    fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    fun showNoTasks() {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    /**
     * 比较两个 MeetingDisplayInfo 是否含义相同（用于心跳轮询时决定是否重建 UI）。
     * 比较关键字段：enabled、screenType、room.id、room.status、currentMeeting.id、upcomingBookings.size
     */
    fun isMeetingDataSame(a: MeetingDisplayInfo?, b: MeetingDisplayInfo?): Boolean {
        // A null on either side counts as different, so the first meeting payload after startup or
        // after hideMeetingDisplay always rebuilds.
        if (a == null || b == null) return false
        if (a.enabled != b.enabled) return false
        if (a.screenType != b.screenType) return false
        if (a.room?.id != b.room?.id) return false
        if (a.room?.status != b.room?.status) return false
        if (a.currentMeeting?.id != b.currentMeeting?.id) return false
        // Bookings are compared by count only, so an edited booking that keeps the count does not
        // trigger a rebuild.
        if (a.upcomingBookings.size != b.upcomingBookings.size) return false
        return true
    }

    /**
     * 切换到会议室展示模式。
     * 显示占位 TextView。
     */
    fun showMeetingDisplay(data: MeetingDisplayInfo) {
        // 空安全校验：防御性检查，确保 room 不为 null 才切换 UI
        if (data.room == null) {
            Log.w(TAG, "[Meeting] showMeetingDisplay: room is null, ignoring")
            return
        }
        // State is set before the views change, so a later identical heartbeat is recognised by
        // isMeetingDataSame.
        isMeetingMode = true
        meetingData = data

        // 停止媒体轮播和视频自动切换
        callback.stopAutoPlay()
        callback.cancelVideoAutoSwitch()

        // 隐藏品牌侧边栏
        activity.brandSidebarManager.hideBrandSidebar()

        // 隐藏所有其他 UI 层
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        layoutStatus.visibility = View.GONE

        // 构建占位展示文本
        val roomName = data.room?.roomName ?: "会议室"
        val screenType = data.screenType ?: "indoor"
        val statusText = when (data.room?.status) {
            "occupied" -> "使用中"
            "available" -> "空闲"
            else -> "未设置"
        }

        val currentCustomer = data.currentMeeting?.customerName ?: ""
        val currentTimeSlot = data.currentMeeting?.timeSlot ?: ""

        // Example: room "A", status "available", no current meeting gives "A (空闲)", the
        // screen-type line, then the trailing placeholder note.
        val displayText = buildString {
            append("$roomName ($statusText)\n")
            append("屏幕类型: $screenType")
            if (currentCustomer.isNotEmpty() || currentTimeSlot.isNotEmpty()) {
                append("\n\n正在进行: $currentCustomer")
                if (currentTimeSlot.isNotEmpty()) {
                    append(" ($currentTimeSlot)")
                }
            }
            append("\n\n(会议室界面待完善)")
        }

        // The network-error TextView doubles as the meeting placeholder; showViewPager hides it,
        // showNoTasks does not.
        tvNetworkError.text = displayText
        tvNetworkError.visibility = View.VISIBLE
        layoutNoTasks.visibility = View.GONE

        Log.i(TAG, "[Meeting] 进入会议室展示模式(占位): room=$roomName, screen=$screenType")
    }

    /**
     * 退出会议室展示模式，清除会议室状态。
     */
    fun hideMeetingDisplay() {
        // Only the state is cleared here, and views are left as they are; the next show* call
        // restores the layout.
        if (!isMeetingMode) return
        isMeetingMode = false
        meetingData = null
        Log.d(TAG, "[Meeting] 退出会议室展示模式")
    }

    fun showNetworkError(message: String) {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE

        tvNetworkError.visibility = View.VISIBLE
        tvNetworkError.text = message

        // 指数退避：3 秒起，最多 60 秒
        val baseDelay = 3000L
        val maxDelay = 60000L
        // The shift is capped at 4, so retries wait 3, 6, 12, 24 and then 48 seconds every time
        // after. 48 s is below maxDelay, so the min never bites.
        val delay = min(baseDelay * (1 shl retryCount.coerceAtMost(4)), maxDelay)
        retryCount++

        Log.d(TAG, "重试 #$retryCount, ${delay / 1000}秒后重试")
        // Removing any earlier runnable first keeps at most one pending retry on the handler.
        cancelRetry()
        retryRunnable = Runnable { loadTasks() }.also { handler.postDelayed(it, delay) }
    }

    fun cancelRetry() {
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
    }

    fun showViewPager() {
        layoutLoading.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        tvNetworkError.visibility = View.GONE

        // 重新注册页面回调并重建适配器
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        callback.onCreateMediaPagerAdapter(tasks)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        callback.startAutoPlay()
        activity.brandSidebarManager.applyBrandSidebar()
    }
}
