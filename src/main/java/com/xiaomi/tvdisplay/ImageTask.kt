/*
 * Describes one display task for a device, decoded by Gson from snake_case JSON, which ties an
 * image id to its display order, duration, transition and status.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * Unlike Image, the name, URL and size here may be null; type and fitMode have defaults and the
 * rotation and flip fields default to null when a constructor call omits them.
 */
data class ImageTask(
    val id: Int,
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("image_id") val imageId: Int,
    @SerializedName("display_order") val displayOrder: Int,
    @SerializedName("display_mode") val displayMode: String?,
    val duration: Int,
    val transition: String,
    val status: Int,
    @SerializedName("image_name") val imageName: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val width: Int?,
    val height: Int?,
    val type: String? = "image",  // 素材类型
    @SerializedName("file_hash") val fileHash: String? = null,  // 文件哈希
    @SerializedName("image_rotation") val imageRotation: Int? = null,  // 素材旋转角度
    @SerializedName("flip_h") val flipH: Int? = null,  // 水平翻转
    @SerializedName("flip_v") val flipV: Int? = null,  // 垂直翻转
    @SerializedName("fit_mode") val fitMode: String? = "cover"  // 适应模式
)
