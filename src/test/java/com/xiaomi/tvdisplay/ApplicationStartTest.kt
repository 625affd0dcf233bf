/*
 * Robolectric tests of TVDisplayApplication's crash handling. onCreate installs a default
 * uncaught-exception handler that stores the crash as JSON under last_crash_log in the
 * tv_display_config preferences. A later onCreate posts that log to /api/device/crash-report 2 s
 * later on the main looper. restartAndReport replays such a start against a MockWebServer and
 * checks the send time: a 200 reply removes the log and its retry count, while a failed reply
 * keeps the log and counts the try.
 */
package com.xiaomi.tvdisplay

import android.os.Looper
import android.util.Log
import androidx.startup.InitializationProvider
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Job 1: global config and the crash log that is saved on a crash and reported on the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ApplicationStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    /**
     * The tests read and seed the crash keys directly in this preferences file.
     */
    private val prefs get() = app.getSharedPreferences("tv_display_config", 0)
    private val server = MockWebServer()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server.start()
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        // A saved device, so that every report carries device_code TV-0001.
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the main looper (fake clock) and real time until [done] holds, or fails after [ms]. */
    private fun waitUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A "next start": the application's onCreate runs again over the stored prefs. */
    private fun restartAndReport(status: Int): JSONObject {
        // The queued status is the reply to the single report this start sends.
        server.enqueue(MockResponse().setResponseCode(status))
        // Calling onCreate on the live application runs its start logic again over whatever the
        // previous steps left in preferences.
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        // Real time for an early report to reach the server.
        assertNull("report waits 2 s", server.takeRequest(500, TimeUnit.MILLISECONDS))
        // 200 ms more takes the fake clock to 2.1 s, past the delay; the request travels over a
        // real socket, hence the 5 s real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val request = server.takeRequest(5, TimeUnit.SECONDS)
        assertNotNull("crash report sent after 2 s", request)
        // Method and path are compared as one string, so a failure shows both.
        assertEquals("POST /api/device/crash-report", "${request!!.method} ${request.path}")
        return JSONObject(request.body.readUtf8())
    }

    @Test
    fun uncaughtCrashIsSavedAndReportedOnNextStart() {
        // Calls the installed handler directly, as the JVM would for an uncaught exception,
        // without throwing on the test thread.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertNotNull("onCreate installs a crash handler", handler)
        handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val saved = JSONObject(prefs.getString("last_crash_log", null)!!)
        assertEquals("java.lang.IllegalStateException", saved.getString("exception_type"))
        assertEquals("boom", saved.getString("message"))
        // The stack trace is that of the exception created here, so it names this test method.
        assertTrue(saved.getString("stack_trace").contains("uncaughtCrashIsSavedAndReportedOnNextStart"))

        val report = restartAndReport(200)
        assertEquals("boom", report.getString("message"))
        assertEquals("TV-0001", report.getString("device_code"))
        // The log is cleared only after the reply is handled, which can come after the request is
        // seen, so the test waits for it.
        waitUntil { prefs.getString("last_crash_log", null) == null }
        // The retry key is removed, not set to zero.
        assertFalse(prefs.contains("crash_retry_count"))
    }

    @Test
    fun failedReportKeepsLogUntilTheFifthTry() {
        // Seeds a log that has already failed three times; commit() writes it synchronously,
        // before onCreate reads it.
        prefs.edit().putString("last_crash_log", """{"message":"old"}""")
            .putLong("last_crash_time", 1L).putInt("crash_retry_count", 3).commit()

        // The fourth and fifth starts each send the old log, get a 500, and raise the count to 4
        // and then to 5.
        for (tryNo in 4..5) {
            assertEquals("old", restartAndReport(500).getString("message"))
            // The failure callback logs a warning; wait for it before looking at the prefs.
            waitUntil { ShadowLog.getLogsForTag("TVDisplayApp").count { it.type == Log.WARN } == tryNo - 3 }
            assertEquals("failure keeps the log", """{"message":"old"}""", prefs.getString("last_crash_log", null))
            assertEquals(tryNo, prefs.getInt("crash_retry_count", 0))
        }
        // Sixth start: nothing is sent and the log is dropped.
        app.onCreate()
        // 3 s of fake time is past the 2 s delay, so any send would have been posted by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Only the two failed tries ever reached the server.
        assertEquals(2, server.requestCount)
        assertNull(prefs.getString("last_crash_log", null))
        assertFalse(prefs.contains("crash_retry_count"))
    }
}
