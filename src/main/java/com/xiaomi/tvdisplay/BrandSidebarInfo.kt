/*
 * Holds branded sidebar settings: a master switch, an on/off flag and optional text for each of
 * the four sides, two background colour strings and a text opacity.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

data class BrandSidebarInfo(
    val enabled: Boolean = true,
    @SerializedName("top_enabled") val topEnabled: Boolean = true,
    @SerializedName("bottom_enabled") val bottomEnabled: Boolean = true,
    @SerializedName("left_enabled") val leftEnabled: Boolean = true,
    @SerializedName("right_enabled") val rightEnabled: Boolean = true,
    @SerializedName("top_text") val topText: String? = null,
    @SerializedName("bottom_text") val bottomText: String? = null,
    @SerializedName("left_text") val leftText: String? = null,
    @SerializedName("right_text") val rightText: String? = null,
    @SerializedName("bg_color_start") val bgColorStart: String? = null,
    @SerializedName("bg_color_end") val bgColorEnd: String? = null,
    @SerializedName("text_opacity") val textOpacity: Int? = 60
)
