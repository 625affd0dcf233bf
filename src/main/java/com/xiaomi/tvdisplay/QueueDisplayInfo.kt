/*
 * Describes queue-number display state read from JSON, with snake_case keys mapped onto the
 * properties.
 */
package com.xiaomi.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * A default instance is disabled, with waitingCount 0 and template "standard".
 */
data class QueueDisplayInfo(
    val enabled: Boolean = false,
    @SerializedName("current_number")
    val currentNumber: String? = null,
    @SerializedName("queue_name")
    val queueName: String? = null,
    @SerializedName("window_name")
    val windowName: String? = null,
    @SerializedName("waiting_count")
    val waitingCount: Int = 0,
    val template: String? = "standard"
)
