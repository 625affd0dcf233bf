package com.xiaomi.tvdisplay.util

import java.io.File
import java.security.MessageDigest

/**
 * 哈希计算工具类
 *
 * 提供文件 MD5 计算能力，用于缓存文件完整性校验。
 */
object HashUtil {

    /**
     * 计算文件的 MD5 哈希值
     *
     * 使用 8KB 缓冲区流式读取。
     *
     * @param file 待计算哈希的目标文件
     * @return 32 字符的十六进制 MD5 哈希字符串
     * @throws IllegalArgumentException 当文件不存在或不可读时抛出
     */
    fun computeMD5(file: File): String {
        require(file.exists() && file.canRead()) {
            "File does not exist or cannot be read: ${file.absolutePath}"
        }

        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().buffered(8192).use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read returns -1 only at end of stream; only the first bytesRead bytes of the buffer
            // are fed to the digest.
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }

        // Masking with 0xff turns a negative byte such as -1 into 255, so "%02x" gives "ff" and
        // every byte is two characters, 32 in all.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
