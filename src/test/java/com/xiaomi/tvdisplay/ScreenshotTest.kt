/*
 * Tests when DisplayActivity schedules screenshots and how ApiClient uploads them, against a
 * MockWebServer. The dispatcher serves three bytes for /media/ paths and records each /screenshot/
 * request, answering code 0 only when the path holds TV-0001. Every other path gets a one-task
 * heartbeat. Each test presets the prefs keys last_screenshot_time and pending_screenshot, starts
 * the activity, and moves the main looper to fixed offsets from the start time. It then counts
 * matching DisplayActivity log lines to see which checks ran.
 */
package com.xiaomi.tvdisplay

import android.os.Looper
import android.os.SystemClock
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ScreenshotTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    private val prefs get() = app.sharedPreferences
    private val shotDir get() = File(app.filesDir, "screenshots")
    /**
     * A copy-on-write list, since the server's threads add to it while the test thread reads it.
     */
    private val uploads = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()
    private val HOUR = 3_600_000L

    @Before
    fun setUp() {
        // WorkManager and startup state is reset before the activity starts, so state from other
        // tests cannot leak in.
        freshWorkManager()
        val png = byteArrayOf(1, 2, 3)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/media/") -> MockResponse().setBody(Buffer().write(png))
                request.path!!.contains("/screenshot/") -> {
                    uploads.add(request)
                    // As the server answers: an unknown device gets a non-zero code.
                    MockResponse().setBody(if ("TV-0001" in request.path!!) """{"code":0,"msg":"ok"}""" else """{"code":404,"msg":"unknown"}""")
                }
                else -> MockResponse().setBody(
                    """{"code":0,"msg":"ok","data":{"server_time":0,"tasks":[{"id":1,"device_id":7,"image_id":1,
                    "display_order":0,"display_mode":"timed","duration":600,"transition":"fade","status":1,
                    "image_url":"/media/a.png","type":"image"}]}}"""
                )
            }
        }
        server.start()
        // server.url("") ends with '/', which is trimmed so the stored base URL has no trailing
        // slash.
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        // Activates the device with code TV-0001, the one code that the dispatcher accepts.
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
    }

    @After
    fun tearDown() = server.shutdown()

    /** Starts the display screen; returns the clock at start. */
    private fun startDisplay(): Long {
        // The clock is read before setup, so every offset passed to idleUntil counts from before
        // the activity's own scheduling.
        val start = SystemClock.uptimeMillis()
        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        return start
    }

    /**
     * Idles only the rest of the way to start + ms. For example, with start 1_000, a current time
     * of 1_200 and ms of 30_500, it idles 30_300 ms.
     */
    private fun idleUntil(start: Long, ms: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()))

    /** The display's screenshot log lines containing [text]. */
    private fun logged(text: String) = ShadowLog.getLogsForTag("DisplayActivity").count { it.msg.contains(text) }

    // Robolectric's default graphics draw no pixels, so every capture here is blank: the screen
    // takes the failure path (nothing saved, nothing uploaded, the last time kept).
    @Test
    fun checkThirtySecondsAfterStartThenHourlyTakesPendingFlagAndStartupDeletesOldFiles() {
        shotDir.mkdirs()
        // The two files straddle the 24 h cutoff at 25 h and 1 h old, so start-up must delete only
        // the first.
        val old = File(shotDir, "old.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * HOUR) }
        val recent = File(shotDir, "recent.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - HOUR) }
        // Two hours ago is over an hour but under 24 h, which rules out a start-up capture without
        // holding back the 30 s check.
        val lastShot = System.currentTimeMillis() - 2 * HOUR
        // As ScreenshotWorker leaves it: a capture is asked for.
        prefs.edit().putLong("last_screenshot_time", lastShot).putBoolean("pending_screenshot", true).commit()

        val start = startDisplay()
        assertFalse("older than 24 h", old.exists())
        assertTrue(recent.exists())

        // The last capture is under 24 h old: no start-up capture, only the check at 30 s.
        idleUntil(start, 29_000)
        assertEquals(0, logged("执行定时截图"))
        idleUntil(start, 30_500)
        assertEquals(1, logged("执行定时截图 (pending=true)"))
        // The default passed here is true, so the assertion only holds if the check wrote false
        // and did not just leave the key unset.
        assertFalse(prefs.getBoolean("pending_screenshot", true))
        assertEquals(1, logged("doCaptureAndUpload: 截图失败"))
        // Because the capture failed, last_screenshot_time keeps its preset value.
        assertEquals(lastShot, prefs.getLong("last_screenshot_time", 0))

        // One hour after the first check, a second check runs, now with pending=false. Every
        // capture fails here, so the server sees no upload.
        idleUntil(start, 30_500 + HOUR)
        assertEquals(1, logged("执行定时截图 (pending=false)"))
        assertEquals(0, uploads.size)
    }

    @Test
    fun startupCaptureAfter10sWhenLastIsOver24hOld() {
        // At 25 h old, the last capture is past the 24 h limit, so a start-up capture fires at 10
        // s. None has run at 9.5 s and exactly one has failed by 10.5 s.
        prefs.edit().putLong("last_screenshot_time", System.currentTimeMillis() - 25 * HOUR).commit()
        val start = startDisplay()
        idleUntil(start, 9_500)
        assertEquals(0, logged("doCaptureAndUpload"))
        idleUntil(start, 10_500)
        assertEquals(1, logged("doCaptureAndUpload: 截图失败"))
    }

    @Test
    fun noTimedCaptureWithinAnHourOfTheLast() {
        // canScreenshotNow: with no pending request, an upload 10 minutes ago holds the capture at 30 s.
        prefs.edit().putLong("last_screenshot_time", System.currentTimeMillis() - 10 * 60_000L).commit()
        val start = startDisplay()
        // Idles past 30 s, so the 30 s check has had its chance to run.
        idleUntil(start, 31_000)
        assertEquals(0, logged("执行定时截图"))
    }

    @Test
    fun uploadSendsTheFileAsScreenshotAndNeedsCodeZero() {
        val file = File(app.filesDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1)) }
        val results = CopyOnWriteArrayList<Boolean>()
        // The callback can arrive off the main thread, hence the copy-on-write list and the
        // polling waitFor.
        ApiClient.uploadScreenshot("TV-0001", file) { results += it }
        waitFor("upload reply") { results.size == 1 }
        assertEquals(listOf(true), results)
        // The multipart body must carry the file under the form field name "screenshot", with its
        // own file name.
        assertTrue(uploads.single().body.readUtf8().contains("name=\"screenshot\"; filename=\"shot.jpg\""))
        // The dispatcher answers this path with code 404, so the callback must report false.
        ApiClient.uploadScreenshot("UNKNOWN", file) { results += it }
        waitFor("second reply") { results.size == 2 }
        assertEquals(false, results[1])
    }
}
