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
package com.xiaomi.tvdisplay

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class DisplayActivity : AppCompatActivity() {

    /** 当前屏幕方向（用于日志） */
    private var currentOrientation: String = "unknown"

    // ==================== 零售展示模式 ====================

    /** 是否处于零售展示模式 */
    private var isRetailMode = false

    /** 零售展示数据 */
    private var retailData: RetailDisplayInfo? = null

    /** 零售当前页索引（0-based） */
    private var retailPage = 0

    /** 零售展示 Adapter */
    private var retailAdapter: RetailAdapter? = null

    /** 零售自动翻页 Runnable（用于轮播/全屏模式） */
    private var retailAutoRunnable: Runnable? = null

    // ==================== 会议室展示模式 ====================

    /** 是否处于会议室展示模式 */
    private var isMeetingMode = false

    /** 会议室展示数据 */
    private var meetingData: MeetingDisplayInfo? = null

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

    /**
     * Bound to the main looper, so the retail auto-advance and the network retry both run on the
     * UI thread where the views and mode fields are touched; the same instance must be used for
     * postDelayed and removeCallbacks for cancellation to work.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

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

        Log.i("DisplayActivity", "[Retail] 进入零售展示模式: layout=$layoutMode, count=${items.size}")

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
            Log.w("DisplayActivity", "[Meeting] showMeetingDisplay: room is null, ignoring")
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

        Log.i("DisplayActivity", "[Meeting] 进入会议室展示模式: room=${data.room?.roomName}, screen=${data.screenType}")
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

        Log.d("DisplayActivity", "[BrandSidebar] 已应用: orientation=$currentOrientation, alpha=$alpha, T=${bs.topEnabled} B=${bs.bottomEnabled} L=${bs.leftEnabled} R=${bs.rightEnabled}")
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

        Log.d("DisplayActivity", "[Retail] 退出零售展示模式")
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

        Log.d("DisplayActivity", "[Meeting] 退出会议室展示模式")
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
        // 仅非网格模式才需要自动翻页
        if (data.layoutMode != "grid") {
            // Only a layoutMode exactly equal to "grid" skips the restart here.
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
        Log.d("DisplayActivity", "重试 #${retryCount}, ${delayMs / 1000}秒后重试")

        // Cancelling first keeps at most one retry pending, so repeated errors don't queue several
        // loadTasks calls.
        cancelRetry()
        retryRunnable = Runnable { loadTasks() }
        handler.postDelayed(retryRunnable!!, delayMs)
    }

}
