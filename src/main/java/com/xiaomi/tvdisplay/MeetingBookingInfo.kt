package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 会议预约信息
 */
data class MeetingBookingInfo(
    val id: Int,
    @SerializedName("customer_name")
    val customerName: String? = null,
    @SerializedName("time_slot")
    val timeSlot: String? = null,
    val purpose: String? = null
)
