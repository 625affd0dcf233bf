/*
 * Builds one of six three-zone retail promotion layouts inside a FrameLayout, fills the zones
 * three items at a time, and pages through the items on a timer. show() stores the items, mode and
 * interval, rebuilds the view tree, binds page 0 and, when there are more than three items,
 * schedules a self-reposting Runnable on the given Handler. bindPage() finds the zones again on
 * every call by walking the tree for tags that begin with "zone_", so buildLayout() must already
 * have run. hide() and release() both cancel the pending Runnable and empty the container, and
 * only hide() also sets it GONE.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide

/**
 * 多分区零售广告布局管理器
 *
 * 负责 h_split_3 / v_split_3 等分屏零售模板的 UI 构建、数据绑定和自动轮播。
 * 每个分区独立展示一个零售推广项，支持自动切换到下一组。
 *
 * 生命周期：
 *   show()   → 构建分屏布局并开始自动轮播
 *   hide()   → 停止轮播并清空容器
 *   release() → 停止轮播并清空容器（不改变可见性）
 *
 * @param context 应用上下文
 * @param container 分屏布局容器（FrameLayout）
 * @param handler 主线程 Handler
 */
class RetailSplitLayoutManager(
    private val context: Context,
    private val container: FrameLayout,
    private val handler: Handler
) {

    companion object {
        private const val TAG = "RetailSplitLayoutMgr"

        /**
         * 受支持的分屏零售模式
         */
        private val SPLIT_MODES = setOf(
            "h_split_3",
            "v_split_3",
            "h_split_1v2",
            "h_split_2v1",
            "v_split_1h2",
            "v_split_2h1"
        )
    }

    /**
     * 判断给定模式是否为分屏零售模式
     *
     * @param mode 零售展示模式字符串
     * @return true = 分屏模式；false = 非分屏模式
     */
    fun isSplitMode(mode: String): Boolean = mode in SPLIT_MODES

    /** LayoutInflater */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /** 当前零售推广项列表 */
    private var items: List<PromotionItem> = emptyList()

    /** 当前布局模式 */
    private var layoutMode: String = "h_split_3"

    /** 自动轮播间隔（秒） */
    private var showInterval: Int = 5

    /** 当前页码（0-based），每页 = 每组零售推广项 */
    private var currentPage: Int = 0

    /** 自动轮播 Runnable */
    private var autoRunnable: Runnable? = null

    /** 零售图片最大尺寸 */
    private val imageMaxWidth: Int = context.resources.displayMetrics.widthPixels
    /**
     * Screen pixel sizes are passed to Glide's override() in bindZone, so every zone image is
     * requested at full-screen dimensions however small the zone is.
     */
    private val imageMaxHeight: Int = context.resources.displayMetrics.heightPixels

    /**
     * 显示分屏零售广告布局
     *
     * @param promotions 零售推广项列表
     * @param mode 布局模式
     * @param intervalSec 自动轮播间隔（秒）
     */
    fun show(promotions: List<PromotionItem>, mode: String, intervalSec: Int) {
        // 未知模式仅记录警告，不影响展示：
        //       未知模式将走 when(else) 分支降级为 h_split_3，继续展示
        if (!SPLIT_MODES.contains(mode)) {
            Log.w(TAG, "未知分屏模式: $mode，降级为 h_split_3")
        }

        this.items = promotions
        this.layoutMode = mode
        this.showInterval = intervalSec
        // Each show() restarts paging at the first group, even when it is given the same items
        // again.
        this.currentPage = 0
        // A timer from an earlier, longer list stops here; startAutoAdvance() below starts a new one
        // only when the new list needs it.
        stopAutoAdvance()

        // Old zones must be removed before building; otherwise collectZones() would find six
        // tagged views and bindPage() would skip binding on its count check.
        container.removeAllViews()
        container.visibility = View.VISIBLE

        buildLayout()
        // Must follow buildLayout(): bindPage() finds zones by walking the container, so before
        // the build it finds none and returns.
        bindPage(0)

        // 如果有更多分组，启动自动轮播
        if (items.size > 3) {
            // With three or fewer items everything fits on one page, so no timer is started.
            startAutoAdvance()
        }
    }

    /**
     * 隐藏零售广告分屏布局
     */
    fun hide() {
        stopAutoAdvance()
        // Cancelling first stops a pending tick from running bindPage() against the emptied
        // container, where it would only log a zone-count warning each interval.
        container.visibility = View.GONE
        container.removeAllViews()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Same teardown as hide(), but the container's visibility is left as it is.
        stopAutoAdvance()
        container.removeAllViews()
    }

    // ─── 布局构建 ───

    /**
     * 根据 layoutMode 构建对应的分屏布局结构。
     * 每个分区容纳一个零售推广项卡片。
     */
    private fun buildLayout() {
        // Every branch appends exactly one root LinearLayout that holds three views tagged zone_0,
        // zone_1 and zone_2.
        when (layoutMode) {
            "h_split_3" -> buildHSplit3()
            "v_split_3" -> buildVSplit3()
            "h_split_1v2" -> buildHSplit1v2()
            "h_split_2v1" -> buildHSplit2v1()
            "v_split_1h2" -> buildVSplit1h2()
            "v_split_2h1" -> buildVSplit2h1()
            else -> buildHSplit3()  // 默认
        }
    }

    /**
     * 水平3分区（等宽）
     */
    private fun buildHSplit3() {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        for (i in 0 until 3) {
            val zone = createZoneView("zone_$i")
            // Width 0 with weight 1 on each zone splits the row into three equal widths; every
            // builder uses this 0-plus-weight pattern along its split axis.
            val params = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
            zone.layoutParams = params
            row.addView(zone)
        }
        container.addView(row)
    }

    /**
     * 垂直3分区（等高）
     */
    private fun buildVSplit3() {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        for (i in 0 until 3) {
            val zone = createZoneView("zone_$i")
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            zone.layoutParams = params
            col.addView(zone)
        }
        container.addView(col)
    }

    /**
     * 水平分屏：左1 + 右2（垂直堆叠）
     */
    private fun buildHSplit1v2() {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // 左侧大分区（占50%）
        val leftZone = createZoneView("zone_0")
        // The left zone and the right column both have weight 1, so the left zone gets half the
        // width and each right zone gets half width by half height.
        leftZone.layoutParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        row.addView(leftZone)

        // 右侧分组（垂直堆叠2个小分区）
        val rightCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
        }
        // Tags continue from zone_1 so that the depth-first walk in collectZones() yields the left
        // zone first, then the upper and lower right zones.
        for (i in 1..2) {
            val zone = createZoneView("zone_$i")
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
            zone.layoutParams = params
            rightCol.addView(zone)
        }
        row.addView(rightCol)
        container.addView(row)
    }

    /**
     * 水平分屏：左2（垂直堆叠）+ 右1
     */
    private fun buildHSplit2v1() {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // 左侧分组
        val leftCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
        }
        // Here the stacked pair comes first in the tree, so items 0 and 1 go to the left column
        // and item 2 to the large right zone.
        for (i in 0..1) {
            val zone = createZoneView("zone_$i")
            zone.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
            leftCol.addView(zone)
        }
        row.addView(leftCol)

        // 右侧大分区
        val rightZone = createZoneView("zone_2")
        rightZone.layoutParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )
        row.addView(rightZone)
        container.addView(row)
    }

    /**
     * 垂直分屏：上1 + 下2（水平排列）
     */
    private fun buildVSplit1h2() {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // 上部大分区
        val topZone = createZoneView("zone_0")
        topZone.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        )
        col.addView(topZone)

        // 底部分组（水平排列2个小分区）
        val bottomRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        // The top zone takes half the height, and these two zones each take half the width of the
        // lower half.
        for (i in 1..2) {
            val zone = createZoneView("zone_$i")
            zone.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            bottomRow.addView(zone)
        }
        col.addView(bottomRow)
        container.addView(col)
    }

    /**
     * 垂直分屏：上2（水平排列）+ 下1
     */
    private fun buildVSplit2h1() {
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // 上部分组（水平排列2个小分区）
        val topRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        // The two upper zones are added before the bottom zone, so they receive items 0 and 1 and
        // the bottom zone receives item 2.
        for (i in 0..1) {
            val zone = createZoneView("zone_$i")
            zone.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            topRow.addView(zone)
        }
        col.addView(topRow)

        // 底部大分区
        val bottomZone = createZoneView("zone_2")
        bottomZone.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        )
        col.addView(bottomZone)
        container.addView(col)
    }

    /**
     * 创建单个零售推广分区卡片
     */
    private fun createZoneView(tag: String): View {
        // Inflating with the container as parent but without attaching gives the root FrameLayout
        // params, which every caller replaces with LinearLayout params before adding it.
        val view = inflater.inflate(R.layout.item_retail_promotion, container, false)
        // This tag is the only thing collectZones() uses to recognise a zone; the number in it is
        // never read.
        view.tag = tag

        // 去除卡片边距、阴影和圆角，使分区无缝拼接
        val card = view.findViewById<CardView>(R.id.card_promotion)
        card?.let {
            val margin = 0
            val params = it.layoutParams as? ViewGroup.MarginLayoutParams
            params?.setMargins(margin, margin, margin, margin)
            it.layoutParams = params
            it.cardElevation = 0f
            it.radius = 0f
        }

        return view
    }

    // ─── 数据绑定 ───

    /**
     * 绑定当前页的零售推广项到分区卡片。
     *
     * @param pageIndex 页码（0-based）
     */
    private fun bindPage(pageIndex: Int) {
        // With no items nothing is bound, and the zones keep whatever the inflated layout shows.
        if (items.isEmpty()) return

        val pageSize = 3

        // 收集当前布局中的所有分区卡片
        val zones = mutableListOf<View>()
        collectZones(container, zones)

        // Binding is skipped entirely, not partially, when the tree does not hold exactly three
        // zones.
        if (zones.size != pageSize) {
            Log.w(TAG, "Zone数量不匹配: expected=3, actual=${zones.size}")
            return
        }

        for (i in 0 until pageSize) {
            // Indices wrap with modulo, so a short page repeats items from the start: with 5
            // items, page 1 shows items 3, 4 and 0; with 2 items, page 0 shows 0, 1, 0.
            val globalIndex = (pageIndex * pageSize + i) % items.size
            val item = items[globalIndex]
            bindZone(zones[i], item)
        }
    }

    /**
     * 递归查找容器中所有以 "zone_" 开头的 tag 的 View
     */
    private fun collectZones(parent: ViewGroup, out: MutableList<View>) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val tag = child.tag?.toString()
            // A matched zone is added without searching inside it, and the walk follows child
            // order, so zones come back in the order the builder added them.
            if (tag != null && tag.startsWith("zone_")) {
                out.add(child)
            } else if (child is ViewGroup) {
                collectZones(child, out)
            }
        }
    }

    /**
     * 绑定单个零售推广项到分区卡片
     */
    private fun bindZone(zoneView: View, item: PromotionItem) {
        // Zone views are reused across pages, so every field below is set on each call, including
        // the empty and hidden cases, which clear the previous item.
        val ivPromoImage = zoneView.findViewById<ImageView>(R.id.iv_promo_image)
        val tvEmoji = zoneView.findViewById<TextView>(R.id.tv_emoji)
        val tvProductName = zoneView.findViewById<TextView>(R.id.tv_product_name)
        val tvPromoPrice = zoneView.findViewById<TextView>(R.id.tv_promo_price)
        val tvOriginalPrice = zoneView.findViewById<TextView>(R.id.tv_original_price)

        // 图片
        var imageUrl = item.imageUrl
        if (!imageUrl.isNullOrEmpty()) {
            // Any URL not starting with "http" (https included) is treated as a path and prefixed
            // with the application's API base URL.
            if (!imageUrl.startsWith("http")) {
                imageUrl = TVDisplayApplication.instance.apiBaseUrl + imageUrl
            }
            // Placeholder, error and no-image states all use the same solid colour, so a failed
            // load looks the same as a missing image.
            Glide.with(context)
                .load(imageUrl)
                .placeholder(ColorDrawable(0xFF1A1A2E.toInt()))
                .error(ColorDrawable(0xFF1A1A2E.toInt()))
                .override(imageMaxWidth, imageMaxHeight)
                .centerCrop()
                .into(ivPromoImage)
        } else {
            ivPromoImage.setImageDrawable(ColorDrawable(0xFF1A1A2E.toInt()))
        }

        // emoji / 商品名
        tvEmoji.text = item.productEmoji ?: "🛍️"
        // Falls back from product name to subtitle to title; the first non-null value wins, even
        // if it is empty.
        tvProductName.text = item.productName ?: item.subtitle ?: item.title

        // 价格
        tvPromoPrice.text = if (!item.price.isNullOrEmpty()) item.price else ""

        // 原价（有划线效果）
        if (!item.originalPrice.isNullOrEmpty()) {
            tvOriginalPrice.text = item.originalPrice
            // The strike-through flag is ORed in and never cleared; it shows nothing while the
            // view is GONE.
            tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or
                    android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            tvOriginalPrice.visibility = View.VISIBLE
        } else {
            tvOriginalPrice.visibility = View.GONE
        }
    }

    // ─── 自动轮播 ───

    /**
     * 启动自动"下一组"轮播
     */
    private fun startAutoAdvance() {
        // Cancelling any existing Runnable first means repeated calls never leave two timers
        // posting to the handler.
        stopAutoAdvance()
        if (items.size <= 3) return  // 不足一页，不需要轮播

        autoRunnable = object : Runnable {
            override fun run() {
                // Ceiling division: 4 or 6 items give 2 pages, 7 give 3; the page index wraps back
                // to 0 after the last page.
                val totalPages = (items.size + 2) / 3
                currentPage = (currentPage + 1) % totalPages
                bindPage(currentPage)
                // The Runnable reposts itself after each bind, so the cycle runs until
                // stopAutoAdvance() removes it; seconds become Long milliseconds, so 5 gives 5000.
                handler.postDelayed(this, showInterval * 1000L)
            }
        }
        // The first advance comes one interval after show(), since show() has already bound page
        // 0.
        handler.postDelayed(autoRunnable!!, showInterval * 1000L)
    }

    /**
     * 停止自动轮播
     */
    private fun stopAutoAdvance() {
        // Only pending posts of this exact Runnable are dropped; nulling it turns later stop calls
        // into no-ops.
        autoRunnable?.let { handler.removeCallbacks(it) }
        autoRunnable = null
    }
}
