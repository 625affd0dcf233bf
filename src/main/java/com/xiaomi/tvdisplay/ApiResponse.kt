package com.xiaomi.tvdisplay

/**
 * 统一 API 响应结构
 * { code, msg, data, total }
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T? = null,
    val total: Int? = null
)
