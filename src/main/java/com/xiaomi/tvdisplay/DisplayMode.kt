package com.xiaomi.tvdisplay

/** 显示模式 */
enum class DisplayMode {
    /** 媒体模式 */
    MEDIA,
    /** 排队模式 */
    QUEUE,
    /** 零售模式 */
    RETAIL,
    /** 会议室模式 */
    MEETING_ROOM
}
