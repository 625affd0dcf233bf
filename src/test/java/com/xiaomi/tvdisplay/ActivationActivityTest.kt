/*
 * Robolectric tests of ActivationActivity against a MockWebServer whose ActivationServer
 * dispatcher records every request path and activation code. Each test points the app at that
 * server in setUp, builds the screen, then drives the main looper in one of two ways. waitUntil
 * mixes fake-clock steps with real sleeps, so that replies from the server's threads can arrive.
 * idleFor moves only the fake clock, which reaches the screen's own delays, such as the 500 ms
 * before the display opens and the 15 s activation timeout. Glide and the server are torn down
 * after each test.
 */
package com.xiaomi.tvdisplay

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.bumptech.glide.Glide
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

/**
 * Every JSON reply carries the Content-Type header, and the body is sent as given.
 */
private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

/** Stand-in server: answers the config and image requests, and activation from a queue (none: hangs). */
private class ActivationServer : Dispatcher() {
    // The server's threads fill these while the test thread reads them, hence the copy-on-write
    // lists and the blocking queue.
    val paths = CopyOnWriteArrayList<String>()
    val codes = CopyOnWriteArrayList<String>()
    val activateReplies = LinkedBlockingQueue<MockResponse>()
    // @Volatile because a test swaps these replies while the server thread reads them; the
    // defaults are an empty successful config and a 404 for any image.
    @Volatile var config = json("""{"code":0,"msg":"ok","data":{}}""")
    @Volatile var image = MockResponse().setResponseCode(404)

    override fun dispatch(request: RecordedRequest): MockResponse {
        paths.add(request.path!!)
        return when (request.path) {
            "/api/config/public" -> config
            "/api/devices/activate" -> {
                // The body must be JSON with an activation_code string, or JSONObject throws
                // inside the dispatcher.
                codes.add(JSONObject(request.body.readUtf8()).getString("activation_code"))
                // Tests that queue nothing rely on this silent socket to reach the screen's 15 s
                // timeout.
                activateReplies.poll() ?: MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
            }
            else -> image
        }
    }
}

