/*
 * Holds one room's status, with snake_case JSON keys mapped to properties; currentMeeting and
 * endTime may be null.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

data class RoomStatus(
    val id: Int,
    @SerializedName("room_name")
    val roomName: String,
    val status: String,
    @SerializedName("current_meeting")
    val currentMeeting: String? = null,
    @SerializedName("end_time")
    val endTime: String? = null
)
