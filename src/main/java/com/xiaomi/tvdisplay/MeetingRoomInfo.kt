package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 会议室信息
 */
data class MeetingRoomInfo(
    val id: Int,
    @SerializedName("room_name")
    val roomName: String,
    val status: String
)
