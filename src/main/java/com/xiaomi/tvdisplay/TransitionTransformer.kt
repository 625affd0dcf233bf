/*
 * ViewPager2 page transformer switched by setTransitionType; any value but fade, null included,
 * resets translation and alpha, because a page keeps both once fade mode has set them.
 */
package com.xiaomi.tvdisplay

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * 页面切换效果：按任务的 transition 设置，"fade" 为原地淡入淡出，其他值为默认滑动
 */
class TransitionTransformer : ViewPager2.PageTransformer {

    private var transitionType: String? = null

    fun setTransitionType(type: String?) {
        transitionType = type
    }

    override fun transformPage(page: View, position: Float) {
        if (transitionType == "fade") {
            // 抵消滑动位移，只按离开中心的距离改变透明度
            page.translationX = -position * page.width
            // Position 0.5 gives alpha 0.5; positions of 1 or -1 and beyond give 0.
            page.alpha = 1f - abs(position).coerceAtMost(1f)
        } else {
            page.translationX = 0f
            page.alpha = 1f
        }
    }
}
