package com.xiaomi.tvdisplay

/**
 * 屏幕分区布局与内容绑定数据类
 *
 * @param enabled 多分区开关（默认 false）
 * @param template 屏幕分屏模板（默认 fullscreen）
 * @param zones 多分区内容绑定列表
 */
data class SplitLayoutInfo(
    val enabled: Boolean = false,
    val template: String = "fullscreen",
    val zones: List<SplitZoneInfo>? = null
)
