/*
 * Describes one image as Gson reads it, with the name, URL and file-size keys mapped by
 * SerializedName.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

data class Image(
    val id: Int,
    @SerializedName("image_name") val imageName: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("file_size") val fileSize: Int,
    val width: Int,
    val height: Int
)
