/*
 * Pairs a list of PromotionItem entries with layout and interval settings, read from snake_case
 * JSON keys.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * Defaults are disabled, empty list, "grid" and 5.
 */
data class RetailDisplayInfo(
    val enabled: Boolean = false,
    @SerializedName("active_promotions")
    val activePromotions: List<PromotionItem> = emptyList(),
    @SerializedName("layout_mode")
    val layoutMode: String? = "grid",
    @SerializedName("show_interval")
    val showInterval: Int = 5
)
