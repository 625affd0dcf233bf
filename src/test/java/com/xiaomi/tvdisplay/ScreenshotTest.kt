package com.xiaomi.tvdisplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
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
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    private val prefs get() = app.sharedPreferences
    private val shotDir get() = File(app.filesDir, "screenshots")
    private val uploads = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()
    private val HOUR = 3_600_000L

    /** WorkManager and androidx.startup keep statics from earlier tests; start them afresh, as a new process would. */
    private fun freshWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A picture in three colours, so that the capture is not taken for a blank screen. */
    private fun picturePng(): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.RED)
            drawRect(0f, 0f, 32f, 32f, Paint().apply { color = Color.BLUE })
            drawRect(32f, 32f, 64f, 64f, Paint().apply { color = Color.GREEN })
        }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Before
    fun setUp() {
        freshWorkManager()
        val png = picturePng()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/media/") -> MockResponse().setBody(Buffer().write(png))
                request.path!!.contains("/screenshot/") -> {
                    uploads.add(request)
                    MockResponse().setBody("""{"code":0,"msg":"ok"}""")
                }
                else -> MockResponse().setBody(
                    """{"code":0,"msg":"ok","data":{"server_time":0,"tasks":[{"id":1,"device_id":7,"image_id":1,
                    "display_order":0,"display_mode":"timed","duration":600,"transition":"fade","status":1,
                    "image_url":"/media/a.png","type":"image"}]}}"""
                )
            }
        }
        server.start()
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
    }

    @After
    fun tearDown() = server.shutdown()

    /** Starts the display screen and waits for its picture; returns the clock at start. */
    private fun startShowingPicture(): Long {
        val start = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        waitFor("picture shown") { activity.findViewById<ImageView>(R.id.iv_image)?.drawable is BitmapDrawable }
        return start
    }

    private fun idleUntil(start: Long, ms: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()))

    private fun shots() = shotDir.listFiles().orEmpty().map { it.name }.filter { it != "recent.jpg" }

    @Test
    fun checkThirtySecondsAfterStartThenHourlyUploadsJpegAndStartupDeletesOldFiles() {
        shotDir.mkdirs()
        val old = File(shotDir, "old.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * HOUR) }
        val recent = File(shotDir, "recent.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - HOUR) }
        val lastShot = System.currentTimeMillis() - 10 * 60_000L
        // As ScreenshotWorker leaves it: a capture is asked for.
        prefs.edit().putLong("last_screenshot_time", lastShot).putBoolean("pending_screenshot", true).commit()

        val start = startShowingPicture()
        assertFalse("older than 24 h", old.exists())
        assertTrue(recent.exists())

        // The last capture is under 24 h old: no start-up capture, only the check at 30 s.
        idleUntil(start, 29_000)
        assertEquals(emptyList<String>(), shots())
        idleUntil(start, 30_500)
        val jpeg = File(shotDir, shots().single())
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.readBytes().copyOf(2))
        assertFalse(prefs.getBoolean("pending_screenshot", true))
        waitFor("upload recorded") { prefs.getLong("last_screenshot_time", 0) > lastShot }
        val upload = uploads.single()
        assertEquals("/api/devices/screenshot/TV-0001/upload", upload.path)
        assertTrue(upload.body.readUtf8().contains("name=\"screenshot\"; filename=\"${jpeg.name}\""))

        idleUntil(start, 30_500 + HOUR)
        assertEquals(2, shots().size)
        waitFor("hourly upload") { uploads.size == 2 }
    }

    @Test
    fun startupCaptureAfter10sWhenLastIsOver24hOld() {
        prefs.edit().putLong("last_screenshot_time", System.currentTimeMillis() - 25 * HOUR).commit()
        val start = startShowingPicture()
        idleUntil(start, 10_500)
        assertEquals(1, shots().size)
        waitFor("upload") { uploads.size == 1 }
    }

    @Test
    fun noTimedCaptureWhileLastTimeIsAheadOfTheClock() {
        // canScreenshotNow: a stored time in the future (the clock was set back) holds captures.
        prefs.edit().putLong("last_screenshot_time", System.currentTimeMillis() + 2 * HOUR).commit()
        val start = startShowingPicture()
        idleUntil(start, 31_000)
        assertEquals(emptyList<String>(), shots())
    }
}
