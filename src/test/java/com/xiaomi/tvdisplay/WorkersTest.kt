/*
 * Tests the periodic WorkManager jobs that DisplayActivity enqueues and runs three workers
 * directly. The MockWebServer answers the heartbeat path with the `heartbeat` field, answers
 * /v.mp4 with the body "video", and gives 404 for everything else. `runWorker` builds
 * WorkerParameters by hand and calls the worker's (Context, WorkerParameters) constructor and
 * startWork, then blocks on the result. That lets a test swap the heartbeat reply between runs and
 * check the outcome, the cache and the preferences after each one.
 */
package com.xiaomi.tvdisplay

import android.os.Looper
import android.view.View
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.xiaomi.tvdisplay.cache.CacheManager
import com.xiaomi.tvdisplay.worker.BackgroundDownloadWorker
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class WorkersTest {

    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    private val server = MockWebServer()
    /**
     * Volatile, since the server's dispatch thread reads it while the test thread replaces it
     * between runs.
     */
    @Volatile private var heartbeat = MockResponse()

    private fun dataOf(vararg pairs: Pair<String, Any>) = Data.Builder().putAll(mapOf(*pairs)).build()

    /** Runs a worker through its real constructor and startWork, as WorkManager does. */
    private fun runWorker(worker: Class<out ListenableWorker>, input: Data = Data.EMPTY): Result {
        // A single-thread executor serves as the worker's background executor and is shut down
        // once the result has arrived.
        val executor = Executors.newSingleThreadExecutor()
        // Gives a random id, the input data, no tags and zero counts. The two trailing lambdas
        // return new futures that nothing completes.
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        // Blocks for up to 20 s, and get throws TimeoutException if the worker's future does not
        // finish by then.
        return worker.getConstructor(android.content.Context::class.java, WorkerParameters::class.java)
            .newInstance(app, params).startWork().get(20, TimeUnit.SECONDS)
            .also { executor.shutdown() }
    }

    @Before
    fun setUp() {
        freshWorkManager()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/devices/heartbeat" -> heartbeat
                "/v.mp4" -> MockResponse().setBody("video")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        app.setServerUrl(server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun displayScreenEnqueuesThePeriodicJobsOnce() {
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        // Starting the display is what enqueues the unique works "task_refresh" and
        // "auto_screenshot".
        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        val wm = WorkManager.getInstance(app) as WorkManagerImpl
        // single() fails if a name has no work or more than one, so a second enqueue under the
        // same name would show here.
        fun job(name: String) = wm.getWorkInfosForUniqueWork(name).get().single()
        val refresh = job("task_refresh")
        val shot = job("auto_screenshot")
        assertTrue(TaskRefreshWorker::class.java.name in refresh.tags)
        assertTrue(ScreenshotWorker::class.java.name in shot.tags)
        var specs = emptyList<androidx.work.impl.model.WorkSpec>()
        Thread { specs = listOf(refresh, shot).map { wm.workDatabase.workSpecDao().getWorkSpec(it.id.toString())!! } }
            .apply { start(); join() } // Room refuses the main thread
        // The refresh job runs every 15 minutes and the screenshot job every 60 minutes, both
        // requiring a connected network.
        assertEquals(listOf(15 * 60_000L, 60 * 60_000L), specs.map { it.intervalDuration })
        specs.forEach { assertEquals(NetworkType.CONNECTED, it.constraints.requiredNetworkType) }

        // The next start keeps the jobs already enqueued (their period goes on).
        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        // Equal ids show that the second start kept the existing work rather than replacing it.
        assertEquals(refresh.id, job("task_refresh").id)
        assertEquals(shot.id, job("auto_screenshot").id)
    }

    @Test
    fun taskRefreshWorkerCachesTasksForTheOfflineDisplayAndRetriesOnError() {
        // The heartbeat lists tasks with image ids 3 and 4.
        heartbeat = MockResponse().setBody("""{"code":0,"msg":"ok","data":{"server_time":0,"tasks":[${listOf(3, 4)
            .joinToString(",") { """{"id":$it,"device_id":7,"image_id":$it,"duration":600,"transition":"fade","status":1}""" }}]}}""")
        // Before activation the worker succeeds without contacting the server at all.
        assertEquals(Result.success(), runWorker(TaskRefreshWorker::class.java)) // not activated: nothing to do
        assertEquals(0, server.requestCount)

        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        assertEquals(Result.success(), runWorker(TaskRefreshWorker::class.java))
        // After activation, the worker caches both tasks in server order.
        assertEquals(listOf(3, 4), TaskCacheManager.loadTasks()!!.map { it.imageId })
        // An empty server list keeps the last good list for the offline display.
        heartbeat = MockResponse().setBody("""{"code":0,"msg":"ok","data":{"server_time":0,"tasks":[]}}""")
        assertEquals(Result.success(), runWorker(TaskRefreshWorker::class.java))
        assertEquals(listOf(3, 4), TaskCacheManager.loadTasks()!!.map { it.imageId })

        // A non-zero code makes the worker ask for a retry.
        heartbeat = MockResponse().setBody("""{"code":500,"msg":"busy"}""")
        assertEquals(Result.retry(), runWorker(TaskRefreshWorker::class.java))

        // The display screen, its own heartbeat failing, falls back to what the worker cached.
        val activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        val end = System.nanoTime() + 10_000_000_000L
        while (activity.tasks.isEmpty() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertEquals(listOf(3, 4), activity.tasks.map { it.imageId })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_pager).visibility)
    }

    @Test
    fun screenshotWorkerAsksTheDisplayForACapture() {
        val prefs = app.sharedPreferences
        // Not activated: the worker succeeds but does not request a capture.
        assertEquals(Result.success(), runWorker(ScreenshotWorker::class.java))
        assertFalse("not activated", prefs.getBoolean("pending_screenshot", false))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
        assertEquals(Result.success(), runWorker(ScreenshotWorker::class.java))
        // Once activated, the worker only sets pending_screenshot, which the display acts on.
        assertTrue(prefs.getBoolean("pending_screenshot", false))
    }

    @Test
    fun backgroundDownloadWorkerRejectsBadDownloadsAndRetries() {
        val url = server.url("/v.mp4").toString()
        fun input(url: String, hash: String) =
            dataOf("imageId" to 5, "imageUrl" to url, "fileHash" to hash, "type" to "video")
        // A task matching the worker input, with the same all-zero hash, is used only to ask the
        // cache whether anything was stored.
        val task = ImageTask(5, 7, 5, 0, "timed", 0, "fade", 1, "v", url, 0, 0, "video", "0".repeat(32))
        val cacheDir = File(app.filesDir, "tv_cache")

        // MD5 mismatch: nothing cached, the partial file removed, tried again later.
        assertEquals(Result.retry(), runWorker(BackgroundDownloadWorker::class.java, input(url, "0".repeat(32))))
        // list()!! requires the cache directory to exist, and it must be empty after the hash
        // mismatch.
        assertEquals(emptyList<String>(), cacheDir.list()!!.toList())
        assertNull(CacheManager(app).getLocalFile(task))
        // Server error: tried again later.
        assertEquals(Result.retry(), runWorker(BackgroundDownloadWorker::class.java, input(server.url("/gone.mp4").toString(), "x")))
    }
}
