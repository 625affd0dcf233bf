/*
 * Main-thread hooks that HeartbeatManager calls after each heartbeat reply.
 */
package com.xiaomi.tvdisplay

interface HeartbeatCallback {
    fun onHeartbeatResponse(data: HeartbeatResponseData)
    fun isActivityValid(): Boolean
    fun shouldRetryLoadTasks(): Boolean
    fun retryLoadTasks()
}
