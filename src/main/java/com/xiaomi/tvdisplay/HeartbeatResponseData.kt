/*
 * Holds one heartbeat reply as Gson reads it from JSON, with SerializedName mapping the snake_case
 * keys onto these properties; only the task list and server time are required, and every other
 * section is nullable.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * pending_command and pending_commands are separate keys, one object and one list, and either may
 * be absent.
 */
data class HeartbeatResponseData(
    val tasks: List<ImageTask>,
    @SerializedName("server_time") val serverTime: Long,
    @SerializedName("device_config") val deviceConfig: DeviceConfig? = null,
    @SerializedName("pending_command") val pendingCommand: PendingCommand? = null,
    @SerializedName("pending_commands") val pendingCommands: List<PendingCommand>? = null,
    @SerializedName("display_mode") val displayMode: String? = null,
    @SerializedName("queue_display") val queueDisplay: QueueDisplayInfo? = null,
    @SerializedName("retail_display") val retailDisplay: RetailDisplayInfo? = null,
    @SerializedName("meeting_display") val meetingDisplay: MeetingDisplayInfo? = null,
    @SerializedName("brand_sidebar") val brandSidebar: BrandSidebarInfo? = null
)
