/*
 * Captures the activity window as a JPEG, writes it under the app's files directory and uploads it
 * with the device code. The last-screenshot time is stored in shared preferences only after a
 * successful upload. Capture tries PixelCopy first. It then falls back to a software view.draw()
 * pass with TextureView frames and overlay views painted back on. The last resort is a single
 * TextureView frame. Captures are triggered by an hourly main-thread timer, a one-off startup
 * check or an external call; the first two gate on the stored time, while forced calls skip it.
 */
package com.xiaomi.tvdisplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds the activity for its window, resources and files directory; every delayed callback checks
 * that it is neither finishing nor destroyed before capturing.
 */
class ScreenshotManager(private val activity: DisplayActivity) {

    companion object {
        /**
         * Holds the wall-clock millis of the last successful upload; a missing value reads as 0,
         * so both the hourly and the 24-hour checks pass.
         */
        const val KEY_LAST_SCREENSHOT_TIME = "last_screenshot_time"
        /**
         * Also the delay between timer ticks, so a tick that finds the interval just short waits a
         * full further hour: a success 59 minutes before a tick means the next capture comes about
         * 119 minutes after it.
         */
        const val SCREENSHOT_INTERVAL = 60 * 60 * 1000L // 1小时
    }

    private val TAG = "ScreenshotManager"
    /**
     * Bound to the main looper, so timer ticks, capture and drawing all run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopAutoScreenshot can remove exactly the posted callback; null while no timer is
     * active.
     */
    private var autoScreenshotRunnable: Runnable? = null

    private val SCREENSHOT_DIR = "screenshots"
    /**
     * JPEG quality passed to Bitmap.compress, on its 0-100 scale.
     */
    private val SCREENSHOT_QUALITY = 85
    /**
     * The width and height limits form the box that larger captures are scaled down to fit,
     * keeping their aspect ratio.
     */
    private val SCREENSHOT_MAX_WIDTH = 1280
    private val SCREENSHOT_MAX_HEIGHT = 720

