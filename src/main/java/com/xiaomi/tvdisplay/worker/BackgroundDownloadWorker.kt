/*
 * Downloads one media file in the background and adds it to the app's cache. The URL's bytes are
 * streamed into a temporary file in the tv_cache directory, and HashUtil.computeMD5 checks them
 * against the expected hash from the input data. A file that passes is moved to a name built from
 * the id, hash and extension, then recorded through CacheManager.updateCacheEntry. A missing URL,
 * a missing hash or a negative id returns failure with no retry. A hash mismatch or any exception
 * deletes the temporary file and asks WorkManager to retry.
 */
package com.xiaomi.tvdisplay.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.xiaomi.tvdisplay.cache.CacheManager
import com.xiaomi.tvdisplay.util.HashUtil
import java.io.File
import java.net.URL

/**
 * 后台下载任务
 *
 * 使用 WorkManager 在后台下载媒体文件，校验后写入缓存。
 *
 * 输入数据：
 * - imageId: Int - 图片ID
 * - imageUrl: String - 下载地址
 * - fileHash: String - 文件的 MD5 哈希值
 * - type: String - 文件类型（image/video）
 */
class BackgroundDownloadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "BgDownloadWorker"
        private const val CACHE_DIR_NAME = "tv_cache"
        private const val TMP_SUFFIX = ".tmp"
        private const val DOWNLOAD_BUFFER_SIZE = 8192
        /**
         * These timeouts are in milliseconds, so connecting may take 15 seconds and each read may
         * wait up to 2 minutes.
         */
        private const val CONNECT_TIMEOUT = 15_000
        private const val READ_TIMEOUT = 120_000
    }

    override fun doWork(): Result {
        // -1 stands in for an absent id, so the check below turns a missing imageId into failure.
        val imageId = inputData.getInt("imageId", -1)
        val imageUrl = inputData.getString("imageUrl") ?: return Result.failure()
        val fileHash = inputData.getString("fileHash") ?: return Result.failure()
        // The type only matters for the fallback extension chosen in guessExtension.
        val type = inputData.getString("type") ?: "image"

        if (imageId < 0) {
            Log.e(TAG, "无效的imageId: $imageId")
            return Result.failure()
        }

        Log.d(TAG, "开始后台下载：imageId=$imageId, type=$type")

        val context = applicationContext
        val cacheDir = File(context.filesDir, CACHE_DIR_NAME)
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // 下载到临时文件
        val tmpFileName = "${imageId}_bg_downloading${TMP_SUFFIX}"
        // The name depends only on imageId, so a leftover temporary file from an earlier run is
        // truncated and overwritten.
        val tmpFile = File(cacheDir, tmpFileName)

        try {
            // 下载文件
            val url = URL(imageUrl)
            val connection = url.openConnection()
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            connection.getInputStream().buffered(DOWNLOAD_BUFFER_SIZE).use { inputStream ->
                tmpFile.outputStream().use { outputStream ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            // MD5 校验
            val actualHash = HashUtil.computeMD5(tmpFile)
            // The check is case-sensitive and computeMD5 returns lowercase hex, so an uppercase
            // expected hash never matches.
            if (actualHash != fileHash) {
                Log.e(TAG, "MD5校验失败：imageId=$imageId, " +
                    "expected=$fileHash, actual=$actualHash")
                tmpFile.delete()
                return Result.retry()
            }

            // 重命名为缓存文件，失败时改为复制
            val extension = guessExtension(imageUrl, type)
            // For example, imageId 7 with URL ".../a.PNG?x=1" gives "7_<hash>.png".
            val cacheFileName = "${imageId}_${fileHash}$extension"
            val cacheFile = File(cacheDir, cacheFileName)

            // 删除同名旧文件
            if (cacheFile.exists()) cacheFile.delete()

            // If renameTo returns false, the file is copied with overwrite and the temporary file
            // is then removed.
            if (!tmpFile.renameTo(cacheFile)) {
                tmpFile.copyTo(cacheFile, overwrite = true)
                tmpFile.delete()
            }

            // 更新缓存索引
            val cacheManager = CacheManager(context)
            // The index entry is written only after the cache file is in place, using its final
            // path and size.
            cacheManager.updateCacheEntry(
                imageId,
                CacheManager.CacheEntry(
                    imageId = imageId,
                    localPath = cacheFile.absolutePath,
                    fileHash = fileHash,
                    fileSize = cacheFile.length(),
                    lastAccessedAt = System.currentTimeMillis(),
                    type = type
                )
            )

            Log.d(TAG, "后台下载完成：imageId=$imageId, size=${cacheFile.length()}")
            return Result.success()

        } catch (e: Exception) {
            Log.e(TAG, "后台下载失败：imageId=$imageId", e)
            // This also cleans up after the IllegalArgumentException that computeMD5 throws for an
            // unreadable file.
            if (tmpFile.exists()) tmpFile.delete()
            return Result.retry()
        }
    }

    private fun guessExtension(imageUrl: String, type: String): String {
        val lastPart = imageUrl.substringBefore("?").substringAfterLast("/")
        val dotIndex = lastPart.lastIndexOf('.')
        if (dotIndex > 0) {
            val ext = lastPart.substring(dotIndex).lowercase()
            if (ext in listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".mp4")) {
                return ext
            }
        }
        return if (type == "video") ".mp4" else ".jpg"
    }
}
