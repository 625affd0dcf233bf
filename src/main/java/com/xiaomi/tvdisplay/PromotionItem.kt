/*
 * Holds one promotion item parsed from JSON, where @SerializedName maps snake_case keys such as
 * image_url onto the Kotlin properties; only id, title and imageUrl are non-nullable.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * mediaType defaults to "image", and videoUrl is a nullable field beside the required imageUrl.
 */
data class PromotionItem(
    val id: Int,
    val title: String,
    val subtitle: String? = null,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("video_url")
    val videoUrl: String? = null,
    @SerializedName("media_type")
    val mediaType: String? = "image",
    @SerializedName("label_text")
    val labelText: String? = null,
    @SerializedName("label_color")
    val labelColor: String? = null,
    val price: String? = null,
    @SerializedName("original_price")
    val originalPrice: String? = null,
    @SerializedName("product_emoji")
    val productEmoji: String? = null,
    @SerializedName("product_name")
    val productName: String? = null
)
