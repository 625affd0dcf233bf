/*
 * Switches the screen from normal playback to a retail promotion display. It hides the loading,
 * pager, no-tasks and status views, then shows the promotions in one of two places: the split
 * container run by RetailSplitLayoutManager, or a RecyclerView laid out as a horizontal carousel,
 * a full-screen pager or a three-column grid. showRetailDisplay stores the data snapshot and page
 * that navigateToPrevious, navigateToNext and the auto-advance timer read later. The timer is a
 * Runnable that reposts itself on the shared handler, and stopRetailAutoAdvance removes it.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * 零售展示模式管理器
 * 管理零售广告图的展示模式，包括 grid(宫格) / carousel(轮播图) / fullscreen(全屏图片) / 分屏模式
 *
 * 分屏模式的布局逻辑委托给 [RetailSplitLayoutManager] 处理
 */
class RetailDisplayManager(
    private val context: Context,
    /** 零售展示用的 RecyclerView */
    private val retailRecycler: RecyclerView,
    /** 分屏布局容器 */
    private val retailSplitContainer: FrameLayout,
    /** 主线程 Handler */
    private val handler: Handler,
    /** 品牌侧边栏管理器（零售模式下也更新品牌栏） */
    private val brandSidebarManager: BrandSidebarManager,
    /** 检查当前是否允许操作播放器 */
    private val isSafeForPlayer: () -> Boolean,
    /**
     * 创建零售适配器的工厂方法
     * 参数: 数据列表, layoutMode
     * 返回: RecyclerView.Adapter 实例
     */
    private val createRetailAdapter: (List<PromotionItem>, String) -> RecyclerView.Adapter<*>
) {
    companion object {
        private const val TAG = "RetailDisplayManager"
    }

    /** 是否处于零售展示模式 */
    var isRetailMode: Boolean = false
        /**
         * Callers can read this flag, but only showRetailDisplay and hideRetailDisplay change it;
         * the auto-advance Runnable checks it before every tick.
         */
        private set
    /** 当前零售数据快照 */
    var retailData: RetailDisplayInfo? = null
        /**
         * Stays null outside retail mode, so navigation and timer restarts return early until
         * showRetailDisplay has run.
         */
        private set
    /** 零售展示模式当前页码 */
    private var retailPage: Int = 0
    /** 零售展示自动切换 Runnable */
    private var retailAutoRunnable: Runnable? = null

    /** 分屏布局管理器 */
    private val splitLayoutManager = RetailSplitLayoutManager(context, retailSplitContainer, handler)

    /**
     * 比较两个零售数据是否相同
     */
    fun isRetailDataSame(a: RetailDisplayInfo?, b: RetailDisplayInfo?): Boolean {
        // A null on either side counts as different, so even two nulls compare unequal and missing
        // data is treated as changed.
        if (a == null || b == null) return false
        if (a.enabled != b.enabled) return false
        if (a.layoutMode != b.layoutMode) return false
        if (a.showInterval != b.showInterval) return false
        if (a.activePromotions.size != b.activePromotions.size) return false
        // Promotions are compared pairwise by position, so the same items in a new order count as
        // changed; sizes are checked first because zip stops at the shorter list.
        return a.activePromotions.zip(b.activePromotions).all { (ap, bp) ->
            ap.id == bp.id && ap.imageUrl == bp.imageUrl && ap.videoUrl == bp.videoUrl
                    && ap.mediaType == bp.mediaType && ap.title == bp.title
                    && ap.subtitle == bp.subtitle
                    && ap.labelText == bp.labelText
                    && ap.labelColor == bp.labelColor
                    && ap.price == bp.price
                    && ap.originalPrice == bp.originalPrice
                    && ap.productName == bp.productName
        }
    }

    /**
     * 展示零售广告图模式
     */
    fun showRetailDisplay(
        data: RetailDisplayInfo,
        layoutLoading: View,
        viewPager: ViewPager2,
        layoutNoTasks: View,
        layoutStatus: View,
        stopAutoPlay: () -> Unit,
        cancelVideoAutoSwitch: () -> Unit
    ) {
        isRetailMode = true
        retailData = data
        retailPage = 0

        // 互斥：隐藏其他模式
        stopAutoPlay()
        cancelVideoAutoSwitch()
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE

        val activePromotions = data.activePromotions
        // A null mode falls back to grid, and any other unrecognised string that isSplitMode
        // rejects also ends in the grid branch below.
        val layoutMode = data.layoutMode ?: "grid"
        Log.i(TAG, "进入零售展示模式: layout=$layoutMode, count=${activePromotions.size}")

        if (splitLayoutManager.isSplitMode(layoutMode)) {
            // 分屏模式：使用 RetailSplitLayoutManager
            retailRecycler.visibility = View.GONE
            // Clearing the adapter lets the RecyclerView drop its item views while the split
            // container is on screen.
            retailRecycler.adapter = null
            // The split manager pages by itself; a carousel or fullscreen timer stops here.
            stopRetailAutoAdvance()
            splitLayoutManager.show(activePromotions, layoutMode, data.showInterval)
        } else {
            // RecyclerView 模式：隐藏分屏容器
            retailSplitContainer.visibility = View.GONE
            retailSplitContainer.removeAllViews()
            retailRecycler.visibility = View.VISIBLE
            if (layoutMode == "carousel") {
                retailRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Padding is in pixels and applies to this shared RecyclerView, so the fullscreen
                // and grid branches reset it to zero.
                retailRecycler.setPadding(80, 0, 80, 0)
                retailRecycler.adapter = createRetailAdapter(activePromotions, layoutMode)
                startRetailAutoAdvance(data.showInterval)
            } else if (layoutMode == "fullscreen") {
                // 全屏模式：水平分页，填满屏幕
                retailRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                retailRecycler.setPadding(0, 0, 0, 0)
                retailRecycler.adapter = createRetailAdapter(activePromotions, layoutMode)
                startRetailAutoAdvance(data.showInterval)
            } else {
                // grid
                retailRecycler.layoutManager = GridLayoutManager(context, 3)
                retailRecycler.setPadding(0, 0, 0, 0)
                retailRecycler.adapter = createRetailAdapter(activePromotions, layoutMode)
                // Grid shows every item at once, so any timer left from an earlier carousel or
                // fullscreen display is stopped.
                stopRetailAutoAdvance()
            }
        }

        // 零售模式下也更新品牌栏
        brandSidebarManager.applyBrandSidebar()
    }

    /**
     * 隐藏零售展示模式
     */
    fun hideRetailDisplay() {
        // Makes a repeated hide a no-op, so the split layout and brand sidebar are hidden only
        // once per exit.
        if (!isRetailMode) return
        isRetailMode = false
        retailData = null
        retailPage = 0
        stopRetailAutoAdvance()
        retailRecycler.visibility = View.GONE
        retailRecycler.adapter = null
        splitLayoutManager.hide()
        // 退出零售模式时隐藏品牌栏
        brandSidebarManager.hideBrandSidebar()
        Log.d(TAG, "退出零售展示模式")
    }

    /**
     * 零售展示自动翻页
     */
    private fun startRetailAutoAdvance(intervalSec: Int) {
        // Stopping first keeps only one Runnable posted; two calls in a row would otherwise page
        // twice per interval.
        stopRetailAutoAdvance()
        val data = retailData ?: return
        val promos = data.activePromotions ?: return
        // An empty list or a single item needs no paging, so no Runnable is created.
        if (promos.size <= 1) return
        retailAutoRunnable = object : Runnable {
            override fun run() {
                // If retail mode has ended or the player check fails, the Runnable does not
                // repost, so paging stops until something starts the timer again.
                if (isRetailMode && isSafeForPlayer()) {
                    val current = retailData ?: return
                    val count = current.activePromotions?.size ?: return
                    // Wraps to the start, for example with 3 promotions page 2 becomes (2 + 1) % 3
                    // = 0.
                    retailPage = (retailPage + 1) % count
                    retailRecycler.smoothScrollToPosition(retailPage)
                    // The interval is in seconds: 5 becomes 5000 ms.
                    handler.postDelayed(this, intervalSec * 1000L)
                }
            }
        }
        // The first step comes after one full interval, so page 0 stays on screen for that long.
        handler.postDelayed(retailAutoRunnable!!, intervalSec * 1000L)
    }

    /**
     * 停止零售自动翻页
     */
    fun stopRetailAutoAdvance() {
        retailAutoRunnable?.let { handler.removeCallbacks(it) }
        retailAutoRunnable = null
    }

    /**
     * 零售展示手动上一页
     */
    fun navigateToPrevious() {
        val data = retailData ?: return
        val promos = data.activePromotions ?: return
        val count = promos.size
        // With no promotions the page is left unchanged.
        if (count == 0) return
        val layoutMode = retailData?.layoutMode ?: "grid"
        // Wraps backwards, for example page 0 of 5 promotions becomes page 4.
        retailPage = if (retailPage > 0) retailPage - 1 else count - 1
        // In split mode only retailPage changes here, because the split layout manager pages on
        // its own and is not scrolled from this method.
        if (!splitLayoutManager.isSplitMode(layoutMode)) {
            retailRecycler.smoothScrollToPosition(retailPage)
        }
        // 手动操作后重启自动翻页定时器
        resetRetailAutoTimer()
    }

    /**
     * 零售展示手动下一页
     */
    fun navigateToNext() {
        val data = retailData ?: return
        val promos = data.activePromotions ?: return
        val count = promos.size
        if (count == 0) return
        val layoutMode = retailData?.layoutMode ?: "grid"
        // Wraps forwards, for example page 4 of 5 becomes page 0.
        retailPage = (retailPage + 1) % count
        if (!splitLayoutManager.isSplitMode(layoutMode)) {
            retailRecycler.smoothScrollToPosition(retailPage)
        }
        // 手动操作后重启自动翻页定时器
        resetRetailAutoTimer()
    }

    /**
     * 手动操作后重启自动翻页定时器
     */
    private fun resetRetailAutoTimer() {
        val data = retailData ?: return
        // The timer is always stopped, so grid and split modes end up with no timer after a manual
        // step.
        stopRetailAutoAdvance()
        // The timer restarts only for carousel and fullscreen, the modes that start it in
        // showRetailDisplay (a missing or unknown mode is shown as grid).
        if (data.layoutMode == "carousel" || data.layoutMode == "fullscreen") {
            startRetailAutoAdvance(data.showInterval)
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        stopRetailAutoAdvance()
        splitLayoutManager.release()
        // The try block keeps an exception from clearing the adapter inside release; the timer and
        // split layout have already been released above.
        try {
            retailRecycler.adapter = null
        } catch (e: Exception) {
            Log.w(TAG, "释放零售RecyclerView资源时异常", e)
        }
    }
}
