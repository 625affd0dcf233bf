/*
 * Sets Glide's global configuration. The memory cache is sized to half a screen and the bitmap
 * pool to one screen, both computed by MemorySizeCalculator for this device. The disk cache lives
 * in the internal cache directory. Every request decodes to ARGB_8888 and times out after 30
 * seconds.
 */
package com.xiaomi.tvdisplay

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

/**
 * Glide自定义配置
 */
class TVDisplayGlideModule : AppGlideModule() {

    companion object {
        private const val TAG = "TVDisplayGlideModule"
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 内存缓存：0.5屏
        val memoryCacheSize = MemorySizeCalculator.Builder(context)
            .setMemoryCacheScreens(0.5f)
            .build()
            .memoryCacheSize
        builder.setMemoryCache(LruResourceCache(memoryCacheSize.toLong()))

        // Bitmap池：屏幕的1倍
        val bitmapPoolSize = MemorySizeCalculator.Builder(context)
            .setBitmapPoolScreens(1.0f)
            .build()
            .bitmapPoolSize
        builder.setBitmapPool(LruBitmapPool(bitmapPoolSize.toLong()))

        // 磁盘缓存：内部缓存目录，Glide 默认大小（250MB）
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE.toLong()))

        // 默认请求选项
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .timeout(30000)
        )
    }

    /**
     * Returning false skips scanning the manifest for older Glide module entries, so only this
     * module's options apply.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
