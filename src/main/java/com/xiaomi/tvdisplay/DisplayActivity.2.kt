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
package com.xiaomi.tvdisplay

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.tvdisplay.cache.CacheManager
import java.util.concurrent.ConcurrentHashMap

class DisplayActivity : AppCompatActivity() {

    /**
     * The id set lives in the companion, so a download started by one activity instance blocks a
     * duplicate from another. The set is concurrent because worker threads remove ids while the
     * main thread adds them.
     */
    companion object {
        private const val TAG = "DisplayActivity"

        /** 防止并发重复下载：imageId 集合 */
        private val downloadingIds: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet<Int>()
    }

    /**
     * Holds the last task list applied, and onTasksLoaded compares new lists against it. It starts
     * empty, so the first list is always applied.
     */
    private var tasks: List<ImageTask> = emptyList()
    private lateinit var viewPager: ViewPager2
    private lateinit var layoutLoading: View
    private lateinit var layoutNoTasks: View
    private lateinit var layoutStatus: View
    private lateinit var retailRecycler: RecyclerView
    private var retryCount = 0
    private lateinit var cacheManager: CacheManager
    /**
     * Hold the data last compared against; while either is null, isRetailDataSame or
     * isMeetingDataSame reports a change.
     */
    private var retailData: RetailDisplayInfo? = null
    private var meetingData: MeetingDisplayInfo? = null
    private var brandSidebar: BrandSidebarInfo? = null

    private val gson = Gson()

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
        val app = TVDisplayApplication.getInstance()
        val json = app.sharedPreferences.getString("cached_tasks", null)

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
                return
            }
            Log.d(TAG, "[Heartbeat] 任务列表有变化，执行重建")
        }
        
        tasks = newTasks
        // Applying a list clears the retry counter and calls cancelRetry, because a task list has
        // now arrived.
        retryCount = 0
        cancelRetry()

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
            val isLargeFile = estimatedSize > 50 * 1024 * 1024L  // >50MB 视为大文件
            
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
            "video" -> 50 * 1024 * 1024L + 1L  // 视频统一视为大文件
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

}
