/*
 * Keeps a disk cache of downloaded images and videos under the app's private files directory, with
 * an in-memory index from imageId to CacheEntry that is mirrored as JSON in SharedPreferences.
 * initialize and needsDownload compare the task's fileHash with the indexed hash and check that
 * the file still exists to decide what must be fetched. downloadAndCache fetches directly, while
 * scheduleBackgroundDownload queues a WorkManager job instead. downloadAndCache hands each
 * finished file to updateCacheEntry, which deletes the previous file for that imageId, persists
 * the index and runs evictIfNeeded. The index is read from preferences lazily on first use.
 */
package com.xiaomi.tvdisplay.cache

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.tvdisplay.ImageTask
import com.xiaomi.tvdisplay.TVDisplayApplication
import com.xiaomi.tvdisplay.util.HashUtil
import com.xiaomi.tvdisplay.worker.BackgroundDownloadWorker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.NoSuchAlgorithmException

/**
 * 缓存管理器
 *
 * 核心设计原则：**所有缓存以 MD5 哈希为唯一查询键**。
 *
 * - 缓存索引 key = imageId（仅用于快速查找，真正的判断标准是 fileHash）
 * - 服务端 MD5 变了 → 缓存失效 → 下载新文件
 * - 服务端 MD5 没变 → 缓存命中 → 直接播放本地文件
 * - 缓存命中判断统一通过比对 [CacheEntry.fileHash] 与任务的 fileHash
 *
 * 磁盘空间管理：
 * - 缓存上限 2GB（[MAX_CACHE_SIZE]），超过 90% 自动淘汰最早访问的文件
 */
class CacheManager(private val context: Context) {

    private val gson = Gson()
    private val cacheDir: File = File(context.filesDir, CACHE_DIR_NAME)
    private val prefs: SharedPreferences = TVDisplayApplication.instance.sharedPreferences

    /** 缓存索引：imageId -> CacheEntry（仅作为查找辅助，缓存有效性由 fileHash 比对决定） */
    private val cacheIndex: MutableMap<Int, CacheEntry> by lazy {
        // Loaded from preferences on first access and copied into a ConcurrentHashMap, so single
        // reads and writes from different threads do not corrupt the map.
        java.util.concurrent.ConcurrentHashMap(loadIndexFromPrefs())
    }

    /**
     * 初始化：根据缓存索引校验 MD5
     *
     * 遍历所有 ImageTask：
     * - 缓存索引 + 文件存在 + MD5 匹配 → 缓存命中，UI 可立即播放
     * - 缺失缓存 或 MD5 不匹配 → 需要下载，留给服务层处理
     * - 返回需要下载的任务列表
     */
    fun initialize(tasks: List<ImageTask>): List<ImageTask> {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val needDownload = mutableListOf<ImageTask>()
        for (task in tasks) {
            val imageId = task.imageId
            val serverHash = task.fileHash

            // Tasks without a hash are always returned, even when a file for that imageId is
            // already cached.
            if (serverHash.isNullOrEmpty()) {
                // 服务端未提供 MD5，无法判断一致性，需要下载
                needDownload.add(task)
                continue
            }

            val entry = cacheIndex[imageId]
            // Both a matching hash and an existing file are required; an entry whose file was
            // deleted falls through and is downloaded again, and the stale entry stays until
            // updateCacheEntry replaces it.
            if (entry != null && entry.fileHash == serverHash) {
                val file = File(entry.localPath)
                if (file.exists()) {
                    // MD5 匹配 → 缓存命中，无需下载
                    cacheIndex[imageId] = entry.copy(lastAccessedAt = System.currentTimeMillis())
                    // Refreshing lastAccessedAt keeps tasks that are still scheduled from being
                    // the first candidates for LRU eviction; the whole index is persisted once per
                    // hit.
                    saveIndexToPrefs()
                    continue
                }
            }
            // 索引不存在或 MD5 不匹配 → 需要下载
            needDownload.add(task)
        }

        Log.d(TAG, "初始化完成：${tasks.size}个任务，${needDownload.size}个需要下载")
        // The returned list keeps the input order.
        return needDownload
    }

    /**
     * 获取本地缓存文件
     *
     * @return 本地 File 对象，未命中返回 null
     */
    fun getLocalFile(task: ImageTask): File? {
        val imageId = task.imageId
        // Unlike needsDownload, this lookup does not compare the task's fileHash, so it returns
        // whatever file is indexed for the imageId.
        val entry = cacheIndex[imageId] ?: return null
        val file = File(entry.localPath)
        if (!file.exists()) {
            // 文件已被删除，从索引中移除
            cacheIndex.remove(imageId)
            saveIndexToPrefs()
            return null
        }
        // 更新 LRU 时间戳
        cacheIndex[imageId] = entry.copy(lastAccessedAt = System.currentTimeMillis())
        // The refreshed timestamp exists only in memory here and reaches preferences with the next
        // saveIndexToPrefs call from another method.
        return file
    }

