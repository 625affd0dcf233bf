package com.xiaomi.tvdisplay

import android.os.Handler
import androidx.viewpager2.widget.ViewPager2

/**
 * PlaybackController 的委托接口。
 */
interface PlaybackControllerDelegate {
    /** 获取主线程 Handler，用于 postDelayed / removeCallbacks */
    val handler: Handler

    /** 当前播放位置索引 */
    var currentPosition: Int

    /** ViewPager 控件（可能为 null） */
    var viewPager: ViewPager2?

    /** 任务列表 */
    val tasks: List<ImageTask>

    /** 是否正在显式销毁 */
    var isExplicitlyDestroying: Boolean

    /** Activity 是否已释放 */
    var isReleased: Boolean

    /** 获取指定位置的 VideoViewHolder */
    fun getVideoViewHolder(position: Int): MediaPagerAdapter.VideoViewHolder?

    /** 主线程执行任务 */
    fun runOnUiThread(action: Runnable)

    /** 跳转到下一张/视频 */
    fun navigateToNext()

    /** 跳转到上一张/视频 */
    fun navigateToPrevious()

    /** 更新播放状态 */
    fun updateStatus()
}
