package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 单分区内容绑定数据类
 *
 * 定义某一个分区展示的业务类型、数据来源、展示配置。
 *
 * @param zoneId 分区标识
 * @param zoneType 业务类型
 * @param weight 分屏权重（默认 1）
 * @param tasks 图片/视频轮播素材列表
 * @param retailConfig 零售推广分屏展示配置
 * @param queueConfig 排队叫号分屏展示配置
 */
data class SplitZoneInfo(
    val zoneId: String,
    val zoneType: String,
    val weight: Int = 1,
    val tasks: List<ImageTask>? = null,
    @SerializedName("retail_config")
    val retailConfig: RetailDisplayInfo? = null,
    @SerializedName("queue_config")
    val queueConfig: Any? = null
)
