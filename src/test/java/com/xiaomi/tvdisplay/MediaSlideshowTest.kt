package com.xiaomi.tvdisplay

import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Rig for the media, video, retail and Glide tests: DisplayActivity started against a
 * MockWebServer that answers the heartbeat with the given data and serves media by path.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class DisplayMediaTestRig {
    protected val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    private val server = MockWebServer()
    protected val media = ConcurrentHashMap<String, () -> MockResponse>()
    protected val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Paths that ExoPlayer's own requests (identity encoding) wait 3 s for. */
    protected val stalledForPlayer: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var heartbeatData = ""
    private var controller: ActivityController<DisplayActivity>? = null

    @Before
    fun startServer() {
        // Glide is a process-wide singleton: drop one built for an earlier test's app.
        Glide.tearDown()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // A 40x20 PNG.
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAI0lEQVR42u3NsQ0AAAjAoP7/tJ7hIAk7TZ1ILBaLxWKx+E+8ffodDqIehz0AAAAASUVORK5CYII="
        )
        media["/a.png"] = { MockResponse().setBody(Buffer().write(png)) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!.substringBefore('?')
                if (path in stalledForPlayer && request.getHeader("Accept-Encoding") == "identity") {
                    return MockResponse().setHeadersDelay(3, TimeUnit.SECONDS)
                }
                if (path == "/api/devices/heartbeat") {
                    return MockResponse().setBody("""{"code":0,"msg":"ok","data":$heartbeatData}""")
                }
                return media[path]?.invoke() ?: MockResponse().setBody("""{"code":0,"msg":"ok"}""")
            }
        }
        server.start()
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        // A fresh screenshot time keeps the start-up capture out of the way.
        app.sharedPreferences.edit()
            .putLong(DisplayActivity.KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis()).apply()
    }

    @After
    fun stopAll() {
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
        Glide.tearDown()
    }

    protected fun startDisplay(data: String): DisplayActivity {
        heartbeatData = data
        return Robolectric.buildActivity(DisplayActivity::class.java).also { controller = it }.setup().get()
    }

    protected fun heartbeat(vararg tasks: String, extra: String = "") =
        """{"tasks":[${tasks.joinToString(",")}],"server_time":0$extra}"""

    protected fun task(
        id: Int, url: String, type: String = "image", duration: Int = 8, mode: String = "timed",
        transition: String = "slide", extra: String = ""
    ) = """{"id":$id,"device_id":7,"image_id":$id,"display_order":$id,"display_mode":"$mode",""" +
        """"duration":$duration,"transition":"$transition","status":1,"image_name":"t$id",""" +
        """"image_url":"$url","type":"$type"$extra}"""

    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper in 10 ms steps, letting other threads work, until [condition]. */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(1000) {
            idle(10)
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun DisplayActivity.pager(): ViewPager2 = findViewById(R.id.view_pager)

    protected fun DisplayActivity.pageHolder(position: Int) =
        (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)
}

class MediaSlideshowTest : DisplayMediaTestRig() {

    private fun DisplayActivity.shownImage(): ImageView? =
        (pageHolder(0) as? DisplayActivity.MediaPagerAdapter.ImageViewHolder)?.imageView
            ?.takeIf { it.drawable is BitmapDrawable }

    /** The matrix the image is drawn with, once the layout after its scale type change has run. */
    private fun ImageView.drawMatrix(): FloatArray {
        idle(50)
        return FloatArray(9).also { imageMatrix.getValues(it) }
    }

    private fun DisplayActivity.waitForMatrixImage() = waitUntil("the loaded image on a matrix") {
        shownImage()?.scaleType == ImageView.ScaleType.MATRIX
    }

    @Test
    fun imageIsShownTurnedThenAdvancesAfterItsDurationAndAnAlwaysItemStays() {
        val activity = startDisplay(heartbeat(
            task(1, "/a.png", duration = 10, extra = ""","image_rotation":90,"flip_h":1"""),
            task(2, "/a.png", duration = 5, mode = "always", transition = "fade")
        ))
        activity.waitForMatrixImage()
        val m = activity.shownImage()!!.drawMatrix()
        // Flipped, then turned 90 degrees: x' ~ -y and y' ~ -x (a turn alone gives y' ~ +x).
        assertEquals(0f, m[Matrix.MSCALE_X], 1e-4f)
        assertTrue(m[Matrix.MSKEW_X] < 0 && m[Matrix.MSKEW_Y] < 0)
        val pager = activity.pager()
        idle(8_000)
        assertEquals(0, pager.currentItem)
        idle(2_000)
        assertEquals(1, pager.currentItem)
        idle(8_000)
        assertEquals("an \"always\" item stays", 1, pager.currentItem)

        // Its "fade" transition: a page dragged a quarter away stays in place at 3/4 opacity.
        pager.beginFakeDrag()
        pager.fakeDragBy(240f)
        val page = (pager.getChildAt(0) as RecyclerView).layoutManager!!.findViewByPosition(1)!!
        assertEquals(0.75f, page.alpha, 0.05f)
        assertEquals(-240f, page.translationX, 10f)
    }

    @Test
    fun deviceConfigTurnsTheScreenAndImagesWithoutTheirOwnRotation() {
        val activity = startDisplay(heartbeat(
            task(1, "/a.png"),
            extra = ""","device_config":{"orientation":"portrait","rotation":180}"""
        ))
        // An unturned "cover" image would stay on FIT_CENTER.
        activity.waitForMatrixImage()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-land-mdpi")
    fun edgeFitModeAlignsTheImageToThatEdge() {
        val activity = startDisplay(heartbeat(task(1, "/a.png", extra = ""","fit_mode":"right"""")))
        activity.waitForMatrixImage()
        val m = activity.shownImage()!!.drawMatrix()
        // The whole 2:1 image (fitted to 1920x960) is scaled to fill 800x600 (x 600/960) and pushed
        // against the right, so its right edge shows.
        assertEquals(600f / 960f, m[Matrix.MSCALE_X], 1e-3f)
        assertEquals(800f - 1920f * 600f / 960f, m[Matrix.MTRANS_X], 1f)
        assertEquals(0f, m[Matrix.MTRANS_Y], 1f)
    }

    @Test
    fun aLateImageFromTheHoldersEarlierBindIsDropped() {
        media["/slow.png"] = { media["/a.png"]!!().setBodyDelay(1, TimeUnit.SECONDS) }
        val activity = startDisplay(heartbeat(task(1, "/a.png")))
        val adapter = activity.pager().adapter as DisplayActivity.MediaPagerAdapter
        waitUntil("the first image cached") { activity.cacheManager.getLocalFile(adapter.items[0]) != null }
        idle(100)
        val holder = activity.pageHolder(0) as DisplayActivity.MediaPagerAdapter.ImageViewHolder
        // Rebound from a slow "cover" image (1920x1080) to a "contain" one (1920x960).
        adapter.bindImage(holder, ImageTask(9, 7, 9, 0, "timed", 8, "slide", 1, "t", "/slow.png", 0, 0))
        adapter.bindImage(holder, ImageTask(10, 7, 10, 0, "timed", 8, "slide", 1, "t", "/a.png", 0, 0, fitMode = "contain"))
        waitUntil("the new image") { (holder.imageView.drawable as? BitmapDrawable)?.intrinsicHeight == 960 }
        repeat(50) { idle(10); Thread.sleep(30) }
        assertEquals(960, holder.imageView.drawable.intrinsicHeight)
    }
}
