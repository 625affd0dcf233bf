package com.xiaomi.tvdisplay

import android.media.AudioManager
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.commands
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.heartbeat
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.task
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Remote commands that arrive in heartbeat replies (pending_commands / pending_command). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DisplayCommandsTest {
    private val rig = DisplayScreenRig()

    @After
    fun tearDown() = rig.server.shutdown()

    @Test
    fun pageCommandsRunInOrderPastAnUnknownOne() {
        // prev wraps from the first page to the last; the unknown command does not stop the rest.
        rig.start(heartbeat(tasks(1, 2, 3), commands("prev", "jump", "prev")))
        rig.waitFor("commands") { rig.progress == "第2张/共3张" }
        assertEquals(1, rig.logs("未识别的命令: jump"))
        rig.reply(heartbeat(tasks(1, 2, 3), ""","pending_command":{"command":"next"}"""))
        rig.beat("single command") { rig.progress == "第3张/共3张" }
    }

    @Test
    fun pauseHoldsVideoAndImagePagesUntilPlay() {
        // A video page without a URL keeps its timer but starts no network playback.
        val list = listOf(task(1, duration = 40, type = "video", url = null), task(2, duration = 40), task(3, duration = 40))
        fun send(vararg names: String, done: () -> Boolean) {
            rig.reply(heartbeat(list, commands(*names)))
            rig.beat(names.joinToString(), done)
            rig.reply(heartbeat(list))
        }
        rig.start(heartbeat(list))
        rig.waitFor("video page") { rig.progress == "第1张/共3张 [视频]" }
        send("pause") { rig.logs("已暂停播放") == 1 } // at 30 s, before the video's 40 s are up
        rig.beats(2)
        assertEquals("第1张/共3张 [视频]", rig.progress)
        send("play", "next") { rig.progress == "第2张/共3张" }
        send("pause") { rig.logs("已暂停播放") == 2 } // 30 s into the image's 40 s
        rig.beats(2)
        assertEquals("第2张/共3张", rig.progress)
        send("play") { rig.logs("已恢复播放") == 2 }
        rig.idle(40_000)
        assertEquals("第3张/共3张", rig.progress)
    }

    @Test
    fun volumeCommandKeepsToZeroToHundred() {
        rig.start(heartbeat(tasks(1), commands("volume:50", "volume:101", "volume:-1", "volume:loud")))
        rig.waitFor("commands") { rig.logs("收到远程命令: volume:loud") == 1 }
        val audio = rig.activity.getSystemService(AudioManager::class.java)
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        rig.reply(heartbeat(tasks(1), commands("volume:100")))
        rig.beat("volume:100") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 15 }
    }

    @Test
    fun refreshWithAnUnchangedListKeepsThePagerOnScreen() {
        rig.start(heartbeat(tasks(1, 2), commands("refresh")), heartbeat(tasks(1, 2)))
        rig.waitFor("reload") { rig.logs("任务列表无变化") == 1 }
        assertTrue(rig.shown(R.id.view_pager))
    }

    @Test
    fun screenshotCommandLogsTheUploadResult() {
        rig.start(heartbeat(tasks(1), commands("screenshot")))
        rig.waitFor("capture callback") { rig.logs("[RemoteCommand] 截图上传: ") == 1 }
        // Under Robolectric's legacy graphics the capture is blank, so no file is uploaded and
        // the callback reports failure; with real pixels the upload reaches the server first.
        val uploaded = rig.requests.any { it.path == "/api/devices/screenshot/TV-0001/upload" }
        assertEquals(1, rig.logs("[RemoteCommand] 截图上传: " + if (uploaded) "成功" else "失败"))
    }

    @Test
    fun shutdownAndRebootCommands() {
        rig.start(heartbeat(tasks(1), commands("shutdown")))
        rig.waitFor("shutdown") { ShadowToast.showedToast("收到远程关机指令，5秒后息屏...") }
        rig.idle(5_000) // the power key is sent; the screen does not fall back to finishing
        assertFalse(rig.activity.isFinishing)
        rig.reply(heartbeat(tasks(1), commands("reboot")))
        rig.beat("reboot") { ShadowToast.showedToast("收到远程重启指令，2秒后重启...") }
        rig.idle(2_000)
        val restart = shadowOf(rig.app).nextStartedActivity
        assertEquals(rig.app.packageName, restart?.component?.packageName)
    }
}
