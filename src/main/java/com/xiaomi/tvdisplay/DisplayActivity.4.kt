/*
 * Runs a full-screen carousel of image and video tasks in a ViewPager2, advancing it by timers and
 * by remote command strings. showViewPager puts a MediaPagerAdapter over tasks and calls
 * startAutoPlay. startAutoPlay arms one timer for the current task: a handler runnable for images,
 * a separate timer for videos with a duration, or none in "always" mode. All moves go through
 * navigateToNext/navigateToPrevious, which update currentPosition, move the pager and re-arm the
 * timers unless isPaused. Player access finds the visible page's ViewHolder through the pager's
 * inner RecyclerView, and every such access is gated by isSafeForPlayer.
 */
package com.xiaomi.tvdisplay

import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.Player

/**
 * 主展示界面 - 支持图片/视频轮播与远程指令
 * 
 * 支持的远程指令: play/pause/next/prev/refresh/screenshot/volume:XX
 *                 /mute/unmute/reboot/shutdown
 */
class DisplayActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DisplayActivity"

    }

    private lateinit var layoutLoading: View
    private lateinit var layoutNoTasks: View
    private lateinit var viewPager: ViewPager2
    private lateinit var retailRecycler: RecyclerView
    private lateinit var layoutStatus: View
    /**
     * Main-looper handler shared by the image timer, the ViewHolder retries and the delayed
     * reboot/shutdown work, so everything posted here runs on the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Pending image-advance runnable; stopAutoPlay removes it from the handler but keeps the
     * reference.
     */
    private var autoPlayRunnable: Runnable? = null
    private var retryRunnable: Runnable? = null
    /**
     * Index into tasks of the shown page; it wraps at both ends, so it stays in 0 until tasks.size
     * - 1 while tasks is non-empty.
     */
    private var currentPosition: Int = 0

    /**
     * The adapter is built from this list in showViewPager, and navigation uses its size for
     * wrap-around.
     */
    internal var tasks: List<ImageTask> = emptyList()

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
    /** Activity 主动销毁标志（用户关闭/切换应用），用于停止后台线程写日志 */
    @Volatile private var isExplicitlyDestroying = false
    /** 播放状态记录 */
    private var playbackStartTime: Long = 0
    /** Always模式安全标记：为true后ensureCurrentVideoPlaying不再执行 */
    @Volatile private var isReleased = false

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
                    // so a video that is already playing is never re-triggered.
                    if (!isValidPlayer || player.playWhenReady) return // 已在播放或player已失效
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
            android.util.Log.w(TAG, "[Always] ensureCurrentVideoPlaying 异常", e)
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
            android.util.Log.w(TAG, "[Pause] pauseCurrentVideo 异常", e)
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
            android.util.Log.w(TAG, "[Resume] resumeCurrentVideo 异常", e)
        }
    }

    private fun showViewPager() {
        // Only the pager stays visible; the loading, empty, retail and status views are all
        // hidden.
        layoutLoading.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE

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
        val displayDuration = (task?.duration ?: 5) * 1000L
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
                    doCaptureAndUpload(true) { }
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
                    android.widget.Toast.makeText(this@DisplayActivity, "收到远程重启指令，2秒后重启...", android.widget.Toast.LENGTH_LONG).show()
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
                    android.widget.Toast.makeText(this@DisplayActivity, "收到远程关机指令，5秒后息屏...", android.widget.Toast.LENGTH_LONG).show()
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
        // Unlike the pause command, pausing here also cancels the video timer, shows a toast and
        // updates the status bar.
        isPaused = !isPaused
        if (isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
            pauseCurrentVideo()
            android.widget.Toast.makeText(this, "已暂停", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            // 恢复视频播放
            resumeCurrentVideo()
            startAutoPlay()
            android.widget.Toast.makeText(this, "继续播放", android.widget.Toast.LENGTH_SHORT).show()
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
}
