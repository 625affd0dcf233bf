/*
 * Tests the app's media cache against a MockWebServer. Downloads land in files/tv_cache, the saved
 * index lets a later CacheManager find them, a wrong MD5 is refused, the least recently used file
 * is evicted near the size limit, and a big file with an old copy is fetched by the background
 * worker. setUp points the app at the server, which answers the heartbeat with heartbeatTasks and
 * media paths from media, each media answer first passing mediaGate. tearDown opens the gate
 * before shutting the server down.
 */
package com.xiaomi.tvdisplay

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.xiaomi.tvdisplay.cache.CacheManager
import com.xiaomi.tvdisplay.worker.BackgroundDownloadWorker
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
import org.robolectric.annotation.Config
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CacheManagerTest {

    /**
     * A getter, so every access reads the application Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TVDisplayApplication
    /**
     * The directory the tests expect CacheManager to write to; assertions list and name files
     * inside it.
     */
    private val cacheDir get() = File(app.filesDir, "tv_cache")
    private val server = MockWebServer()
    /** Path -> body; the heartbeat answers with [heartbeatTasks]. */
    private val media = mutableMapOf<String, ByteArray>()
    /**
     * JSON objects spliced into the heartbeat's tasks array; the empty default gives an empty
     * list.
     */
    private var heartbeatTasks = ""
    /** Media answers wait for this gate. */
    @Volatile private var mediaGate = CountDownLatch(0)

    /**
     * Lowercase hex of the 16-byte digest, two characters per byte, 32 in all; the format matches
     * the cache's file names.
     */
    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The task as the server sends it, with file_hash; device_id 7 matches the id given to
     * saveDeviceInfo.
     */
    private fun taskJson(imageId: Int, url: String, hash: String, type: String) =
        """{"id":$imageId,"device_id":7,"image_id":$imageId,"display_order":0,"display_mode":"timed","duration":600,
        "transition":"fade","status":1,"image_url":"$url","type":"$type","file_hash":"$hash"}"""

    /**
     * The same task built directly, for calls that skip the heartbeat; url and hash may be null.
     */
    private fun task(imageId: Int, url: String?, hash: String?, type: String = "image") =
        ImageTask(imageId, 7, imageId, 0, "timed", 600, "fade", 1, "t", url, 0, 0, type, hash)

    @Before
    fun setUp() {
        freshWorkManager()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/devices/heartbeat") return MockResponse().setBody(
                    """{"code":0,"msg":"ok","data":{"server_time":0,"tasks":[$heartbeatTasks]}}"""
                )
                // At count 0, the default, await returns at once; the timeout bounds the wait on a
                // closed gate to 10 s.
                mediaGate.await(10, TimeUnit.SECONDS)
                val body = media[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(body))
            }
        }
        server.start()
        // server.url("") ends in a slash; trimming it keeps paths such as /media/one.png from
        // joining with a double slash.
        app.setServerUrl(server.url("").toString().trimEnd('/'))
        app.saveDeviceInfo("TV-0001", 7, "Lobby")
    }

    @After
    fun tearDown() {
        // Releases any dispatch still waiting on the gate, so shutdown is not held up for up to 10
        // s.
        mediaGate.countDown()
        server.shutdown()
    }

    @Test
    fun heartbeatTaskIsDownloadedIntoTheCacheAndIndexed() {
        val bytes = "picture one".toByteArray()
        media["/media/one.png"] = bytes
        heartbeatTasks = taskJson(1, "/media/one.png", md5(bytes), "image")
        Robolectric.buildActivity(DisplayActivity::class.java).setup()

        // Expected name: imageId, underscore, MD5 of the body, then the URL's extension.
        val cached = File(cacheDir, "1_${md5(bytes)}.png")
        // Waits for both the file and its index entry, since the test goes on to read each.
        waitFor("download") { cached.exists() && app.sharedPreferences.getString("cache_index", "")!!.contains(cached.name) }
        assertArrayEquals(bytes, cached.readBytes())
        // The index is in prefs: a new CacheManager (as on the next start) finds the file.
        val next = CacheManager(app)
        val t = task(1, "/media/one.png", md5(bytes))
        // initialize returns the tasks still to be downloaded; an empty list means the saved file
        // was found.
        assertEquals(emptyList<ImageTask>(), next.initialize(listOf(t)))
        assertEquals(cached, next.getLocalFile(t))
    }

    @Test
    fun md5MismatchIsRejectedANewVersionReplacesTheOldFileAndAMissingFileLeavesTheIndex() {
        val v1 = "version one".toByteArray()
        val v2 = "version two".toByteArray()
        media["/v1.png"] = v1
        media["/v2.png"] = v2
        val cache = CacheManager(app).apply { initialize(emptyList()) }
        val t1 = task(1, "/v1.png", md5(v1))
        val file = cache.downloadAndCache(t1)!!

        // The server's MD5 does not match what arrives: nothing kept, the cached copy stays.
        assertNull(cache.downloadAndCache(task(1, "/v2.png", md5(v1))))
        assertEquals(file, cache.getLocalFile(t1))
        // One file only: the rejected download left nothing behind in the directory.
        assertEquals(listOf(file.name), cacheDir.list()!!.toList())

        // The server's new version replaces the old file.
        val t2 = task(1, "/v2.png", md5(v2))
        val file2 = cache.downloadAndCache(t2)!!
        assertEquals(listOf(file2.name), cacheDir.list()!!.toList())

        // The file goes away behind the cache's back: a miss, and the entry leaves the saved index.
        file2.delete()
        assertNull(cache.getLocalFile(t2))
        assertFalse(app.sharedPreferences.getString("cache_index", "")!!.contains(file2.name))
    }

    @Test
    fun overNinetyPercentOfTwoGigabytesTheLeastRecentlyUsedFileIsEvicted() {
        val cache = CacheManager(app)
        cacheDir.mkdirs()
        // 700 MiB each. Two files make 1400 MiB, under 90 % of 2 GiB (1843.2 MiB); three make 2100
        // MiB, over it.
        val size = 700L shl 20
        // Sparse files: the cache only reads their sizes.
        fun add(id: Int, lastAccess: Long) = File(cacheDir, "$id.mp4").also { f ->
            RandomAccessFile(f, "rw").use { it.setLength(size) }
            cache.updateCacheEntry(id, CacheManager.CacheEntry(id, f.path, "h$id", size, lastAccess, "video"))
        }
        val first = add(1, 1_000)
        val second = add(2, 2_000)
        assertTrue(first.exists() && second.exists()) // 1400 MB: under the limit
        // The test relies on this lookup refreshing entry 1's access time, so entry 2 (2 000)
        // becomes the oldest.
        assertNotNull(cache.getLocalFile(task(1, "u", "h1"))) // the first is played again
        // A future access time keeps the new entry from being the eviction candidate.
        val third = add(3, System.currentTimeMillis() + 60_000) // 2100 MB: over 90 % of 2 GB

        assertFalse(second.exists())
        assertNull(cache.getLocalFile(task(2, "u", "h2")))
        assertTrue(first.exists() && third.exists())
        listOf(first, third).forEach { it.delete() }
    }

    @Test
    fun bigFileWithAnOldCopyIsDownloadedByTheBackgroundWorker() {
        val old = "old video".toByteArray()
        val new = "new video".toByteArray()
        cacheDir.mkdirs()
        // Named by the old hash; the entry's size 9 is the length of "old video".
        val oldFile = File(cacheDir, "5_${md5(old)}.mp4").apply { writeBytes(old) }
        CacheManager(app).updateCacheEntry(5, CacheManager.CacheEntry(5, oldFile.path, md5(old), 9, 1, "video"))
        media["/media/v.mp4"] = new
        heartbeatTasks = taskJson(5, "/media/v.mp4", md5(new), "video")

        Robolectric.buildActivity(DisplayActivity::class.java).setup()
        // WorkManager tags each request with its worker's class name, so this finds the worker's
        // runs.
        val tag = BackgroundDownloadWorker::class.java.name
        waitFor("worker succeeded") {
            WorkManager.getInstance(app).getWorkInfosByTag(tag).get().any { it.state == WorkInfo.State.SUCCEEDED }
        }
        val newTask = task(5, "/media/v.mp4", md5(new), "video")
        val next = CacheManager(app)
        assertFalse(next.needsDownload(newTask))
        assertArrayEquals(new, next.getLocalFile(newTask)!!.readBytes())
        // The worker both indexes the new copy and deletes the old one.
        assertFalse("the old copy is removed", oldFile.exists())
    }
}
