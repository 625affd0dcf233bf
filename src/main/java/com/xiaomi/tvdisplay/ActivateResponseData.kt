package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 设备激活响应
 * data字段：{device_id: 整数, device_code: 字符串, device_name: 字符串}
 */
data class ActivateResponseData(
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("device_code") val deviceCode: String,
    @SerializedName("device_name") val deviceName: String
)
