/*
 * AppHost: an example host, not a test. It starts the app the way a TV does and plays the system's
 * part under Robolectric, no more: it starts TVDisplayApplication, creates the manifest's content
 * providers, starts the launcher activity and every activity the app asks for, destroys finished
 * activities and resumes the one below, passes remote keys to the top screen, hands the network to
 * the app's network callbacks, keeps the main looper's clock in step with real time, and decodes
 * H.264 video onto the video views' surfaces. It takes the user's actions from -Dhost.args, prints
 * the app's log and writes it to $TVDISPLAY_LOG, saves screenshots under target/host/, asserts nothing.
 * Run it with stubs/run-app.sh (README), which starts the stand-in server of stubs/ first.
 */
package com.xiaomi.tvdisplay.host

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.xiaomi.tvdisplay.TVDisplayApplication
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi-notouch-dpad")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val app by lazy { RuntimeEnvironment.getApplication() as TVDisplayApplication }
    private val screens = ArrayList<ActivityController<out Activity>>() // the task's back stack, top last
    private val shots = File("target/host")
    private var clock = realMillis()
    private val connectivity by lazy { app.getSystemService(ConnectivityManager::class.java) }
    private val network by lazy { connectivity.activeNetwork!! }
    // A working network: it reaches the internet, Android has validated it (WorkManager's CONNECTED
    // constraint asks for both), and it meets a NetworkRequest's defaults (not restricted, trusted, no
    // VPN, not VCN-managed).
    private val onlineCapabilities by lazy {
        ShadowNetworkCapabilities.newInstance().also { caps ->
            for (capability in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED))
                shadowOf(caps).addCapability(capability)
        }
    }
    private var registered = emptySet<ConnectivityManager.NetworkCallback>()

    @Test
    fun run() {
        startLog(File(System.getenv("TVDISPLAY_LOG") ?: "target/app.log"))
        // What Android does when the process starts: create the content providers of the manifest.
        val pm = app.packageManager
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (provider in pm.getPackageInfo(app.packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        // A TV is worked with a remote, not by touch: windows are not in touch mode, so the first
        // focusable view of a new screen takes the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Frames come when the clock reaches the next vsync; by default Robolectric moves the clock
        // ahead by a frame on every vsync request, which runs the app's timers faster than real time.
        ShadowChoreographer.setPaused(true)
        // The TV is online (Robolectric's default active network has no internet capability).
        shadowOf(connectivity).setNetworkCapabilities(network, onlineCapabilities)
        addDecoders()
        app.setServerUrl(System.getProperty("host.server") ?: "http://127.0.0.1:8080")
        // The user picks the app on the TV's home screen: its MAIN/LAUNCHER activity.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val main = pm.queryIntentActivities(launcher, 0).first().activityInfo
        start(launcher.setClassName(main.packageName, main.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        tick()
        for (action in (System.getProperty("host.args") ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            say("action $action")
            val (verb, arg) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> type(arg)
                "key" -> key(arg)
                "click" -> click(arg)
                "open" -> start(Intent().setClassName(app, if ('.' in arg) arg else "${app.packageName}.$arg"))
                "wait" -> runFor((arg.toDouble() * 1000).toLong())
                "shot" -> shot(arg)
                "net" -> online(arg == "on")
                else -> say("unknown action $action (type: key: click: open: wait: shot: net:)")
            }
            tick()
        }
        runFor(500)
        say("end of actions: the app's activities are destroyed")
        while (screens.isNotEmpty()) screens.removeAt(screens.size - 1).close()
        tick()
    }

    private fun top(): Activity = screens.last().get()

    /** The network goes (onLost to every callback) or comes back (onAvailable, then its capabilities). */
    private fun online(on: Boolean) {
        shadowOf(connectivity).setDefaultNetworkActive(on)
        if (on) shadowOf(connectivity).setNetworkCapabilities(network, onlineCapabilities)
    }

    /** As Android does, a callback gets the current network as it registers. */
    private fun deliverNetwork() {
        val callbacks = shadowOf(connectivity).networkCallbacks
        if (connectivity.isDefaultNetworkActive && !registered.containsAll(callbacks)) shadowOf(connectivity).setNetworkCapabilities(network, onlineCapabilities)
        registered = callbacks.toSet()
    }

    /** Types one character at a time into the focused field, as a keyboard or IME does. */
    private fun type(text: String) {
        val field = top().window.decorView.findFocus() as? TextView ?: return say("no focused text field on ${top().localClassName}")
        for (c in text) { field.append(c.toString()); tick() }
    }

    /** A remote key: down and up through Activity.dispatchKeyEvent, so the app's onKeyDown runs. */
    private fun key(name: String) {
        val code = runCatching { KeyEvent::class.java.getField("KEYCODE_$name").getInt(null) }
            .getOrElse { return say("no key KEYCODE_$name") }
        top().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        top().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun click(idName: String) {
        val view = top().findViewById<View>(app.resources.getIdentifier(idName, "id", app.packageName))
        if (view == null) say("no view with id $idName on ${top().localClassName}") else view.performClick()
    }

    /**
     * The TV's hardware video decoder (Robolectric has none): an H.264 decoder in the codec list,
     * which Robolectric's MediaCodec runs as a pass-through, one compressed frame of up to 1 MB per
     * buffer; its frames go to the video's surface, at the player's pace.
     */
    private fun addDecoders() {
        val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
            CodecProfileLevel.AVCProfileHigh).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel42 } }
        val avc = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER)
            .setIsVendor(true).setIsHardwareAccelerated(true).setCapabilities(avc).build())
        ShadowMediaCodec.addDecoder(AVC_DECODER, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
    }

    /** Starts an activity of the app, as the system does on startActivity; the one below pauses. */
    private fun start(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: return say("no activity of the manifest for $intent")
        say("start ${info.name}")
        val below = screens.lastOrNull()
        below?.pause()
        screens += Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup()
        below?.stop()
    }

    /** Starts the activities the app asked for; a finished activity goes, the one below resumes. */
    private fun host() {
        while (true) start(shadowOf(app).nextStartedActivity ?: break)
        val top = screens.lastOrNull()
        for (done in screens.filter { it.get().isFinishing }) {
            say("finished ${done.get().localClassName}")
            screens.remove(done)
            done.close()
        }
        if (top != null && screens.lastOrNull() !== top) screens.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
    }

    /** One step of the host: the main looper catches up with real time, then the activities are handled. */
    private fun tick() {
        Thread.sleep(10)
        val now = realMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        host()
        deliverNetwork()
        screens.lastOrNull()?.get()?.window?.decorView?.let { surfaces(it) }
    }

    /**
     * The TV's renderer gives a TextureView (the video players' view) its SurfaceTexture when the view
     * is first drawn on the screen (Robolectric has no texture layers); the view lets it go when it is
     * detached. Under native graphics a Surface made from it has no native window, so ExoPlayer logs
     * "Failed to call Surface.setFrameRate"; the decoder does not read the surface.
     */
    private fun surfaces(view: View) {
        if (view is TextureView && view.isShown && view.width > 0 && view.height > 0 && !view.isAvailable) {
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) surfaces(view.getChildAt(i))
    }

    private fun runFor(millis: Long) {
        val end = realMillis() + millis
        while (realMillis() < end) tick()
    }

    /** Draws the top activity's window into a screen-sized bitmap and saves it as target/host/NAME.png. */
    private fun shot(name: String) {
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        top().window.decorView.draw(Canvas(bitmap))
        val file = File(shots.apply { mkdirs() }, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("saved ${file.path} (${top().localClassName}, ${bitmap.width}x${bitmap.height})")
    }

    private fun say(message: String) { Log.i("AppHost", message) }

    /** android.util.Log lines as `MM-DD HH:MM:SS.mmm L/Tag: message`, printed and written to [file]. */
    private fun startLog(file: File) {
        file.parentFile?.mkdirs()
        val out = FileOutputStream(file)
        val time = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
        ShadowLog.setTimeSupplier { LocalDateTime.now().format(time) }
        ShadowLog.stream = PrintStream(object : OutputStream() {
            override fun write(b: Int) { System.out.write(b); out.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { System.out.write(b, off, len); out.write(b, off, len) }
            override fun flush() { System.out.flush(); out.flush() }
        }, true)
    }

    private companion object { const val AVC_DECODER = "c2.tv.avc.decoder" }

    // Real time from java.time, which Robolectric leaves alone (it fakes System.currentTimeMillis/nanoTime).
    private fun realMillis() = Instant.now().toEpochMilli()
}
