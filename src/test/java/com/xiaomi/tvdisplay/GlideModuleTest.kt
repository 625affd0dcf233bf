package com.xiaomi.tvdisplay

import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class GlideModuleTest : DisplayMediaTestRig() {

    @Test
    fun slideshowImagesLoadThroughTheAppGlideModule() {
        val activity = startDisplay(heartbeat(task(1, "/a.png")))
        waitUntil("the loaded image") {
            (activity.pageHolder(0) as? DisplayActivity.MediaPagerAdapter.ImageViewHolder)?.imageView?.drawable is BitmapDrawable
        }
        // The module's default options reach every request.
        assertEquals(30_000, Glide.with(activity).load("/x").options.get(HttpGlideUrlLoader.TIMEOUT))
        // Its disk cache (once sized 0, which failed every load) keeps what was loaded.
        val diskCache = File(activity.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)
        waitUntil("a disk cache entry") { diskCache.list().orEmpty().any { !it.startsWith("journal") } }
    }
}
