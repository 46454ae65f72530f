package com.lannovex.app.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheWriter
import com.lannovex.app.model.Reel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Video Preload Manager – background video prefetcher.
 * Preloads the start of upcoming reel videos in the feed into the video cache
 * so playback can begin without waiting when the user swipes to the next video.
 */
object VideoPreloadManager {

    private const val TAG = "VideoPreloadManager"
    
    // Number of bytes downloaded up-front for each preloaded video (2 MB).
    private const val PRELOAD_BYTES_PER_VIDEO = 2L * 1024L * 1024L
    
    // Background scope running on IO thread
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // Map of currently running preload jobs (keyed by video URL)
    private val activePreloadJobs = ConcurrentHashMap<String, Job>()

    /**
     * Preloads the next set of upcoming reel video URLs into the disk cache.
     */
    fun preloadUpcomingReels(
        context: Context,
        reels: List<Reel>,
        currentIndex: Int,
        lookAheadCount: Int = 3 // Prefetch the next 3 reels ahead of the active index
    ) {
        // An empty feed or a negative index means there is no window to preload, so existing jobs
        // are left untouched.
        if (reels.isEmpty() || currentIndex < 0) return
        
        // 1. Identify upcoming reels in the feed array
        val upcomingIndexes = (1..lookAheadCount).map { currentIndex + it }
            .filter { it >= 0 && it < reels.size }
        
        // At the end of the feed nothing lies ahead. With currentIndex 8, size 10 and
        // lookAheadCount 3, only index 9 survives the filter.
        if (upcomingIndexes.isEmpty()) return
        
        val upcomingReels = upcomingIndexes.map { reels[it] }
        // A set, so a URL repeated within the window counts once.
        val upcomingUrls = upcomingReels.map { it.videoUrl }.toSet()
        
        // 2. Prune and cancel preload jobs that are no longer in the upcoming look-ahead window
        val keysToRemove = activePreloadJobs.keys.filter { !upcomingUrls.contains(it) }
        // Any job whose URL left the window is cancelled, including jobs started by
        // preloadSingleReel.
        keysToRemove.forEach { key ->
            activePreloadJobs.remove(key)?.cancel()
        }
        
        // 3. Start background downloader for each new upcoming reel
        upcomingReels.forEach { reel ->
            val url = reel.videoUrl
            // Blank URLs are skipped and never enter the job map.
            if (url.isNullOrBlank()) return@forEach
            
            // Prevent duplicating jobs for a URL that is already being preloaded
            if (activePreloadJobs.containsKey(url)) return@forEach
            
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    // Check if the first 512 KB of the video are already cached on disk
                    val cache = VideoCacheManager.getCache(context)
                    // Only the first 512 KB (524,288 bytes) is checked, a quarter of the 2,097,152
                    // bytes fetched. A partly cached start therefore skips the download.
                    if (cache.isCached(url, 0, 512L * 1024L)) {
                        // Start of the video is already in the cache
                        return@launch
                    }
                    
                    Log.d(TAG, "Preloading video bytes for reel [${reel.id}, ${reel.category}]: $url")
                    
                    // Build DataSpec targeting 2MB from byte position 0
                    val dataSpec = DataSpec.Builder()
                        .setUri(Uri.parse(url))
                        .setPosition(0L)
                        .setLength(PRELOAD_BYTES_PER_VIDEO)
                        .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                        .build()
                    
                    // Create a CacheDataSource linked to the shared cache
                    val cacheDataSource = VideoCacheManager.getCacheDataSourceFactory(context).createDataSource()
                    
                    // Reusable byte buffer for caching
                    val buffer = ByteArray(64 * 1024)
                    
                    // CacheWriter downloads the byte range in the background, saving it to the disk cache
                    CacheWriter(cacheDataSource, dataSpec, buffer, null).cache()
                    
                    Log.d(TAG, "Successfully pre-cached startup buffer for reel [${reel.id}]")
                } catch (e: Exception) {
                    // Failures are logged only. SupervisorJob keeps one failed job from cancelling
                    // its siblings.
                    Log.w(TAG, "Preload failed for ${reel.id}: ${e.message}")
                } finally {
                    // Runs on success, early return, failure or cancellation, freeing the URL so a
                    // later call can preload it again; a newer job stored for the URL stays.
                    activePreloadJobs.remove(url, coroutineContext.job)
                }
            }
            // This entry is what the containsKey guard and the pruning step rely on. It is stored
            // before the job starts, so a job that ends at once still removes it.
            activePreloadJobs[url] = job
            job.start()
        }
    }

    /**
     * Preloads the video of a single reel into the cache.
     */
    fun preloadSingleReel(context: Context, reel: Reel) {
        val url = reel.videoUrl
        if (url.isNullOrBlank() || activePreloadJobs.containsKey(url)) return
        
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val cache = VideoCacheManager.getCache(context)
                if (cache.isCached(url, 0, 512L * 1024L)) return@launch
                
                val dataSpec = DataSpec.Builder()
                    .setUri(Uri.parse(url))
                    .setPosition(0L)
                    .setLength(PRELOAD_BYTES_PER_VIDEO)
                    .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                    .build()
                
                val cacheDataSource = VideoCacheManager.getCacheDataSourceFactory(context).createDataSource()
                val buffer = ByteArray(64 * 1024)
                // cache() blocks this IO thread until the range is written or the source ends.
                CacheWriter(cacheDataSource, dataSpec, buffer, null).cache()
            } catch (_: Exception) {
                // Ignore preload failures for individual reels
            } finally {
                activePreloadJobs.remove(url, coroutineContext.job)
            }
        }
        activePreloadJobs[url] = job
        job.start()
    }
}
