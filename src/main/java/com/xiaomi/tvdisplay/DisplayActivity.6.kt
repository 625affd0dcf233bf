/*
 * Prepares the display screen's content for screenshots and keeps its playback state. Captured
 * frames can come from a depth-first search of TextureViews, from a PixelCopy of the window, or
 * from a software draw of the view. isBitmapBlank rejects frames that are black or a single
 * colour. Two methods paint onto a canvas in decor-view coordinates: one redraws each retail
 * card's text panel, the other layers live TextureView frames. The shared tasks list and
 * currentPosition drive both the throttled status report and the preloading of neighbouring media,
 * and cacheManager must be assigned before preloading runs.
 */
package com.xiaomi.tvdisplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.tvdisplay.cache.CacheManager
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DisplayActivity : AppCompatActivity() {

    private val TAG = "DisplayActivity"
    // ========== 状态上报 ==========
    private val SCREENSHOT_DIR = "screenshots"
    /**
     * reportPlaybackStatus drops any call made within 30,000 ms of the last accepted one.
     */
    private val REPORT_THROTTLE_MS = 30_000L // 30秒
    private var playbackStartTime: Long = 0
    /**
     * Starts at 0, so the first call to reportPlaybackStatus always passes the throttle.
     */
    private var lastReportTime: Long = 0

    private val gson = Gson()

    // ========== 状态变量 ==========
    private var tasks: List<ImageTask> = emptyList()
    /**
     * Index into tasks; reportPlaybackStatus reads it with getOrNull, so an index outside the list
     * reports task_id 0.
     */
    private var currentPosition = 0

    /**
     * Read by preloadNearbyMedia; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cacheManager: CacheManager

    /**
     * Draws over each visible card's panel_info: a translucent background, the prices
     * right-aligned, then the emoji and a truncated name on the left. Positions are made relative
     * to the decor view through decorLocation. Any exception ends the loop, so cards after the
     * failing one are left undrawn.
     */
    private fun redrawRetailPanelInfo(canvas: Canvas, mainView: View, decorLocation: IntArray) {
        try {
            val rv = mainView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.retail_recycler)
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
                val priceBackTv = card.findViewById<TextView>(R.id.tv_original_price)

                val emoji = emojiTv?.text?.toString() ?: ""
                val nameText = nameTv?.text?.toString() ?: ""
                val priceText = priceTv?.text?.toString() ?: ""
                // The original price takes part only while its TextView is visible, so a hidden
                // strike-through price reserves no width.
                val priceBackText = if (priceBackTv != null && priceBackTv.visibility == View.VISIBLE)
                    priceBackTv.text.toString() else ""

                // 背景：半透明黑矩形
                val bgPaint = Paint().apply {
                    // An alpha of 140 out of 255 is about 55% opacity.
                    color = Color.argb(140, 0, 0, 0)
                    style = Paint.Style.FILL
                    isAntiAlias = true
                }
                val rx = px
                val ry = py
                val rwPx = pw
                val rhPx = ph
                canvas.drawRect(rx, ry, rx + rwPx, ry + rhPx, bgPaint)

                // 价格（右对齐）
                val pricePaint = Paint().apply {
                    textSize = 24 * dp
                    isAntiAlias = true
                    color = Color.rgb(255, 215, 0)
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                val priceBackPaint = Paint().apply {
                    textSize = 14 * dp
                    isAntiAlias = true
                    color = Color.argb(153, 255, 255, 255)
                    flags = Paint.STRIKE_THRU_TEXT_FLAG
                }

                val priceW = pricePaint.measureText(priceText)
                val priceBackW = if (priceBackText.isNotEmpty()) priceBackPaint.measureText(priceBackText) else 0f
                // Width reserved for prices when the name area is sized; with priceW 100,
                // priceBackW 60 and spacing 24 it is 184.
                val priceTotalW = priceW + (if (priceBackText.isNotEmpty()) priceBackW + spacing else 0f)

                // 右对齐：从右侧边 margin 开始往左画
                val priceRight = rx + rwPx - margin
                // Places the baseline a third of the text size below the vertical centre, which
                // roughly centres the glyphs; with rhPx 100 and textSize 48 the baseline is at ry
                // + 66.
                val priceCenterY = ry + rhPx / 2.0f + pricePaint.textSize / 3
                // If priceText is empty this stays at priceRight, and the original price is
                // positioned from there.
                var priceDrawX = priceRight

                if (priceText.isNotEmpty()) {
                    priceDrawX = priceRight - priceW
                    canvas.drawText(priceText, priceDrawX, priceCenterY, pricePaint)
                }
                if (priceBackText.isNotEmpty()) {
                    // Works out to priceRight − priceBackW − 2·spacing whenever a price was drawn;
                    // with priceRight 1000, priceBackW 60 and spacing 24 the text starts at 892.
                    val priceBackDrawX = priceDrawX - (priceBackW + spacing + spacing - priceW)
                    val priceBackCenterY = ry + rhPx / 2.0f + priceBackPaint.textSize / 3
                    canvas.drawText(priceBackText, priceBackDrawX, priceBackCenterY, priceBackPaint)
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
                    typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
                }

                val nameStartX = rx + margin
                // Space for the emoji and the name, running from the left margin up to 16 dp
                // before the reserved price width.
                val nameAreaW = priceRight - priceTotalW - 16 * dp - nameStartX
                var nameX = nameStartX

                if (emoji.isNotEmpty()) {
                    val emojiCenterY = ry + rhPx / 2.0f + emojiPaint.textSize / 3
                    canvas.drawText(emoji, nameX, emojiCenterY, emojiPaint)
                    // The name starts after the emoji's measured width plus a 10 dp gap.
                    nameX = emojiPaint.measureText(emoji) + 10 * dp + nameStartX
                }
                if (nameText.isNotEmpty()) {
                    // 商品名可以截断
                    val maxNameW = nameAreaW - (nameX - nameStartX)
                    if (maxNameW > 0) {
                        val nameCenterY = ry + rhPx / 2.0f + namePaint.textSize / 3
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
            .edit().putLong("last_heartbeat_time", System.currentTimeMillis()).apply()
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
            .putString("cached_tasks", json)
            .putLong("cached_tasks_time", System.currentTimeMillis())
            .apply()
    }

    // ============ 媒体预加载 ============

    private fun preloadNearbyMedia(index: Int) {
        if (!isSafeForPlayer()) return
        for (offset in 1..2) {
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
                                .override(1920, 1080)
                                .fitCenter()
                                .preload()
                        } else {
                            task.imageUrl?.let { imageUrl ->
                                val fullUrl = if (imageUrl.startsWith("http")) imageUrl
                                    else TVDisplayApplication.instance.getApiBaseUrl() + imageUrl
                                Glide.with(this@DisplayActivity)
                                    .load(fullUrl)
                                    .override(1920, 1080)
                                    .fitCenter()
                                    .preload()
                            }
                        }
                    }
                }
            }
        }
    }
}
