/*
 * Handles a heartbeat result: a null response is only logged, a nonzero code is logged and
 * triggers a task reload when the activity holds no tasks, and success passes the data to the
 * activity. Both follow-ups run on the activity's handler and are skipped once it is finishing or
 * destroyed.
 */
package com.xiaomi.tvdisplay

internal class HeartbeatResponseCallback(
    private val activity: DisplayActivity
) : ((com.xiaomi.tvdisplay.ApiResponse<HeartbeatResponseData>?) -> Unit) {
    override fun invoke(resp: ApiResponse<HeartbeatResponseData>?) {
        if (resp == null) {
            android.util.Log.w("DisplayActivity", "[心跳] 无响应（网络异常）")
        } else if (resp.code != 0) {
            android.util.Log.w("DisplayActivity", "[心跳] 服务端返回异常: code=${resp.code}, msg=${resp.msg}")
            if (activity.tasks.isEmpty()) {
                // 任务为空时在主线程重新拉取任务
                activity.handler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) activity.loadTasks()
                }
            }
        } else {
            // A successful response whose data is null does nothing.
            resp.data?.let { data ->
                activity.handler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.handleHeartbeatResponse(data)
                    }
                }
            }
        }
    }
}
