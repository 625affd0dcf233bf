/*
 * Response callback for a playback status report that ignores every result, null included.
 */
package com.xiaomi.tvdisplay

internal object PlaybackStatusReportCallback : ((ApiResponse<Any?>?) -> Unit) {
    override fun invoke(resp: ApiResponse<Any?>?) {}
}
