/*
 * DisplayScreenRig runs DisplayActivity against a MockWebServer and moves Robolectric's main
 * looper by hand. DisplayHeartbeatTest uses it to check heartbeat handling: filling the pager,
 * falling back to cached tasks, retrying with backoff while offline, updating on later beats and
 * reporting playback. A test queues replies with start or reply. Requests reach the dispatcher on
 * server threads and are recorded. waitFor idles the looper until the reply's callback has run,
 * and beats move the clock 30 s per heartbeat. Each test builds its own rig and server and shuts
 * the server in tearDown.
 */
package com.xiaomi.tvdisplay

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.FAIL
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.HEARTBEAT_PATH
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.commands
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.heartbeat
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.task
import com.xiaomi.tvdisplay.DisplayScreenRig.Companion.tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The display screen against a MockWebServer that answers by path; used by the Display*Test
 * classes. Heartbeats are answered from a queue whose last reply repeats; media paths get 404,
 * everything else {"code":0}.
 */
internal class DisplayScreenRig {
    val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    /**
     * Thread-safe list: the dispatcher appends from server threads while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val replies = ArrayDeque<String>()
    val server = MockWebServer()
    lateinit var activity: DisplayActivity

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path!!
                if (path.startsWith("/media/")) return MockResponse().setResponseCode(404)
                if (path != HEARTBEAT_PATH) return MockResponse().setBody("""{"code":0,"msg":"ok"}""")
                // Pops all but the last reply, which then repeats: with A, B queued the beats get
                // A, B, B and so on. The queue must hold a reply before a heartbeat arrives, or
                // first() throws.
                val body = synchronized(replies) { if (replies.size > 1) replies.removeFirst() else replies.first() }
                // The header delay holds back the 503, so the failure arrives 300 ms after the
                // request.
                return if (body == FAIL) MockResponse().setResponseCode(503).setHeadersDelay(300, TimeUnit.MILLISECONDS)
                    else MockResponse().setBody(body)
            }
        }
        server.start()
    }

    /** Starts the screen for an activated device on a network with internet. */
    fun start(vararg heartbeats: String): DisplayActivity {
        // Runs the androidx.startup initializers, as creating the manifest's providers would at
        // process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Only INTERNET is added to the active network; the tests that go offline then call the
        // callbacks themselves.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Queued before the activity exists, so its first heartbeat already finds them.
        reply(*heartbeats)
        activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        return activity
    }

    /**
     * Replaces the whole queue; later requests start from the first of these replies.
     */
    fun reply(vararg heartbeats: String) = synchronized(replies) { replies.clear(); replies.addAll(heartbeats) }

    /**
     * Moves the looper's clock ahead and runs every task that falls due within that span.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets OkHttp replies reach the main looper until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle() runs only what is due now without moving the clock, so it delivers posted
            // replies but fires no timers.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // On timeout the message carries the progress text and the last ten DisplayActivity
            // log lines.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; progress=$progress " + ShadowLog.getLogsForTag("DisplayActivity").map { it.msg }.takeLast(10) }
            // Gives OkHttp's threads time to answer before the next check.
            Thread.sleep(5)
        }
    }

    /** Moves the clock over [n] 30 s heartbeats and waits until the server has had them. */
    fun beats(n: Int) {
        // Counted before the clock moves, so only the new heartbeats count; n = 2 moves 60 000 ms
        // and waits for two more.
        val sent = count(HEARTBEAT_PATH)
        idle(n * 30_000L)
        waitFor("$n heartbeats") { count(HEARTBEAT_PATH) >= sent + n }
    }

    /** Moves the clock to the next heartbeat and waits until its reply did [done]. */
    fun beat(what: String, done: () -> Boolean) { beats(1); waitFor(what, done) }

    fun count(path: String) = requests.count { it.path == path }
    /**
     * Counts DisplayActivity log lines that contain the text, not exact matches.
     */
    fun logs(text: String) = ShadowLog.getLogsForTag("DisplayActivity").count { text in it.msg }
    /**
     * Only VISIBLE counts; GONE and INVISIBLE both give false.
     */
    fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    val pager: ViewPager2 get() = activity.findViewById(R.id.view_pager)
    val progress get() = activity.findViewById<TextView>(R.id.tv_progress).text.toString()