    /**
     * 判断素材是否需要下载
     *
     * 判断逻辑：**以 MD5 为准**。
     * - 服务端未提供 fileHash → 需要下载
     * - 本地索引中不存在该 imageId → 需要下载
     * - 本地索引中 fileHash ≠ 服务端返回的 fileHash → 需要下载
     * - MD5 一致但文件丢失 → 需要下载
     * - MD5 一致且文件存在 → 不需要下载（缓存命中）
     *
     * @return true 表示需要下载（缓存未命中），false 表示缓存命中
     */
    fun needsDownload(task: ImageTask): Boolean {
        // Same decision as the per-task test in initialize, but it neither touches lastAccessedAt
        // nor persists anything.
        val serverHash = task.fileHash
        if (serverHash.isNullOrEmpty()) return true

        val entry = cacheIndex[task.imageId] ?: return true

        // **核心判断：本地 MD5 必须与服务端一致**
        if (entry.fileHash != serverHash) return true

        val file = File(entry.localPath)
        return !file.exists()
    }

    /**
     * 下载素材到本地缓存
     *
     * 先写入临时文件（.tmp → rename），MD5 校验通过后才写入缓存。
     *
     * 文件命名格式：`{imageId}_{md5}{ext}`
     *
     * @param task 要下载的素材任务
     * @return 下载成功的 File，失败返回 null
     */
    fun downloadAndCache(task: ImageTask): File? {
        // A task without a URL yields null without any network access or log line.
        val imageUrl = task.imageUrl ?: return null
        val serverHash = task.fileHash
        val imageId = task.imageId
        // With the "image" default, guessExtension falls back to .jpg when the URL has no known
        // extension.
        val fileType = task.type ?: "image"

        return try {
            val ext = guessExtension(imageUrl, fileType)
            // The temporary name depends only on imageId, so FileOutputStream truncates a partial
            // file left by an earlier attempt for the same imageId.
            val tmpFile = File(cacheDir, "${imageId}_downloading$TMP_SUFFIX")
            val resolvedUrl = resolveUrl(imageUrl)

            val connection = URL(resolvedUrl).openConnection()
            // 15 s to connect and 60 s per blocking read; the read timeout applies to each read,
            // not to the whole transfer.
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.getInputStream().buffered(DOWNLOAD_BUFFER_SIZE).use { input ->
                FileOutputStream(tmpFile).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    // Copies in 8192-byte chunks until read returns -1 at end of stream, so memory
                    // use does not grow with file size.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    }
                }
            }

            // MD5 校验：服务端有哈希则与本地计算结果比对
            if (!serverHash.isNullOrEmpty()) {
                val localHash = HashUtil.computeMD5(tmpFile)
                // Exact string comparison, so the server hash and HashUtil.computeMD5 must produce
                // the same letter case.
                if (localHash != serverHash) {
                    Log.e(TAG, "MD5校验失败：imageId=$imageId, expected=$serverHash, actual=$localHash")
                    tmpFile.delete()
                    return null
                }
            }

            // 重命名 .tmp -> .ext（文件名格式：{imageId}_{md5}{ext}）
            val actualHash = serverHash ?: HashUtil.computeMD5(tmpFile)
            // For imageId 7, hash <hash> and a .png URL this yields "7_<hash>.png"; a new hash for
            // the same imageId gives a new name, which is why updateCacheEntry deletes the
            // previous path.
            val cacheFileName = "${imageId}_${actualHash}$ext"
            val cachedFile = File(cacheDir, cacheFileName)
            // Deleted first because File.renameTo can fail when the target already exists on some
            // platforms.
            if (cachedFile.exists()) {
                cachedFile.delete()
            }
            // renameTo reports failure by returning false instead of throwing, which triggers the
            // copy fallback.
            if (!tmpFile.renameTo(cachedFile)) {
                // rename 失败时改为复制后删除临时文件
                tmpFile.copyTo(cachedFile, overwrite = true)
                tmpFile.delete()
            }

            // 更新缓存索引（MD5 作为真正的缓存判断键）
            val finalHash = serverHash ?: HashUtil.computeMD5(cachedFile)
            // fileSize is recorded here, but calculateTotalCacheSize reads lengths from disk
            // instead of this field.
            val entry = CacheEntry(
                imageId = imageId,
                localPath = cachedFile.absolutePath,
                fileHash = finalHash,
                fileSize = cachedFile.length(),
                lastAccessedAt = System.currentTimeMillis(),
                type = fileType
            )
            // 更新索引（删除旧版本文件）并检查是否需要淘汰
            updateCacheEntry(imageId, entry)

            Log.d(TAG, "下载完成：imageId=$imageId, size=${cachedFile.length()}")
            // By now the index is saved and eviction has run; this entry carries the newest
            // timestamp, so it is among the last eviction candidates.
            cachedFile
        } catch (e: Exception) {
            // Any exception from connecting, reading, hashing, renaming or copying is logged and
            // reported as null.
            Log.e(TAG, "下载失败：imageId=$imageId", e)
            null
        }
    }

    /**
     * 调度后台预下载
     *
     * 通过 WorkManager 将 [BackgroundDownloadWorker] 任务加入队列。
     */
    fun scheduleBackgroundDownload(task: ImageTask) {
        val url = task.imageUrl ?: return
        // Tasks without a URL or without a hash are skipped silently, whereas downloadAndCache
        // accepts a missing hash.
        val hash = task.fileHash ?: return
        val imageId = task.imageId
        // Resolved here so the queued job receives an absolute address.
        val resolvedUrl = resolveUrl(url)
        val data = Data.Builder()
            .putInt("imageId", imageId)
            .putString("imageUrl", resolvedUrl)
            .putString("fileHash", hash)
            .putString("type", task.type ?: "image")
            .build()
        val request = OneTimeWorkRequest.Builder(BackgroundDownloadWorker::class.java)
            .setInputData(data)
            .build()
        // enqueue adds a new request on every call without a unique name, so scheduling the same
        // task twice queues two requests.
        WorkManager.getInstance(context).enqueue(request)
        Log.d(TAG, "已调度后台下载：imageId=$imageId")
    }

    /**
     * 磁盘空间检查 & LRU 淘汰
     *
     * 缓存总大小超过 [MAX_CACHE_SIZE] 的 90% 时触发淘汰，
     * 按 [CacheEntry.lastAccessedAt] 升序排列（最旧优先淘汰）。
     */
    fun evictIfNeeded() {
        // Only indexed files that exist on disk are counted; unindexed files in the cache
        // directory, such as leftover .tmp files, are not.
        var totalSize = calculateTotalCacheSize()
        // With 1.5 GiB cached nothing happens, because the threshold is about 1.8 GiB.
        if (totalSize < EVICT_THRESHOLD) return

        Log.w(TAG, "缓存超阈值：${formatSize(totalSize)}，开始淘汰")

        // 按最近访问时间升序排列（最旧的排在前面）
        val entries = cacheIndex.values.sortedBy { it.lastAccessedAt }
        // Iterates over a sorted snapshot, so removing from cacheIndex inside the loop is allowed.
        for (entry in entries) {
            // With 1.9 GiB cached and a 300 MiB oldest file, only that file goes, leaving about
            // 1.6 GiB.
            if (totalSize < EVICT_THRESHOLD) break

            val file = File(entry.localPath)
            if (file.exists()) {
                val size = file.length()
                file.delete()
                totalSize -= size
                Log.d(TAG, "淘汰文件：imageId=${entry.imageId}, size=${formatSize(size)}")
            }
            // The entry is dropped even when its file was already missing, clearing stale entries
            // met before the target is reached.
            cacheIndex.remove(entry.imageId)
        }
        // Persisted once after the loop rather than per removed entry.
        saveIndexToPrefs()
        Log.d(TAG, "淘汰完成，当前缓存：${formatSize(totalSize)}")
    }

    /** 更新缓存条目 */
    fun updateCacheEntry(imageId: Int, entry: CacheEntry) {
        // 同一 imageId 的旧版本文件不再被索引，一并删除
        cacheIndex[imageId]?.localPath?.takeIf { it != entry.localPath }?.let { File(it).delete() }
        // This assignment replaces the previous entry, so the old path is only known on the line
        // before, where its file is deleted if the path differs.
        cacheIndex[imageId] = entry
        saveIndexToPrefs()
        // Direct downloads and entries from outside, such as the worker's result, all come through
        // here, so they take part in size checks and eviction alike.
        evictIfNeeded()
    }

    /** 清空所有缓存 */
    fun clearAll() {
        if (cacheDir.exists()) {
            // Deletes the directory's direct children, including .tmp files; if listFiles returns
            // null nothing is deleted, but the index is still cleared.
            cacheDir.listFiles()?.forEach { it.delete() }
        }
        cacheIndex.clear()
        saveIndexToPrefs()
        Log.d(TAG, "缓存已全部清空")
    }

    // ==================== 内部方法 ====================

    /** 计算本地文件的 MD5 */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeLocalHash(file: File): String = HashUtil.computeMD5(file)

    /** 从 SharedPreferences 加载缓存索引 */
    private fun loadIndexFromPrefs(): Map<Int, CacheEntry> {
        val json = prefs.getString(PREFS_KEY_CACHE_INDEX, null) ?: return emptyMap()
        return try {
            // TypeToken keeps the generic Map<Int, CacheEntry> type so Gson turns the JSON string
            // keys back into Int and the values into CacheEntry.
            val type = object : TypeToken<Map<Int, CacheEntry>>() {}.type
            gson.fromJson(json, type) ?: emptyMap()
        } catch (e: Exception) {
            Log.e(TAG, "缓存索引加载失败", e)
            // A corrupt index is treated as empty; files already on disk then stay unindexed, so
            // eviction never sees them, until clearAll removes them.
            emptyMap()
        }
    }

    /** 保存缓存索引到 SharedPreferences */
    private fun saveIndexToPrefs() {
        // toMap takes a snapshot of the concurrent map for Gson; apply writes to disk
        // asynchronously.
        val json = gson.toJson(cacheIndex.toMap())
        prefs.edit().putString(PREFS_KEY_CACHE_INDEX, json).apply()
    }

    /** 计算缓存总占用 */
    private fun calculateTotalCacheSize(): Long {
        var total = 0L
        for (entry in cacheIndex.values) {
            val file = File(entry.localPath)
            // Entries whose files are missing add nothing.
            if (file.exists()) total += file.length()
        }
        return total
    }

    /** 根据 URL 和类型推断文件扩展名 */
    private fun guessExtension(url: String, type: String): String {
        val lastPart = url.substringBefore("?").substringAfterLast("/")
        val dotIndex = lastPart.lastIndexOf('.')
        // dotIndex > 0 skips names starting with a dot; a name without a dot gives -1, and both
        // fall through to the type default.
        if (dotIndex > 0) {
            val ext = lastPart.substring(dotIndex).lowercase()
            // An unlisted extension is replaced by the type default, so a video URL ending in
            // ".mov" is stored with ".mp4".
            if (ext in listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".mp4")) {
                return ext
            }
        }
        return if (type == "video") ".mp4" else ".jpg"
    }

    /** 将相对路径转为完整 URL */
    private fun resolveUrl(url: String): String {
        // Any URL starting with "http", https included, is kept; "/img/1.jpg" becomes apiBaseUrl
        // followed by "/img/1.jpg", so the slash between them must come from one side only.
        return if (url.startsWith("http")) url else TVDisplayApplication.instance.apiBaseUrl + url
    }

    /** 格式化字节大小 */
    private fun formatSize(bytes: Long): String {
        // 1536 bytes gives "1.5 KB"; 3221225472 bytes gives "3.00 GB".
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }

    // ==================== 数据类 ====================

    /**
     * 缓存条目
     *
     * key = imageId（仅作为索引），fileHash 是唯一判断标准。
     * - fileHash 一致且本地文件存在 → 缓存命中，直接使用本地文件
     * - fileHash 不一致或本地文件丢失 → 缓存失效，需要下载
     */
    data class CacheEntry(
        val imageId: Int,
        val localPath: String,
        /** 文件 MD5 哈希 —— 缓存有效性判断的唯一标准 */
        val fileHash: String,
        val fileSize: Long,
        val lastAccessedAt: Long,
        val type: String
    )

    /**
     * EVICT_THRESHOLD is a Double: 2147483648 × 0.9 = 1932735283.2 bytes, compared against Long
     * totals in evictIfNeeded.
     */
    companion object {
        private const val TAG = "CacheManager"
        private const val CACHE_DIR_NAME = "tv_cache"
        private const val TMP_SUFFIX = ".tmp"
        private const val PREFS_KEY_CACHE_INDEX = "cache_index"

        /** 连接超时（毫秒） */
        private const val CONNECT_TIMEOUT = 15000

        /** 读取超时（毫秒） */
        private const val READ_TIMEOUT = 60000

        /** 下载缓冲区大小（字节） */
        private const val DOWNLOAD_BUFFER_SIZE = 8192

        /** 大文件阈值：超过 50MB 视为大文件 */
        private const val LARGE_FILE_THRESHOLD = 50L * 1024 * 1024

        /** 缓存上限：2GB */
        private const val MAX_CACHE_SIZE = 2L * 1024 * 1024 * 1024

        /** 淘汰阈值：90% */
        private const val EVICT_THRESHOLD = MAX_CACHE_SIZE * 0.9
    }
}
