package com.xiaomi.tvdisplay

/**
 * 会议室展示区域信息
 */
data class MeetingRoomDisplayInfo(
    val enabled: Boolean = false,
    val rooms: List<RoomStatus> = emptyList(),
    val template: String? = "list"
)
