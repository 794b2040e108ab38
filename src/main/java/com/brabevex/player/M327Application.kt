/*
 * Runs startup setup in a fixed order and supplies the app-wide Coil image loader, sized from
 * device memory and performance profile. Memory-pressure callbacks empty the in-memory caches, the
 * loader's included.
 */
package com.brabevex.player

import android.app.Application
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class M327Application : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        Diag.install(this)
        PanelGuard.init(this)
        PerformanceProfile.detect(this)
        DeviceMemory.isLow(this)
        Tmdb.init(this)
        Thread {
            // runCatching keeps a cleanup failure from crashing this low-priority thread.
            runCatching { CatalogDiskCache.cleanTemporary(this) }
        }.apply { priority = Thread.MIN_PRIORITY }.start()
        Diag.event("app_start")
    }

    override fun newImageLoader(): ImageLoader {
        // Example: a 192 MB memory class gives 201,326,592 bytes, so about 30.2 MB at 0.15, or
        // 16.1 MB on low-memory devices.
        val memoryFraction = if (DeviceMemory.isLow(this)) 0.08 else 0.15
        val memoryBytes = DeviceMemory.memoryClassMb(this).toLong() * 1024L * 1024L
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes((memoryBytes * memoryFraction).toInt())
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(if (PerformanceProfile.isLowResource()) 0.015 else 0.025)
                    .build()
            }
            .crossfade(false)
            .build()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        clearMemoryCaches()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Moderate pressure in the foreground keeps caches; running-low, critical and every level
        // from UI hidden upward clear them.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_UI_HIDDEN) clearMemoryCaches()
    }

    private fun clearMemoryCaches() {
        HomeMemoryCache.trim()
        LiveChannelCache.clearMemory()
        XtreamApi.clearEpisodeCache()
        Coil.imageLoader(this).memoryCache?.clear()
    }
}
