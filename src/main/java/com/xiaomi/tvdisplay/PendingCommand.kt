package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 待执行命令数据类
 */
data class PendingCommand(
    val command: String,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("source_ip")
    val sourceIp: String? = null
)
