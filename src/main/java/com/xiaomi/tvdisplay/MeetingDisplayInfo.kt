package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 会议展示信息
 */
data class MeetingDisplayInfo(
    val enabled: Boolean = false,
    @SerializedName("screen_type")
    val screenType: String? = "indoor",
    val room: MeetingRoomInfo? = null,
    @SerializedName("current_meeting")
    val currentMeeting: MeetingBookingInfo? = null,
    @SerializedName("upcoming_bookings")
    val upcomingBookings: List<MeetingBookingInfo> = emptyList()
)
