/*
 * Runs the carousel display screen: it keeps a progress line in sync with the current task, sends
 * a heartbeat every 30 seconds while an internet-capable network is known to be present, and
 * reloads tasks when connectivity returns. It also enqueues unique periodic WorkManager jobs for
 * task refresh and screenshots, and runs its own hourly in-process screenshot loop. All timers
 * share one main-looper Handler, so stopping a timer means removing its Runnable from that
 * Handler. A screenshot tries PixelCopy, then view.draw() with TextureView compositing, then a raw
 * TextureView frame with overlays redrawn, and finally scales the image and saves it as a JPEG
 * under filesDir.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

// ====== 显示 Activity（轮播主页面） ======
class DisplayActivity : AppCompatActivity() {

    private lateinit var tvProgress: TextView
    /**
     * Receives the current task's transition type on every updateStatus call.
     */
    private lateinit var transitionTransformer: TransitionTransformer

    /**
     * Shared by the heartbeat, the auto-screenshot loop and the delayed startup capture, and used
     * by the network callbacks to hop back onto the UI thread before calling loadTasks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null
    private var tasks: List<ImageTask> = emptyList()
    /**
     * Indexes into tasks; updateStatus does nothing when it is out of range, e.g. position 3 with
     * 3 tasks.
     */
    private var currentPosition = 0
    private var isPaused = false
    private var retryCount = 0

    // 网络变化监听
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Written by the network callbacks and read by the heartbeat; it stays false until
     * registerNetworkCallback reads the active network or a callback fires.
     */
    private var isNetworkAvailable = false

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

    companion object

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
                    ApiClient.heartbeat(code) { result ->
                        Log.d("DisplayActivity", "[心跳] 响应: $result")
                    }
                } else if (!isNetworkAvailable) {
                    Log.d("DisplayActivity", "[心跳] 跳过（无网络）")
                }
                handler.postDelayed(this, 30_000)
            }
        }
        // The first beat goes out 30 s after start, not immediately.
        handler.postDelayed(heartbeatRunnable!!, 30_000)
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
                Log.w("DisplayActivity", "无法获取ConnectivityManager，心跳将不做网络感知")
                return
            }

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                // The callback is delivered off the UI thread, hence handler.post; the
                // finishing/destroyed check stops a reload into an activity that is going away.
                override fun onAvailable(network: Network) {
                    Log.d("DisplayActivity", "网络已连接")
                    isNetworkAvailable = true
                    retryCount = 0
                    cancelRetry()
                    handler.post {
                        if (!isFinishing && !isDestroyed) loadTasks()
                    }
                }

                // Only clears the flag: the heartbeat loop keeps running and just skips sending.
                override fun onLost(network: Network) {
                    Log.w("DisplayActivity", "网络已断开，心跳暂停")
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
                        Log.d("DisplayActivity", "网络能力已恢复")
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
            Log.d("DisplayActivity", "网络监听已注册，当前网络：$isNetworkAvailable")

        } catch (e: Exception) {
            // Any failure is logged and swallowed, leaving whatever state was set before the
            // exception.
            Log.w("DisplayActivity", "注册网络回调失败", e)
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
            Log.w("DisplayActivity", "注销网络回调失败", e)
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
            TaskRefreshWorker::class.java, 15, TimeUnit.MINUTES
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
                handler.postDelayed(this, 60 * 60 * 1000L)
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
        val prefs = TVDisplayApplication.instance.getSharedPreferences()
        val screenshotPending = prefs.getBoolean("pending_screenshot", false)

        // Either condition triggers a capture; the pending flag is cleared before capturing, so a
        // failed upload does not set it again.
        if (screenshotPending || canScreenshotNow()) {
            if (screenshotPending) {
                prefs.edit().putBoolean("pending_screenshot", false).apply()
            }
            Log.d("DisplayActivity", "执行定时截图 (pending=$screenshotPending)")
            // Called without force, so canScreenshotNow is checked a second time inside.
            doCaptureAndUpload()
        }
    }

    private fun checkStartupScreenshot() {
        val prefs = TVDisplayApplication.instance.getSharedPreferences()
        val lastTime = prefs.getLong("last_screenshot_time", 0)
        // With nothing stored, lastTime is 0 and elapsed is the whole epoch time, so a first
        // launch always passes the 24-hour test.
        val elapsed = System.currentTimeMillis() - lastTime

        if (elapsed >= 24 * 60 * 60 * 1000L) {
            Log.d("DisplayActivity", "超过24小时未截图，启动自动截图")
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
        val prefs = TVDisplayApplication.instance.getSharedPreferences()
        val lastTime = prefs.getLong("last_screenshot_time", 0)
        val elapsed = System.currentTimeMillis() - lastTime
        // True whenever the stored time is not ahead of the clock: last=1000, now=5000 gives 4000,
        // which is >= 0; a stored time in the future gives a negative value and false.
        return elapsed >= 0
    }

    private fun recordScreenshotTime() {
        val app = TVDisplayApplication.instance
        // Only called after an upload reports success, so failed uploads do not advance the stored
        // time.
        app.getSharedPreferences().edit()
            .putLong("last_screenshot_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * The callback gets false on every early exit and on exceptions, and otherwise the upload
     * result; force skips only the interval check.
     */
    private fun doCaptureAndUpload(force: Boolean = false, callback: ((success: Boolean) -> Unit)? = null) {
        try {
            if (!force && !canScreenshotNow()) {
                Log.d("DisplayActivity", "doCaptureAndUpload: 间隔未到，跳过")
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
                        Log.d("DisplayActivity", "截图上传${if (success) "成功" else "失败"}: ${file.name}")
                        callback?.invoke(success)
                    }
                } else {
                    Log.w("DisplayActivity", "doCaptureAndUpload: 设备未激活")
                    callback?.invoke(false)
                }
            } else {
                Log.w("DisplayActivity", "doCaptureAndUpload: 截图失败")
                callback?.invoke(false)
            }
        } catch (e: Exception) {
            Log.e("DisplayActivity", "doCaptureAndUpload 异常", e)
            callback?.invoke(false)
        }
    }

    private fun doCaptureScreen(): File? {
        try {
            val window = window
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
                    Log.w("DisplayActivity", "PixelCopy异常: ${e.message}")
                    bitmap = null
                }
            } else {
                // API<26 不走PixelCopy，直接用view.draw()
                Log.d("DisplayActivity", "API < 26，直接用 view.draw() 截图")
            }

            // Step 2: 降级到view.draw()
            if (bitmap == null) {
                Log.w("DisplayActivity", "PixelCopy失败/空白，降级view.draw()")
                try {
                    bitmap = captureWithDraw(rootView)
                } catch (e: Exception) {
                    Log.w("DisplayActivity", "view.draw()异常: ${e.message}")
                    bitmap = null
                }
            }

            // PixelCopy结果已含完整画面；view.draw()模式下需手动合成TextureView
            if (bitmap != null && !isBitmapBlank(bitmap!!)) {
                if (usedPixelCopy) {
                    Log.d("DisplayActivity", "PixelCopy成功，跳过TextureView合成（已含完整画面）")
                } else {
                    // Draws onto the bitmap in place; the returned flag is only logged.
                    val composited = compositeTextureViewsOnto(bitmap!!, rootView, decorLoc)
                    Log.d("DisplayActivity", "view.draw()模式 TextureView合成: composited=$composited")
                }
            }

            // Step 3: 终极降级 - 直接从TextureView截取
            if (bitmap == null || isBitmapBlank(bitmap!!)) {
                // A blank result is recycled before the final fallback replaces it.
                bitmap?.recycle()
                Log.w("DisplayActivity", "截图失败/空白，尝试TextureView.getBitmap()终极兜底")
                try {
                    bitmap = captureTextureViewContent(rootView)
                } catch (e: Exception) {
                    Log.w("DisplayActivity", "TextureView.getBitmap()异常: ${e.message}")
                    bitmap = null
                }

                // 如果成功获取TextureView内容，叠加UI视图的重绘
                if (bitmap != null && !isBitmapBlank(bitmap!!)) {
                    // The TextureView frame becomes the base, and overlay and panel views are
                    // drawn on top of it.
                    val canvas = android.graphics.Canvas(bitmap!!)
                    // 只重绘Overlay视图和零售面板信息
                    redrawTopLevelOverlays(canvas, rootView, decorLoc)
                    redrawRetailPanelInfo(canvas, rootView, decorLoc)
                    Log.d("DisplayActivity", "[fallback] TextureView帧已补充叠加UI重绘")
                }
            }

            // A blank but non-null bitmap still gets this far and is saved.
            if (bitmap == null) return null

            // 缩放到 SCREENSHOT_MAX_WIDTH x SCREENSHOT_MAX_HEIGHT 以内再压缩
            val scale = minOf(
                SCREENSHOT_MAX_WIDTH.toFloat() / bitmap!!.width,
                SCREENSHOT_MAX_HEIGHT.toFloat() / bitmap!!.height,
                1.0f  // 不放大
            )
            // The scale is the smallest of the two ratios and 1: 1920x1080 gives 0.5, so 960x540;
            // 1280x1024 gives about 0.527, so about 675x540; smaller captures are left unscaled.
            if (scale < 1.0f) {
                val scaled = Bitmap.createScaledBitmap(
                    bitmap!!,
                    (bitmap!!.width * scale).toInt(),
                    (bitmap!!.height * scale).toInt(),
                    true
                )
                // The full-size bitmap is freed once the scaled copy exists.
                bitmap!!.recycle()
                bitmap = scaled
            }

            val dir = File(filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) dir.mkdirs()

            // Named by the current time in milliseconds, so captures sort by time.
            val file = File(dir, "screenshot_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, it) }
            // The pixels are freed after compression; only the file remains.
            bitmap!!.recycle()

            Log.d("DisplayActivity", "截图完成: ${file.length()} bytes")
            return file

        } catch (e: Exception) {
            Log.e("DisplayActivity", "截图失败", e)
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
        val canvas = android.graphics.Canvas(baseBitmap)
        val composited = compositeTextureViewRecursive(canvas, rootView, decorLoc)
        Log.d("DisplayActivity", "[composite] TextureView合成了: $composited, 准备重绘叠加视图")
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
    private fun redrawTopLevelOverlays(canvas: android.graphics.Canvas, view: View, decorLoc: IntArray) {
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
                        Log.d("DisplayActivity", "[overlay] ✓ 重绘: ${resourceName(child.id)}")
                    } catch (e: Exception) {
                        Log.w("DisplayActivity", "[overlay] 异常: ${resourceName(child.id)} → ${e.message}")
                    }
                }

                // Recursion runs for every visible child, whether or not it was just drawn as an
                // overlay.
                redrawTopLevelOverlays(canvas, child, decorLoc)
            }
        }
    }
}