    /**
     * 启动1小时定时截图
     */
    fun scheduleAutoScreenshot() {
        // Cancelling first means repeated calls never leave two timers running. The first tick
        // comes 30 seconds later, then one every SCREENSHOT_INTERVAL. A tick that finds the
        // activity finishing or destroyed does not repost, which ends the chain.
        stopAutoScreenshot()
        val runnable = object : Runnable {
            override fun run() {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    checkAndDoScreenshot()
                    handler.postDelayed(this, SCREENSHOT_INTERVAL)
                }
            }
        }
        autoScreenshotRunnable = runnable
        handler.postDelayed(runnable, 30_000L)
    }

    fun stopAutoScreenshot() {
        autoScreenshotRunnable?.let { handler.removeCallbacks(it) }
        autoScreenshotRunnable = null
    }

    /**
     * 超过24小时未截图时延迟10秒截图，并清理旧截图
     */
    fun checkStartupScreenshot() {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val lastTime = prefs.getLong(KEY_LAST_SCREENSHOT_TIME, 0L)
        // With no stored time lastTime is 0, so a first launch always qualifies. The delayed call
        // is unforced, but 24 hours also satisfies the hourly check, so it captures unless an
        // upload succeeds within those 10 seconds.
        if (System.currentTimeMillis() - lastTime >= 24 * 60 * 60 * 1000L) {
            Log.d(TAG, "超过24小时未截图，启动自动截图")
            handler.postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) doCaptureAndUpload()
            }, 10_000L)
        }
        // Runs on every call, whether or not a capture was scheduled.
        cleanupOldScreenshots()
    }

    /**
     * 外部调用接口
     * @param force 是否强制截取（跳过间隔判断）
     * @param callback 回调：true=成功，false=失败
     */
    fun takeScreenshot(force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        // With force=false the hourly gate applies. The callback gets false at once for a skipped
        // interval, failed capture, missing device code or exception; otherwise it gets the upload
        // result later.
        doCaptureAndUpload(force, callback)
    }

    private fun checkAndDoScreenshot() {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        // A true flag under this key makes the next tick capture even within the hour. The flag is
        // cleared before capturing, so a failed capture does not leave it set.
        val isPending = prefs.getBoolean("pending_screenshot", false)
        if (isPending || canScreenshotNow()) {
            if (isPending) prefs.edit().putBoolean("pending_screenshot", false).apply()
            Log.d(TAG, "执行定时截图 (pending=$isPending)")
            // 上面已判断待截图标记或间隔，这里不再重复判断
            doCaptureAndUpload(force = true)
        }
    }

    private fun canScreenshotNow(): Boolean {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val lastTime = prefs.getLong(KEY_LAST_SCREENSHOT_TIME, 0L)
        // At exactly 3,600,000 ms since the last success this returns true; at 3,599,999 ms it
        // returns false.
        return System.currentTimeMillis() - lastTime >= SCREENSHOT_INTERVAL
    }

    private fun recordScreenshotTime() {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        // Called only from the upload's success branch, so a failed upload keeps the old time and
        // the next tick tries again.
        prefs.edit().putLong(KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis()).apply()
    }

    /**
     * 核心截图逻辑
     */
    private fun doCaptureAndUpload(force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        try {
            if (!force && !canScreenshotNow()) {
                Log.d(TAG, "doCaptureAndUpload: 间隔未到，跳过")
                callback?.invoke(false)
                return
            }

            // The file stays on disk whatever happens next; only cleanupOldScreenshots deletes
            // screenshot files.
            val file = doCaptureScreen()
            if (file == null) {
                Log.w(TAG, "doCaptureAndUpload: 截图失败")
                callback?.invoke(false)
                return
            }

            val deviceCode = TVDisplayApplication.instance.getDeviceCode()
            if (deviceCode.isEmpty()) {
                Log.w(TAG, "doCaptureAndUpload: 设备未激活")
                callback?.invoke(false)
                return
            }

            // The outcome arrives through ApiClient's callback, and only then is the success time
            // recorded.
            ApiClient.uploadScreenshot(deviceCode, file) { success ->
                if (success) {
                    Log.i(TAG, "截图上传成功 ${file.name}")
                    recordScreenshotTime()
                } else {
                    Log.w(TAG, "截图上传失败 ${file.name}")
                }
                callback?.invoke(success)
            }
        } catch (e: Exception) {
            Log.e(TAG, "doCaptureAndUpload 异常", e)
            callback?.invoke(false)
        }
    }

    /**
     * 截取当前Activity窗口
     * PixelCopy成功时bitmap已含完整窗口（含TextureView），不再用view.draw()覆盖。
     * view.draw()模式下需额外做TextureView单帧合成补画内容，并重画品牌/状态覆盖层和信息面板。
     */
    private fun doCaptureScreen(): File? {
        try {
            val window = activity.window
            val decorView = window.decorView
            // Before layout the decor view has zero size and nothing can be captured.
            if (decorView.width <= 0 || decorView.height <= 0) return null

            // 记录decorView在屏幕上的位置（用于覆盖层/TextureView坐标换算）
            val decorLoc = IntArray(2)
            // Subtracting this from a child's screen position gives its position inside the
            // captured bitmap: decor at (0,40) and a view at (100,90) map to (100,50).
            decorView.getLocationOnScreen(decorLoc)

            var bitmap: Bitmap? = null
            // Remembers which path produced the bitmap, because only a view.draw() result needs
            // TextureView frames composited.
            var pixelCopyOk = false

            // Window PixelCopy requires API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    bitmap = captureWithPixelCopy(window, decorView)
                    pixelCopyOk = bitmap != null
                } catch (e: Exception) {
                    Log.w(TAG, "PixelCopy异常: ${e.message}")
                    bitmap = null
                }
            } else {
                Log.d(TAG, "API < 26，直接用 view.draw() 截图")
            }

            // Also reached when PixelCopy timed out, failed or produced a blank image.
            if (bitmap == null) {
                Log.w(TAG, "PixelCopy失败/空白，降级view.draw()")
                try {
                    bitmap = captureWithDraw(decorView)
                } catch (e: Exception) {
                    Log.w(TAG, "view.draw()异常: ${e.message}")
                    bitmap = null
                }
            }

            // view.draw() 模式下：bitmap里TextureView是黑矩形，需把真实视频帧叠上去
            // 同时附加重画品牌/状态覆盖层
            if (bitmap != null && !isBitmapBlank(bitmap)) {
                if (pixelCopyOk) {
                    // PixelCopy成功：bitmap已含TextureView，不做合成，直接用
                    Log.d(TAG, "PixelCopy成功，跳过TextureView合成（已含完整画面）")
                } else {
                    // view.draw()降级：TextureView区域是黑的，用TextureView.getBitmap()补画
                    val composited = compositeTextureViewsOnto(bitmap, decorView, decorLoc)
                    Log.d(TAG, "view.draw()模式 TextureView合成: composited=$composited")
                }
            }

            // Reached with no bitmap or a blank one. A blank view.draw() result was never
            // composited above; it is recycled here and replaced.
            if (bitmap == null || isBitmapBlank(bitmap)) {
                // 终极兜底：直接从TextureView.getBitmap()拿当前帧
                if (bitmap != null) bitmap.recycle()
                Log.w(TAG, "截图失败/空白，尝试TextureView.getBitmap()终极兜底")
                try {
                    // The frame returned here has the TextureView's own size, not the window's.
                    bitmap = captureTextureViewContent(decorView)
                } catch (e: Exception) {
                    Log.w(TAG, "TextureView.getBitmap()异常: ${e.message}")
                    bitmap = null
                }
                // 兜底成功时，补上品牌/状态覆盖层和信息面板
                if (bitmap != null && !isBitmapBlank(bitmap)) {
                    val fallbackCanvas = Canvas(bitmap)
                    redrawTopLevelOverlays(fallbackCanvas, decorView, decorLoc)
                    redrawRetailPanelInfo(fallbackCanvas, decorView, decorLoc)
                    Log.d(TAG, "[fallback] TextureView帧已补充叠加UI重绘")
                }
            }

            if (bitmap == null) return null

            // 缩放（超过最大分辨率时缩小，不放大）
            val scale = minOf(
                SCREENSHOT_MAX_WIDTH.toFloat() / bitmap.width,
                SCREENSHOT_MAX_HEIGHT.toFloat() / bitmap.height,
                1f
            )
            // A 1920x1080 capture gives scale 0.667 and becomes 1280x720. A 1280x1024 capture
            // gives min(1, 0.703) and becomes 900x720. Anything within both limits gives 1 and is
            // saved as is.
            if (scale < 1f) {
                val scaledWidth = (bitmap.width * scale).toInt()
                val scaledHeight = (bitmap.height * scale).toInt()
                val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                bitmap.recycle()
                bitmap = scaled
            }

            val dir = File(activity.filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) dir.mkdirs()
            // The name carries the capture time in milliseconds.
            val screenshotFile = File(dir, "screenshot_${System.currentTimeMillis()}.jpg")

            // use closes the stream even when compress throws.
            FileOutputStream(screenshotFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, out)
            }
            // Recycled because only the file leaves this method.
            bitmap.recycle()

            Log.d(TAG, "截图完成: ${screenshotFile.length()} bytes")
            return screenshotFile
        } catch (e: Exception) {
            Log.e(TAG, "截图失败", e)
            return null
        }
    }

    /**
     * 将所有可见 TextureView 的最新帧合成到 baseBitmap 上，补全 view.draw() 截图中的视频黑矩形区域。
     * 然后再次补画所有置顶覆盖层（品牌标/状态/面板信息），防止被视频帧覆盖。
     */
    private fun compositeTextureViewsOnto(baseBitmap: Bitmap, rootView: View, decorLoc: IntArray): Boolean {
        val canvas = Canvas(baseBitmap)
        // Video frames are painted first and overlays after, so overlays sitting above the video
        // stay on top as they do on screen.
        val found = compositeTextureViewRecursive(canvas, rootView, decorLoc)
        Log.d(TAG, "[composite] TextureView合成了: $found, 准备重绘叠加视图")
        // 合成完视频帧后，重绘品牌/状态/面板信息层
        redrawTopLevelOverlays(canvas, rootView, decorLoc)
        redrawRetailPanelInfo(canvas, rootView, decorLoc)
        // Reports whether any frame was painted; overlays and panels are redrawn either way.
        return found
    }

    /**
     * 递归遍历整棵 View 树，找所有可见 TextureView，把它们最新帧画到 canvas 对应位置。
     * 用于 view.draw() 模式下补全视频区域的画面内容。
     */
    private fun compositeTextureViewRecursive(canvas: Canvas, view: View, decorLoc: IntArray): Boolean {
        var anyComposited = false
        // isShown also requires every ancestor to be visible and the view to be attached.
        if (view is TextureView && view.isShown && view.width > 0 && view.height > 0) {
            try {
                // getBitmap copies the current frame at the view's size, so it is drawn unscaled
                // at the view's decor-relative offset.
                val bmp = view.bitmap
                if (bmp != null && !isBitmapBlank(bmp)) {
                    val loc = IntArray(2)
                    view.getLocationOnScreen(loc)
                    val x = (loc[0] - decorLoc[0]).toFloat()
                    val y = (loc[1] - decorLoc[1]).toFloat()
                    canvas.drawBitmap(bmp, x, y, null)
                    Log.d(TAG, "合成TextureView帧: pos=($x,$y) size=${view.width}x${view.height}")
                    anyComposited = true
                }
                // Safe to recycle here because drawBitmap has already copied the pixels into the
                // base bitmap.
                bmp?.recycle()
            } catch (e: Exception) {
                Log.w(TAG, "TextureView合成异常: ${e.message}")
            }
        }
        // Recursion visits every child; only the TextureViews themselves are filtered by isShown.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (compositeTextureViewRecursive(canvas, view.getChildAt(i), decorLoc)) anyComposited = true
            }
        }
        return anyComposited
    }

    private fun isBitmapBlank(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return true
        // Only five pixels are sampled: the four corners and the centre. An image whose samples
        // agree counts as blank even if other pixels differ.
        val c0 = bitmap.getPixel(0, 0)
        val c1 = bitmap.getPixel(w - 1, 0)
        val c2 = bitmap.getPixel(0, h - 1)
        val c3 = bitmap.getPixel(w - 1, h - 1)
        val c4 = bitmap.getPixel(w / 2, h / 2)
        // 检查全黑：所有采样点RGB都<5
        val isAllDark = listOf(c0, c1, c2, c3, c4).all {
            Color.red(it) < 5 &&
            Color.green(it) < 5 &&
            Color.blue(it) < 5
        }
        // 检查纯色：所有采样点颜色相同（RGB差值<10），不只是全黑
        val refR = Color.red(c0)
        // The top-left sample is the reference. With (200,30,30) as reference, a sample of
        // (205,38,25) differs by 5, 8 and 5, all under 10, so it matches.
        val refG = Color.green(c0)
        val refB = Color.blue(c0)
        val isSolidColor = listOf(c0, c1, c2, c3, c4).all {
            kotlin.math.abs(Color.red(it) - refR) < 10 &&
            kotlin.math.abs(Color.green(it) - refG) < 10 &&
            kotlin.math.abs(Color.blue(it) - refB) < 10
        }
        if (isAllDark) Log.w(TAG, "isBitmapBlank: 全黑bitmap")
        else if (isSolidColor) Log.w(TAG, "isBitmapBlank: 纯色bitmap (R=$refR G=$refG B=$refB)")
        // Any bitmap passing the dark test also passes the solid test, since channels below 5
        // differ by at most 4; the dark flag only chooses the log message.
        return isAllDark || isSolidColor
    }

    /**
     * 从Window中找到TextureView截取当前帧（终极兜底）
     * 用于PixelCopy失败且view.draw()也空白时，从视频TextureView获取当前帧
     */
    private fun captureTextureViewContent(view: View): Bitmap? {
        // The search is depth-first and returns the first available TextureView frame that is not
        // blank.
        if (view is TextureView) {
            if (view.isAvailable && view.width > 0 && view.height > 0) {
                try {
                    val bmp = view.bitmap
                    if (bmp != null && !isBitmapBlank(bmp)) {
                        Log.d(TAG, "TextureView帧: ${bmp.width}x${bmp.height}")
                        return bmp
                    }
                    // A blank frame is recycled before the search moves on.
                    bmp?.recycle()
                } catch (e: Exception) {
                    Log.w(TAG, "TextureView.getBitmap()异常", e)
                }
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = captureTextureViewContent(view.getChildAt(i))
                if (result != null) return result
            }
        }
        return null
    }

    /**
     * PixelCopy截图
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun captureWithPixelCopy(window: Window, view: View): Bitmap? {
        return try {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            // The rectangle is in screen coordinates, covering the decor view's on-screen bounds.
            val rect = Rect(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height)
            val bitmap = Bitmap.createBitmap(
                rect.width(), rect.height(), Bitmap.Config.ARGB_8888
            )
            // The result arrives on its own HandlerThread because the calling thread blocks on the
            // latch; delivering it to a blocked looper would never count down.
            val thread = HandlerThread("PixelCopyThread")
            thread.start()
            try {
                // success is written on the copy thread and read after await; countDown and await
                // order that write before the read.
                var success = false
                val latch = CountDownLatch(1)
                PixelCopy.request(
                    window, rect, bitmap,
                    { code -> success = (code == PixelCopy.SUCCESS); latch.countDown() },
                    Handler(thread.looper)
                )
                // 最多等3秒，否则超时降级
                val waitedOk = latch.await(3, TimeUnit.SECONDS)
                // A timeout and a non-success code both recycle the bitmap and return null, so the
                // caller falls back to view.draw().
                if (waitedOk && success) {
                    // PixelCopy成功时，bitmap就是窗口完整画面，直接返回，不需要后处理
                    if (isBitmapBlank(bitmap)) {
                        Log.w(TAG, "PixelCopy返回SUCCESS但bitmap空白，降级")
                        bitmap.recycle()
                        null
                    } else {
                        bitmap
                    }
                } else {
                    bitmap.recycle()
                    null
                }
            } finally {
                // Runs on every path, so the helper thread always gets a quit request.
                thread.quitSafely()
            }
        } catch (e: Exception) {
            Log.e(TAG, "PixelCopy异常", e)
            null
        }
    }

    /**
     * view.draw() 降级方案：Canvas渲染，注意TextureView黑色问题
     */
    private fun captureWithDraw(view: View): Bitmap {
        // Sized to the decor view, which the caller has already checked is non-zero.
        val bitmap = Bitmap.createBitmap(
            view.width, view.height, Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * 把品牌/状态栏这类"置顶覆盖层"按实际屏幕位置重画到 canvas 上。
     * 递归遍历整棵 View 树，找到 id 为已知覆盖层的 view，按它当前的屏幕位置换算成相对 canvas 的坐标再绘制。
     */
    private fun redrawTopLevelOverlays(canvas: Canvas, view: View, decorLoc: IntArray) {
        // Returns for non-groups and empty groups, so the cast below only runs on groups with
        // children.
        if ((view as? ViewGroup)?.childCount ?: 0 == 0) return
        val group = view as? ViewGroup ?: return
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // A view that is not VISIBLE is skipped along with its whole subtree.
            if (child.visibility != View.VISIBLE) continue
            if (isOverlayView(child)) {
                try {
                    val loc = IntArray(2)
                    child.getLocationOnScreen(loc)
                    val dx = (loc[0] - decorLoc[0]).toFloat()
                    val dy = (loc[1] - decorLoc[1]).toFloat()
                    canvas.save()
                    // child.draw paints at the child's own origin; translating first places it at
                    // its decor-relative offset. save and restore keep the shift from reaching
                    // siblings.
                    canvas.translate(dx, dy)
                    child.draw(canvas)
                    canvas.restore()
                    Log.d(TAG, "[overlay] ✓ 重绘: ${resourceName(child.id)}")
                } catch (e: Exception) {
                    Log.w(TAG, "[overlay] 异常: ${resourceName(child.id)} → ${e.message}")
                }
            }
            // 递归遍历子容器
            redrawTopLevelOverlays(canvas, child, decorLoc)
        }
    }

    /**
     * 面板信息（产品名称/价格/图标）手动绘制：改用 Canvas API 直接画。
     * PixelCopy 成功时 bitmap 已经含全部画面，不调用。
     */
    private fun redrawRetailPanelInfo(canvas: Canvas, rootView: View, decorLoc: IntArray) {
        try {
            // Returns quietly when the layout has no view with this id.
            val recycler = rootView.findViewById<RecyclerView>(R.id.retail_recycler) ?: return
            if (recycler.visibility != View.VISIBLE) {
                Log.d(TAG, "[panel] retail_recycler 不可见, 跳过")
                return
            }
            // Only rows currently attached to the RecyclerView, usually the ones on screen, are
            // redrawn.
            val childCount = recycler.childCount
            if (childCount == 0) {
                Log.d(TAG, "[panel] retail_recycler childCount=0")
                return
            }
            Log.d(TAG, "[panel] retail_recycler childCount=$childCount")
            val density = activity.resources.displayMetrics.density
            // Padding is given in dp; at density 2, padH is 40 px and padV is 24 px.
            val padH = 20 * density
            val padV = 12 * density
            var drawnCount = 0
            for (i in 0 until childCount) {
                val item = recycler.getChildAt(i) ?: continue
                val panelInfo = item.findViewById<View>(R.id.panel_info) ?: continue
                if (panelInfo.visibility != View.VISIBLE) continue
                val w = panelInfo.width.toFloat()
                val h = panelInfo.height.toFloat()
                if (w <= 0 || h <= 0) continue
                // 用 getLocationOnScreen 而不是 top/left，准确处理嵌套 ViewGroup 的偏移
                val loc = IntArray(2)
                panelInfo.getLocationOnScreen(loc)
                val dx = (loc[0] - decorLoc[0]).toFloat()
                val dy = (loc[1] - decorLoc[1]).toFloat()

                val emojiView = item.findViewById<TextView>(R.id.tv_emoji)
                val nameView = item.findViewById<TextView>(R.id.tv_product_name)
                val priceView = item.findViewById<TextView>(R.id.tv_promo_price)
                val originView = item.findViewById<TextView>(R.id.tv_original_price)
                val emoji = emojiView?.text?.toString() ?: ""
                val name = nameView?.text?.toString() ?: ""
                val promoPrice = priceView?.text?.toString() ?: ""
                // A hidden original price is treated as absent, so no space is reserved for it.
                val originPrice = if (originView != null && originView.visibility == View.VISIBLE)
                    originView.text.toString() else ""

                // 背景矩形
                val bgPaint = Paint().apply { color = Color.argb(140, 0, 0, 0); style = Paint.Style.FILL; isAntiAlias = true }
                // The background is black at alpha 140 of 255, painted over whatever the capture
                // holds there.
                canvas.drawRect(dx, dy, dx + w, dy + h, bgPaint)

                // 价格区：右对齐
                val pricePaint = Paint().apply { textSize = 24 * density; isAntiAlias = true; color = Color.rgb(255, 215, 0); typeface = Typeface.DEFAULT_BOLD }
                val originPaint = Paint().apply { textSize = 14 * density; isAntiAlias = true; color = Color.argb(153, 255, 255, 255); flags = Paint.STRIKE_THRU_TEXT_FLAG }
                val promoW = pricePaint.measureText(promoPrice)
                // originW includes a padV gap, which ends up between the two prices.
                val originW = if (originPrice.isNotEmpty()) originPaint.measureText(originPrice) + padV else 0f
                val priceTotalW = promoW + originW
                // At density 2 with dx 0 and w 800, priceRightX is 760. A promo price 100 wide
                // starts at 660. An original price 60 wide gives originW 84 and starts at 576.
                val priceRightX = dx + w - padH
                var priceX = priceRightX
                if (promoPrice.isNotEmpty()) {
                    priceX = priceRightX - promoW
                    // Putting the baseline a third of the text size below the middle roughly
                    // centres the text vertically.
                    canvas.drawText(promoPrice, priceX, dy + h / 2 + pricePaint.textSize / 3, pricePaint)
                }
                if (originPrice.isNotEmpty()) {
                    canvas.drawText(originPrice, priceX - originW, dy + h / 2 + originPaint.textSize / 3, originPaint)
                }

                // Emoji图标 + 产品名称
                val emojiPaint = Paint().apply { textSize = 28 * density; isAntiAlias = true; color = Color.WHITE }
                val namePaint = Paint().apply { textSize = 18 * density; isAntiAlias = true; color = Color.WHITE; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
                val startX = dx + padH
                // Continuing the example with startX 40, the width is 760 - 184 - 32 - 40 = 504
                // px, shared by the emoji and the name.
                val nameAvailW = priceRightX - priceTotalW - 16 * density - startX
                var curX = startX
                if (emoji.isNotEmpty()) {
                    canvas.drawText(emoji, curX, dy + h / 2 + emojiPaint.textSize / 3, emojiPaint)
                    curX += emojiPaint.measureText(emoji) + 10 * density
                }
                // 产品名称：放不下截断加...
                if (name.isNotEmpty()) {
                    // Subtracts the width the emoji has already used.
                    val nameAvailW2 = (nameAvailW - (curX - startX))
                    if (nameAvailW2 > 0) {
                        var displayName = name
                        if (namePaint.measureText(name) > nameAvailW2) {
                            // Drops one trailing character at a time until name plus "..." fits,
                            // stopping at one character, so a very narrow space can still end up
                            // too narrow.
                            while (namePaint.measureText(displayName + "...") > nameAvailW2 && displayName.length > 1) {
                                displayName = displayName.substring(0, displayName.length - 1)
                            }
                            displayName += "..."
                        }
                        canvas.drawText(displayName, curX, dy + h / 2 + namePaint.textSize / 3, namePaint)
                    }
                }
                // Counts the panel even when no name fitted.
                drawnCount++
                Log.d(TAG, "[panel] child=$i panel_info(${w.toInt()}x${h.toInt()}) 已重绘: emoji=$emoji name=$name price=$promoPrice")
            }
            Log.d(TAG, "[panel] 共重绘 $drawnCount 个 panel_info")
        } catch (e: Exception) {
            // An exception ends the whole panel pass; panels drawn before it stay on the canvas.
            Log.w(TAG, "[panel] 异常: ${e.message}")
        }
    }

    private fun resourceName(id: Int): String {
        if (id == View.NO_ID) return "NO_ID"
        // Ids with no resource entry are logged as unknown(id).
        return try { activity.resources.getResourceEntryName(id) } catch (e: Exception) { "unknown($id)" }
    }

    private fun isOverlayView(view: View): Boolean {
        val id = view.id
        if (id == View.NO_ID) return false
        // Matches on id alone, whatever the view's type.
        return id == R.id.tv_brand_top || id == R.id.tv_brand_bottom
            || id == R.id.tv_brand_left || id == R.id.tv_brand_right
            || id == R.id.layout_status
    }

    private fun cleanupOldScreenshots() {
        try {
            val dir = File(activity.filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) return
            // listFiles returns null when the path is not a directory or cannot be read.
            val files = dir.listFiles() ?: return
            // Anything last modified more than 24 hours ago counts as old.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            var count = 0
            files.forEach { file ->
                if (file.lastModified() < cutoff) {
                    // count includes every old file found, whatever delete returns.
                    file.delete()
                    count++
                }
            }
            if (count > 0) Log.i(TAG, "已清理 $count 个旧截图")
        } catch (e: Exception) {
            Log.e(TAG, "清理旧截图异常", e)
        }
    }
}
