/*
 * Lazily creates a single SimpleCache under the app's cache directory. It hands out
 * CacheDataSource factories that read through that cache from HTTP. Media3 allows only one
 * SimpleCache per folder, so getCache is synchronized and reuses the stored instance.
 */
package com.lannovex.app.util

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The one disk cache of reel videos for the process, shared by the player and the preloader.
 */
object VideoCacheManager {
    /**
     * 256 MiB is 268,435,456 bytes. Past that, the least recently used cached data is evicted.
     */
    private const val MAX_CACHE_BYTES = 256L * 1024L * 1024L

    private var cache: SimpleCache? = null

    @Synchronized
    fun getCache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.applicationContext.cacheDir, "reel_videos"),
        LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { cache = it }

    fun getCacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}
