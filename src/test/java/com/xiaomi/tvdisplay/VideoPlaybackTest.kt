package com.xiaomi.tvdisplay

import com.xiaomi.tvdisplay.cache.CacheManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPlaybackTest : DisplayMediaTestRig() {

    private fun DisplayActivity.videoHolder() =
        pageHolder(0) as? DisplayActivity.MediaPagerAdapter.VideoViewHolder

    /** About 1 s of MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) that hold only headers. */
    private fun silentMp3(): ByteArray {
        val frame = ByteArray(417).apply { this[0] = -1; this[1] = 0xFB.toByte(); this[2] = 0x90.toByte(); this[3] = 0xC4.toByte() }
        return ByteArray(40 * frame.size) { frame[it % frame.size] }
    }

    @Test
    fun rotatingVideoWithoutDurationUnmutesWhenPlayingAndAdvancesWhenItEnds() {
        media["/clip.mp3"] = { MockResponse().setBody(Buffer().write(silentMp3())) }
        val activity = startDisplay(heartbeat(task(1, "/clip.mp3", type = "video", duration = 0), task(2, "/a.png")))
        // Muted when bound, as a rotating item; the player then plays it (no decoder here, by its clock).
        waitUntil("the playing video unmuted") { activity.videoHolder()?.player?.volume == 1f }
        assertEquals(0, activity.pager().currentItem)
        waitUntil("the next page after the end") { activity.pager().currentItem == 1 }
    }

    @Test
    fun aDownloadThatEndsWhileTheStreamBuffersGoesOnPlayingFromTheFile() {
        // The app's own download is refused; the player's stream stays buffering.
        media["/clip.mp3"] = { MockResponse().setResponseCode(404) }
        stalledForPlayer += "/clip.mp3"
        val activity = startDisplay(heartbeat(task(1, "/clip.mp3", type = "video", duration = 0), task(2, "/a.png")))
        waitUntil("the stream buffering") { requests.any { it.getHeader("Accept-Encoding") == "identity" } }
        val holder = activity.videoHolder()!!
        val file = java.io.File(app.filesDir, "clip.mp3").apply { writeBytes(silentMp3()) }
        holder.switchToLocalFile(file, (activity.pager().adapter as DisplayActivity.MediaPagerAdapter).items[0])
        assertTrue(holder.player!!.playWhenReady)
    }

    @Test
    fun failingLocalVideoFallsBackToItsUrlThenSkipsOn() {
        media["/bad.mp4"] = { MockResponse().setBody("not a video") }
        // Already in the media cache, so the page plays the local file first.
        CacheManager(app).downloadAndCache(ImageTask(1, 7, 1, 1, "timed", 0, "slide", 1, "v", "/bad.mp4", 0, 0, "video"))
        val activity = startDisplay(heartbeat(task(1, "/bad.mp4", type = "video", duration = 0), task(2, "/a.png")))
        waitUntil("the skip to the next page") { activity.pager().currentItem == 1 }
        // ExoPlayer's own request for the URL (the app's downloads do not ask for identity encoding).
        assertTrue(requests.any { it.path == "/bad.mp4" && it.getHeader("Accept-Encoding") == "identity" })
    }
}
