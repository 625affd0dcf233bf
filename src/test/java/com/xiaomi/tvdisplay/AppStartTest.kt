package com.xiaomi.tvdisplay

import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.android.material.textfield.TextInputEditText
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        app.setServerUrl("http://127.0.0.1:9")
    }

    @Test
    fun activationScreenShowsCodeField() {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val field = activity.findViewById<TextInputEditText>(R.id.et_activation_code)
        assertNotNull(field)
        assertEquals(View.VISIBLE, field.visibility)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun settingsScreenShowsSavedDeviceCode() {
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(true, activity.findViewById<TextView>(R.id.tv_device_code).text.contains("TV-0001"))
    }

    @Test
    fun displayScreenWithDeviceCodeReachesLoading() {
        // The server takes the heartbeat and does not answer yet.
        val server = MockWebServer().apply { start() }
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        val activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_loading).visibility)
        assertEquals("/api/devices/heartbeat", server.takeRequest().path)
        server.shutdown()
    }
}