    companion object {
        const val HEARTBEAT_PATH = "/api/devices/heartbeat"
        /** Answered with an empty 503 after 300 ms: the app gets no reply, as when the network fails. */
        const val FAIL = "FAIL"

        // A null url is written as bare JSON null; display_order follows the id, and the default
        // /media/ path gets 404 from the rig.
        fun task(id: Int, duration: Int = 60, type: String = "image", url: String? = "/media/$id.png") =
            """{"id":$id,"device_id":7,"image_id":$id,"display_order":$id,"display_mode":"timed",""" +
                """"duration":$duration,"transition":"fade","status":1,"image_name":"t$id",""" +
                """"image_url":${url?.let { "\"$it\"" }},"width":null,"height":null,"type":"$type"}"""

        fun tasks(vararg ids: Int) = ids.map { task(it) }

        // more is spliced after server_time, so it must start with a comma, as commands' output
        // does.
        fun heartbeat(tasks: List<String>, more: String = "") =
            """{"code":0,"msg":"ok","data":{"tasks":[${tasks.joinToString(",")}],"server_time":0$more}}"""

        // For example, commands("next") gives ,"pending_commands":[{"command":"next"}].
        fun commands(vararg names: String) =
            ""","pending_commands":[${names.joinToString(",") { """{"command":"$it"}""" }}]"""
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DisplayHeartbeatTest {
    private val rig = DisplayScreenRig()

    @After
    fun tearDown() = rig.server.shutdown()

    @Test
    fun heartbeatTasksFillThePagerAndAreCached() {
        rig.start(heartbeat(tasks(1, 2)))
        rig.waitFor("pager") { rig.shown(R.id.view_pager) }
        assertEquals("第1张/共2张", rig.progress)
        // The first recorded request must carry the device code in its body.
        assertTrue(rig.requests.first().body.readUtf8().contains("\"device_code\":\"TV-0001\""))
        val cached = rig.app.sharedPreferences.getString("cached_tasks", "")!!
        assertTrue(cached, cached.contains("\"image_url\":\"/media/2.png\""))
    }

    @Test
    fun failedOrRefusedHeartbeatFallsBackToCachedTasks() {
        val cache = "[${tasks(1, 2).joinToString(",")}]"
        // Two failures, a refused request and an error code, each start a new screen; the cache is
        // written again before each.
        for (heartbeat in listOf(FAIL, """{"code":500,"msg":"busy"}""")) {
            rig.app.sharedPreferences.edit().putString("cached_tasks", cache).commit()
            rig.start(heartbeat)
            rig.waitFor("cached tasks after $heartbeat") { rig.shown(R.id.view_pager) }
            assertEquals("第1张/共2张", rig.progress)
            assertEquals(false, rig.shown(R.id.tv_network_error))
        }
        // The toast belongs to the failed heartbeat (the first screen).
        assertTrue(ShadowToast.showedToast("使用缓存数据"))
    }

    @Test
    fun offlineHeartbeatRetriesWithBackoffUntilTheNetworkReturns() {
        rig.start(FAIL)
        // Offline: the 30 s heartbeat pauses, so every request below is a retry.
        val cm = rig.app.getSystemService(ConnectivityManager::class.java)
        // Calling onLost on every registered callback is how the test takes the network away.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        rig.waitFor("error") { rig.shown(R.id.tv_network_error) }
        assertEquals("网络连接失败\n3秒后自动重试...",
            rig.activity.findViewById<TextView>(R.id.tv_network_error).text.toString())
        // The expected retry gaps double from 3 s and stop at 48 s. Retry n+1 is logged as #n+2,
        // since the first request counts as #1.
        for ((n, seconds) in listOf(3, 6, 12, 24, 48, 48).withIndex()) {
            // loadTasks shows the loading view at once on the main thread, until the failed reply.
            rig.idle(seconds * 1000L - 10)
            assertEquals("before retry ${n + 1}", false, rig.shown(R.id.layout_loading))
            rig.idle(10)
            assertTrue("retry ${n + 1} due", rig.shown(R.id.layout_loading))
            rig.waitFor("retry ${n + 1}") { rig.logs("重试 #${n + 2},") == 1 }
        }
        // The good reply is queued before the network returns, so the reload gets it.
        rig.reply(heartbeat(tasks(1)))
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        rig.waitFor("reload") { rig.shown(R.id.view_pager) }
        assertEquals("第1张/共1张", rig.progress)
        assertEquals(false, rig.shown(R.id.tv_network_error))
    }

    @Test
    fun periodicHeartbeatReplyIsHandled() {
        rig.start(heartbeat(tasks(1, 2)))
        rig.waitFor("pager") { rig.shown(R.id.view_pager) }
        // Kept to check, by identity, whether the pager's adapter is replaced.
        val adapter = rig.pager.adapter
        // 30 s later: the same list (not rebuilt) and a command, which is carried out.
        rig.reply(heartbeat(tasks(1, 2), commands("next")))
        rig.beat("next") { rig.pager.currentItem == 1 }
        assertSame(adapter, rig.pager.adapter)
        // 30 s later again: a changed list rebuilds the pager.
        rig.reply(heartbeat(tasks(1, 2, 3)))
        rig.beat("new list") { rig.pager.adapter !== adapter }
        assertTrue(rig.progress, rig.progress.endsWith("共3张"))
    }

    @Test
    fun emptyListShowsNoTasksAndAnErrorBeatReloads() {
        rig.start(heartbeat(emptyList()))
        rig.waitFor("no tasks") { rig.shown(R.id.layout_no_tasks) }
        assertEquals(false, rig.shown(R.id.view_pager))
        // The 30 s heartbeat is refused; with no tasks the screen loads again and gets a list.
        rig.reply("""{"code":500,"msg":"busy"}""", heartbeat(tasks(1)))
        rig.beat("reload") { rig.shown(R.id.view_pager) }
        assertEquals("第1张/共1张", rig.progress)
        assertEquals(3, rig.count(HEARTBEAT_PATH))
    }

    @Test
    fun pageChangesReportPlaybackStatusThrottled() {
        rig.start(heartbeat((1..3).map { task(it, duration = 5) }))
        // A lambda, so each call filters the requests seen so far.
        val reports = { rig.requests.filter { it.path!!.startsWith("/api/devices/report_status") } }
        rig.waitFor("first report") { reports().size == 1 }
        assertEquals("/api/devices/report_status?device_code=TV-0001", reports()[0].path)
        assertTrue(reports()[0].body.readUtf8().contains("\"task_id\":1"))
        rig.idle(5_000) // page 2, within 30 s of the report: not reported
        // The throttle reads the wall clock, which Robolectric does not move: wind it back.
        DisplayActivity::class.java.getDeclaredField("lastReportTime")
            .apply { isAccessible = true }.setLong(rig.activity, 0L)
        rig.idle(5_000) // page 3
        rig.waitFor("second report") { reports().size >= 2 }
        val body = reports()[1].body.readUtf8()
        assertTrue(body, body.contains("\"current_position\":2") && body.contains("\"task_id\":3"))
        // Exactly two reports: page 2, inside the throttle window, was never sent.
        assertEquals(2, reports().size)
    }
}
