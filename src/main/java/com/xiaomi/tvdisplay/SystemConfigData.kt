package com.xiaomi.tvdisplay

/**
 * 系统配置数据类
 */
data class SystemConfigData(
    val activationWallpaperUrl: String? = null,
    val defaultOrientation: String? = null,
    val enableQueueDisplay: Boolean? = null,
    val enableRetailDisplay: Boolean? = null,
    val enableMeetingRoomDisplay: Boolean? = null
)
