/*
 * Logs whether a remote-command screenshot upload succeeded; nothing else is done.
 */
package com.xiaomi.tvdisplay

internal object RemoteCommandCaptureCallback : ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {
        android.util.Log.i("DisplayActivity", "[RemoteCommand] 截图上传: ${if (success) "成功" else "失败"}")
    }
}
