/*
 * Tests SettingsActivity's information fields and its clear-cache, refresh and clear-activation
 * buttons. The settings file "tv_display_config" is read and written directly to set up and check
 * state. Before each test, setUp runs the androidx.startup provider and activates the device as
 * TV-0001, id 7, "Lobby". Each screen starts from the preferences as they are at that moment, so
 * values written later need a new screen.
 */
package com.xiaomi.tvdisplay

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Job 17: the settings screen's information and its three buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("tv_display_config", 0)

    @Before
    fun setUp() {
        // Runs the app's androidx.startup initializers, as process start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        app.setServerUrl("http://127.0.0.1:9")
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
    }

    private fun startScreen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Writes a cached list and a time, so each button's clearing can be checked with
     * prefs.contains.
     */
    private fun cacheTasks() = prefs.edit().putString("cached_tasks", "[]").putLong("cached_tasks_time", 1L).commit()

    @Test
    fun showsDeviceHeartbeatVersionAndLog() {
        // This first screen starts before any heartbeat time is stored, so that field must show
        // the unknown text.
        assertTrue(startScreen().text(R.id.tv_last_heartbeat).contains("未知"))

        val heartbeat = 1_700_000_000_000L
        prefs.edit().putLong("last_heartbeat_time", heartbeat).commit()
        val activity = startScreen()
        assertTrue(activity.text(R.id.tv_device_name).contains("Lobby"))
        assertTrue(activity.text(R.id.tv_device_code).contains("TV-0001"))
        // The expected time is formatted with the same pattern and the default locale, so it
        // matches the screen's text for this instant.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(heartbeat))
        assertTrue(activity.text(R.id.tv_last_heartbeat).contains(time))
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // The version reads "v<versionName> (<longVersionCode>)", taken from the installed
        // package.
        assertTrue(activity.text(R.id.tv_app_version).contains("v${info.versionName} (${info.longVersionCode})"))

        // The log lines come from the `logcat` command, which the test machine may not have; the
        // log view only has to be filled (lines, "none" or the read error) without a crash.
        val end = System.currentTimeMillis() + 5000
        // The log text is filled later, so the main looper is pumped in 10 ms steps for up to 5 s
        // until the text is non-empty.
        while (activity.text(R.id.tv_log).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue(activity.text(R.id.tv_log).isNotEmpty())
    }

    @Test
    fun buttonsClearCacheRefreshAndFactoryReset() {
        cacheTasks()
        var activity = startScreen()
        activity.findViewById<Button>(R.id.btn_clear_cache).performClick()
        // Clear cache removes the cached tasks but leaves the screen open and shows a toast.
        assertFalse(prefs.contains("cached_tasks"))
        assertFalse(activity.isFinishing)
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())

        cacheTasks()
        activity.findViewById<Button>(R.id.btn_refresh).performClick()
        // Refresh also drops the cache and closes the screen, but it keeps the activation.
        assertFalse(prefs.contains("cached_tasks"))
        assertTrue("refresh closes the screen", activity.isFinishing)
        assertTrue(app.isActivated())

        cacheTasks()
        // A new screen is needed because refresh has finished the previous one.
        activity = startScreen()
        activity.findViewById<Button>(R.id.btn_clear_activation).performClick()
        assertFalse(prefs.contains("cached_tasks"))
        assertFalse(app.isActivated())
        // Clear activation resets the name to "" and the id to 0.
        assertEquals("" to 0, app.getDeviceName() to app.getSavedDeviceId())
        assertTrue(activity.isFinishing)
    }
}
