package com.xiaomi.tvdisplay

/**
 * 位置信息
 */
data class LocationInfo(
    val latitude: Double? = null,
    val longitude: Double? = null
)