/** Jobs 2 to 4 and 18: launcher, activation by code, wallpaper through Glide with the app's module. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ActivationActivityTest {

    /**
     * A getter, so each access reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    private val dispatcher = ActivationServer()
    /**
     * The this@ qualifier is needed because inside apply the bare name dispatcher means
     * MockWebServer's own property.
     */
    private val server = MockWebServer().apply { dispatcher = this@ActivationActivityTest.dispatcher }
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        // Creates the androidx.startup provider so that its initializers run before any screen
        // starts, as they would at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server.start()
        // The trailing slash of url("") is dropped; later tests look for this exact address in the
        // status text.
        baseUrl = server.url("").toString().trimEnd('/')
        app.setServerUrl(baseUrl)
    }

    @After
    fun tearDown() {
        // Drops the Glide singleton so the next test builds it again through the app's module.
        Glide.tearDown()
        server.shutdown()
    }

    /**
     * Fails once the real-time deadline passes; each round moves the fake clock 10 ms so posted
     * callbacks run, then sleeps 10 ms so network threads can progress.
     */
    private fun waitUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Moves only the fake clock: posted delays come due at once, with no real time given to
     * network calls.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned screen has its
     * views and has run its start-up logic.
     */
    private fun startScreen() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    @Test
    fun launcherOpensActivationAndActivatedDeviceGoesStraightToDisplay() {
        // Checks the manifest: the package's launch intent names ActivationActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals(ActivationActivity::class.java.name, launch!!.component!!.className)

        // With device info already saved, the screen hands over at once: its first started intent
        // is DisplayActivity, and it finishes itself.
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        val activity = startScreen()
        assertEquals(DisplayActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sixCharactersActivateAndOpenDisplayAfterHalfASecond() {
        dispatcher.activateReplies.add(json(
            """{"code":0,"msg":"ok","data":{"device_id":7,"device_code":"TV-0001","device_name":"Lobby"}}"""))
        val activity = startScreen()
        val field = activity.findViewById<EditText>(R.id.et_activation_code)
        field.setText("ABC12")
        // Gives posted work 100 ms of fake time before checking that no code was sent.
        idleFor(100)
        assertTrue("five characters do not activate", dispatcher.codes.isEmpty())

        // The sixth character alone sends the code, with no button press, and the server receives
        // the full six characters once.
        field.append("3")
        waitUntil { app.isActivated() }
        assertEquals(listOf("ABC123"), dispatcher.codes)
        assertEquals("TV-0001" to "Lobby", app.getDeviceCode() to app.getDeviceName())
        assertEquals(7, app.getSavedDeviceId())
        assertNull("display opens only after 500 ms", shadowOf(app).nextStartedActivity)
        // waitUntil's 10 ms steps have moved the fake clock by less than the delay, and 500 ms
        // more passes it.
        idleFor(500)
        assertEquals(DisplayActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buttonAndErrorReplies() {
        val activity = startScreen()
        val field = activity.findViewById<EditText>(R.id.et_activation_code)
        val button = activity.findViewById<Button>(R.id.btn_activate)
        val status = activity.findViewById<TextView>(R.id.tv_status)

        // Pressed before any code is typed (the text watcher disables it once typing starts).
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals("请输入至少6位激活码", ShadowToast.getTextOfLatestToast())
        assertTrue(dispatcher.codes.isEmpty())

        // The server's message is shown and the button is enabled again.
        dispatcher.activateReplies.add(json("""{"code":1,"msg":"激活码无效"}"""))
        field.setText("ABC123")
        // The button is enabled again only once the reply is handled, so waiting on it waits for
        // the whole request.
        waitUntil { button.isEnabled }
        assertTrue(status.text.contains("激活码无效"))
        assertEquals("激活码无效", ShadowToast.getTextOfLatestToast())

        // The button sends the code again; a success reply with an empty device code is refused.
        dispatcher.activateReplies.add(json(
            """{"code":0,"msg":"ok","data":{"device_id":7,"device_code":"","device_name":"Lobby"}}"""))
        button.performClick()
        // The button is disabled at once, before any reply comes back.
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        // The same code twice shows that the button resends the field's text.
        assertEquals(listOf("ABC123", "ABC123"), dispatcher.codes)
        assertTrue(status.text.contains("数据异常"))
        assertFalse(app.isActivated())

        // Network failure shows the server address.
        val deadUrl = "http://127.0.0.1:1"
        // Nothing is expected to listen on port 1, so the connection fails without reaching any
        // server.
        app.setServerUrl(deadUrl)
        button.performClick()
        waitUntil { button.isEnabled }
        // The status text is the assertion message, so a failure prints what the screen showed.
        assertTrue(status.text.toString(), status.text.contains("网络错误") && status.text.contains(deadUrl))

        // No reply: after 15 s the screen gives up and shows the address.
        app.setServerUrl(baseUrl)
        field.setText("XYZ789")
        // Typing six new characters sends the third request, which gets no reply because the queue
        // is empty.
        waitUntil { dispatcher.codes.size == 3 }
        // 14.9 s of fake time leaves the button disabled, and 0.1 s more reaches 15 s; the timeout
        // is counted on the main looper's clock, because almost no real time passes.
        idleFor(14_900)
        assertFalse(button.isEnabled)
        idleFor(100)
        assertTrue(status.text.toString(), status.text.contains("超时") && status.text.contains(baseUrl))
        assertTrue(button.isEnabled)
        // A timeout starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun buttonRetryAlsoTimesOut() {
        val activity = startScreen()
        val button = activity.findViewById<Button>(R.id.btn_activate)
        dispatcher.activateReplies.add(json("""{"code":1,"msg":"激活码无效"}"""))
        activity.findViewById<EditText>(R.id.et_activation_code).setText("ABC123")
        waitUntil { button.isEnabled }

        // This retry finds no queued reply, so only the 15 s fake-clock timeout ends it, just as
        // when the code is typed.
        button.performClick()
        waitUntil { dispatcher.codes.size == 2 }
        idleFor(15_000)
        assertTrue(activity.findViewById<TextView>(R.id.tv_status).text.contains("超时"))
        assertTrue(button.isEnabled)
    }

    @Test
    fun relativeWallpaperUrlIsLoadedWithTheAppGlideModule() {
        // An 8x8 PNG encoded with ImageIO on the JVM, served as the wallpaper's bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        dispatcher.config = json("""{"code":0,"msg":"ok","data":{"activationWallpaperUrl":"/media/x.png"}}""")
        // Glide's own timeout is 2.5 s; TVDisplayGlideModule sets 30 s, so an image served after
        // 3 s shows only when the module's default options reach the load.
        dispatcher.image = MockResponse().setHeader("Content-Type", "image/png")
            .setBody(Buffer().write(png.toByteArray())).setHeadersDelay(3, TimeUnit.SECONDS)
        val wallpaper = startScreen().findViewById<ImageView>(R.id.iv_wallpaper)

        // The request for this path shows that the relative URL was resolved against the
        // configured server.
        waitUntil(10_000) { "/media/x.png" in dispatcher.paths }
        // The longer limit covers the 3 s header delay; the drawable becomes a BitmapDrawable once
        // Glide has decoded the image.
        waitUntil(15_000) { wallpaper.drawable is BitmapDrawable }
    }
}
