/*
 * Shows up to four brand text bars from the BrandSidebarInfo in brandSidebar, which must be set
 * before applyBrandSidebar acts, and reserves matching margins on a RecyclerView and a ViewPager2.
 * Enabled sides become pixel margins applied to both views, then showBrandBar styles each bar.
 * hideBrandSidebar hides all bars and zeroes the margins but keeps brandSidebar.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

// 品牌侧栏管理器：管理上下左右4侧品牌文字栏的显示与隐藏
class BrandSidebarManager(
    private val context: Context,
    private val retailRecycler: RecyclerView,
    private val viewPager: ViewPager2,
    private val tvBrandTop: TextView,
    private val tvBrandBottom: TextView,
    private val tvBrandLeft: TextView,
    private val tvBrandRight: TextView
) {
    // 品牌侧栏配置
    var brandSidebar: BrandSidebarInfo? = null

    // 应用品牌侧边栏（支持独立开关 + 透明度 + 自定义颜色）
    fun applyBrandSidebar() {
        // With no config or a disabled sidebar, bars and margins from an earlier call stay as they
        // were.
        val sidebar = brandSidebar ?: return
        if (!sidebar.enabled) return

        val screenDensity = context.resources.displayMetrics.density
        // 各侧以 enabled 控制显隐，无需判空
        val dpMargin = 40
        val dpMarginLR = 48

        // Margins are 40 dp top and bottom and 48 dp left and right, truncated to whole pixels, so
        // at density 1.5 they come to 60 px and 72 px. A disabled side gets 0.
        val topMarginPx = if (sidebar.topEnabled) (dpMargin * screenDensity).toInt() else 0
        val bottomMarginPx = if (sidebar.bottomEnabled) (dpMargin * screenDensity).toInt() else 0
        val leftMarginPx = if (sidebar.leftEnabled) (dpMarginLR * screenDensity).toInt() else 0
        val rightMarginPx = if (sidebar.rightEnabled) (dpMarginLR * screenDensity).toInt() else 0

        // RecyclerView 动态边距
        val rlp = retailRecycler.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // If the recycler's params are not margin params, the cast above returns from the whole
        // method and leaves the pager and bars untouched. Reassigning layoutParams is what makes
        // the view lay out again with the new margins.
        rlp.setMargins(leftMarginPx, topMarginPx, rightMarginPx, bottomMarginPx)
        retailRecycler.layoutParams = rlp
        // The pager is optional: if its params are not margin params it is skipped, and the bars
        // are still applied.
        val vpLp = viewPager.layoutParams as? ViewGroup.MarginLayoutParams
        if (vpLp != null) {
            vpLp.setMargins(leftMarginPx, topMarginPx, rightMarginPx, bottomMarginPx)
            viewPager.layoutParams = vpLp
        }

        // 透明度
        val alphaValue = (sidebar.textOpacity ?: 60) / 100.0f
        // 颜色
        val bgColor = parseColorSafely(sidebar.bgColorStart, "#800a2540")

        // 逐侧显示/隐藏
        showBrandBar(tvBrandTop, sidebar.topText, bgColor, alphaValue, sidebar.topEnabled)
        // textOpacity is a percentage that defaults to 60 when null, giving 0.6. showBrandBar
        // clamps it, so 5 becomes 0.1 and 150 becomes 1.0.
        showBrandBar(tvBrandBottom, sidebar.bottomText, bgColor, alphaValue, sidebar.bottomEnabled)
        showBrandBar(tvBrandLeft, sidebar.leftText, bgColor, alphaValue, sidebar.leftEnabled)
        showBrandBar(tvBrandRight, sidebar.rightText, bgColor, alphaValue, sidebar.rightEnabled)

        Log.d(TAG, "[BrandSidebar] 已应用: alpha=$alphaValue, " +
            "T=${sidebar.topEnabled} B=${sidebar.bottomEnabled} L=${sidebar.leftEnabled} R=${sidebar.rightEnabled}")
    }

    // 单侧显示/隐藏：未启用或文字为空时隐藏
    private fun showBrandBar(view: TextView, text: String?, bgColor: Int, alpha: Float, enabled: Boolean = true) {
        // An enabled side with blank text is hidden, but its margin was still reserved, which
        // leaves an empty gap.
        if (!enabled || text.isNullOrBlank()) {
            view.visibility = View.GONE
        } else {
            view.text = text
            view.setBackgroundColor(bgColor)
            view.alpha = alpha.coerceIn(0.1f, 1.0f)
            view.visibility = View.VISIBLE
        }
    }

    // 解析颜色，失败时使用默认颜色
    private fun parseColorSafely(colorCode: String?, defaultColor: String): Int {
        return try {
            // A null code uses the default. A malformed code makes parseColor throw, and the catch
            // uses the default too.
            Color.parseColor(colorCode ?: defaultColor)
        } catch (e: Exception) {
            Color.parseColor(defaultColor)
        }
    }

    // 隐藏品牌侧边栏
    fun hideBrandSidebar() {
        tvBrandTop.visibility = View.GONE
        tvBrandBottom.visibility = View.GONE
        tvBrandLeft.visibility = View.GONE
        tvBrandRight.visibility = View.GONE

        // Unlike applyBrandSidebar, non-margin params on the recycler do not stop the pager from
        // being reset.
        val rlp = retailRecycler.layoutParams as? ViewGroup.MarginLayoutParams
        if (rlp != null) {
            rlp.setMargins(0, 0, 0, 0)
            retailRecycler.layoutParams = rlp
        }
        val vpLp = viewPager.layoutParams as? ViewGroup.MarginLayoutParams
        if (vpLp != null) {
            vpLp.setMargins(0, 0, 0, 0)
            viewPager.layoutParams = vpLp
        }
    }

    companion object {
        private const val TAG = "BrandSidebarManager"
    }
}
