/*
 * Keeps the app's reel feed in a StateFlow. It is first seeded from a JSON cache or one built-in
 * reel, then replaced by the catalog and comment counts fetched from a Supabase REST backend on an
 * IO coroutine. Fetched rows are kept in rawCatalogReels and handed to FeedRecommendationEngine,
 * which orders the feed for the active category and re-ranks the part not yet played. Likes, saves
 * and comments change the flow at once by mapping a copy of the list, record an interaction
 * signal, and then send an HTTP request whose failure is only logged. Comments live in a per-reel
 * in-memory map; server fetches overwrite it and local adds go to its front.
 */
package com.lannovex.app.data

import android.util.Log
import com.lannovex.app.model.Comment
import com.lannovex.app.model.Creator
import com.lannovex.app.model.Reel
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both constructor arguments fall back to JVM system properties and then to fixed strings. Every
 * request below sends the key as both the apikey header and a Bearer token.
 */
class SupabaseReelRepository(
    private val supabaseUrl: String = System.getProperty("lannovex.supabase.url") ?: "https://supabase-project.example",
    private val supabaseAnonKey: String = System.getProperty("lannovex.supabase.key") ?: "YOUR_SUPABASE_ANON_KEY"
) : ReelRepository {

    /**
     * Shown when no usable cache exists. fetchReelsFromSupabase compares the live feed to this
     * list by equality to decide whether the feed is still this fallback, so editing its contents
     * changes that check. isLiked is read from AuthRepository only once, when the repository is
     * built.
     */
    private val defaultRealReels = listOf(
        Reel(
            id = "88",
            videoUrl = "https://media.example/uploads/videos/reel_1788674242_fa8e698f.mp4",
            thumbnailUrl = "",
            caption = "A soothing voice for your soul. ✨",
            category = "recitation",
            creator = Creator(
                id = "creator_lannovex",
                username = "lannovex",
                displayName = "Lannovex",
                avatarUrl = "",
                isVerified = true
            ),
            likeCount = 1,
            commentCount = 0,
            // Dynamic persistent state
            isLiked = AuthRepository.isReelLiked("88"),
            isSaved = false
        )
    )

    /**
     * Starts at "for_you", the only value for which reRankUpcomingReels does anything.
     * setCategoryFilter is the only writer.
     */
    override var currentCategoryFilter: String = "for_you"
        private set
    
    // Store the raw catalog fetched from Supabase; filled on the IO thread while the main thread reads it
    private val rawCatalogReels = java.util.concurrent.CopyOnWriteArrayList<Reel>()
    
    /**
     * Every feed change in this class replaces the whole list, either by assigning value or
     * through update. Collectors of reelsFlow therefore always see a complete new list.
     */
    private val _reels = MutableStateFlow<List<Reel>>(emptyList())
    override val reelsFlow: Flow<List<Reel>> = _reels.asStateFlow()

    // Dynamic comments map storing loaded comments per reel id
    private val commentsMap = mutableMapOf<String, MutableList<Comment>>()

    // Lazy loading offset/limits state
    private var currentOffset = 0
    /**
     * pageSize and currentOffset become the limit and offset of the reels query, so one fetch
     * brings at most 500 rows.
     */
    private val pageSize = 500
    private var isLastPage = false
    /**
     * Set while loadMoreReels runs, so that a second call arriving meanwhile returns at once.
     */
    private var isLoadingMore = false

    /**
     * The cache is read synchronously so that the flow has data before any network reply. The
     * fetch then runs in the background and overwrites it.
     */
    init {
        // Load cached reels from AuthRepository, falling back to the default reel
        val cachedReels = loadCachedReels()
        // A successful cache load has already filled rawCatalogReels, so setCategoryFilter and
        // loadMoreReels work before the network answers.
        if (cachedReels.isNotEmpty()) {
            _reels.value = cachedReels
        } else {
            _reels.value = defaultRealReels
        }

        // Fetch real data from Supabase REST in background
        CoroutineScope(Dispatchers.IO).launch {
            // The returned list is dropped because the fetch writes its result into _reels itself.
            fetchReelsFromSupabase()
        }
    }

    /**
     * Rebuilds from the raw catalog, not from the current feed, so any re-ranking or appended
     * reels are replaced. With an empty catalog only the filter is stored, and the next successful
     * fetch applies it.
     */
    override fun setCategoryFilter(category: String) {
        currentCategoryFilter = category
        if (rawCatalogReels.isNotEmpty()) {
            val personalizedFeed = FeedRecommendationEngine.buildPersonalizedFeed(rawCatalogReels, currentCategoryFilter)
            _reels.value = personalizedFeed
        }
    }

    /**
     * Passes straight through to FeedRecommendationEngine. The like, save and comment paths below
     * call this with fixed watched and total durations of 15000 and 20000 ms.
     */
    override fun recordReelInteraction(
        reel: Reel,
        watchedDurationMs: Long,
        totalDurationMs: Long,
        isLiked: Boolean,
        isSaved: Boolean,
        isCommented: Boolean
    ) {
        FeedRecommendationEngine.trackReelInteraction(
            reel = reel,
            watchedDurationMs = watchedDurationMs,
            totalVideoDurationMs = totalDurationMs,
            isLiked = isLiked,
            isSaved = isSaved,
            isCommented = isCommented
        )
    }

    /**
     * Only the "for_you" feed is re-ranked. Other categories keep the order buildPersonalizedFeed
     * gave them.
     */
    override fun reRankUpcomingReels(currentIndex: Int) {
        if (currentCategoryFilter != "for_you") return
        
        val currentFeedList = _reels.value
        // Example: with 5 reels and currentIndex 2, indices 0–2 are kept and 3–4 are ranked. With
        // currentIndex 4 there is nothing after it, so the method returns.
        if (currentIndex < 0 || currentIndex >= currentFeedList.size - 1) return
        
        // Preserve already played and current reels
        val historyAndCurrent = currentFeedList.subList(0, currentIndex + 1)
        
        // Upcoming pool
        val upcomingPool = currentFeedList.subList(currentIndex + 1, currentFeedList.size)
        
        // Rank upcoming pool
        val rankedUpcomingPool = FeedRecommendationEngine.reRankUpcomingPool(upcomingPool, rawCatalogReels)
        
        // An empty ranking leaves the feed as it was, so the engine can never shrink the feed to
        // the played reels alone.
        if (rankedUpcomingPool.isNotEmpty()) {
            _reels.value = historyAndCurrent + rankedUpcomingPool
        }
    }

    /**
     * Rebuilds Reels from the JSON that fetchReelsFromSupabase caches, using the same field names
     * as the server rows. A blank cache, a parse error or an unusable list all yield an empty
     * list, which makes init use the default reel.
     */
    private fun loadCachedReels(): List<Reel> {
        val cachedJson = AuthRepository.getCachedReelsJson()
        if (!cachedJson.isNullOrBlank()) {
            try {
                val jsonArray = org.json.JSONArray(cachedJson)
                val parsedList = mutableListOf<Reel>()
                // Rows without a video_url are skipped, matching the network parser.
                for (i in 0 until jsonArray.length()) {
                    val reelObj = jsonArray.getJSONObject(i)
                    val id = reelObj.optString("id", "")
                    val creatorName = reelObj.optString("creator", "lannovex")
                    val caption = reelObj.optString("caption", "")
                    val ayah = reelObj.optString("ayah", "")
                    val videoUrl = reelObj.optString("video_url", "")
                    val posterUrl = reelObj.optString("poster_url", "")
                    val category = reelObj.optString("category", "recitation")
                    val likesCount = reelObj.optInt("likes", 0)

                    // Example: caption "Peace" and ayah "2:255" give "Peace\n\n📖 2:255". The cache
                    // writer stores no "ayah", so a cached caption is not extended twice.
                    val combinedCaption = if (ayah.isNotBlank()) "$caption\n\n📖 $ayah" else caption

                    if (videoUrl.isNotBlank()) {
                        parsedList.add(
                            Reel(
                                id = id,
                                videoUrl = videoUrl,
                                thumbnailUrl = posterUrl,
                                caption = combinedCaption,
                                category = category,
                                creator = Creator(
                                    id = "creator_$creatorName",
                                    username = creatorName,
                                    displayName = creatorName.replaceFirstChar { it.uppercase() },
                                    avatarUrl = posterUrl.ifBlank { "https://images.unsplash.com/photo-1564769625905-50e93615e769?w=800&auto=format&fit=crop&q=80" },
                                    isVerified = true
                                ),
                                likeCount = likesCount,
                                commentCount = reelObj.optInt("comments_count", 0),
                                isLiked = AuthRepository.isReelLiked(id),
                                isSaved = false
                            )
                        )
                    }
                }
                // A cached list that holds a reel with id "4" or "3" is not used at all, and the
                // default reel is shown instead.
                if (parsedList.isNotEmpty() && parsedList.none { it.id == "4" || it.id == "3" }) {
                    rawCatalogReels.clear()
                    rawCatalogReels.addAll(parsedList)
                    // rawCatalogReels is replaced before the feed is built, so later filter
                    // changes work from this same catalog.
                    return FeedRecommendationEngine.buildPersonalizedFeed(parsedList, currentCategoryFilter)
                }
            } catch (e: Exception) {
                // A malformed cache is only logged. The method then falls through to the empty
                // result.
                Log.e("SupabaseRepo", "Failed to parse cached reels: ${e.message}")
            }
        }
        return emptyList()
    }

    /**
     * Counts comments per reel, fetches up to pageSize reels, rebuilds the feed, and writes the
     * raw rows back to the cache. It returns whatever _reels holds at the end, so on any failure
     * the caller gets the previous feed unchanged.
     */
    private suspend fun fetchReelsFromSupabase(): List<Reel> = withContext(Dispatchers.IO) {
        val commentCountsMap = mutableMapOf<String, Int>()
        try {
            // Selecting only reel_id returns one small row per comment. The rows are counted on
            // the client.
            val countsUrl = "$supabaseUrl/rest/v1/comments?select=reel_id"
            val countsUrlObj = java.net.URL(countsUrl)
            val countsConn = countsUrlObj.openConnection() as java.net.HttpURLConnection
            countsConn.requestMethod = "GET"
            countsConn.setRequestProperty("apikey", supabaseAnonKey)
            countsConn.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            countsConn.connectTimeout = 3000
            countsConn.readTimeout = 3000

            // A non-2xx reply leaves the map empty, and the per-reel fallbacks below then apply.
            if (countsConn.responseCode in 200..299) {
                val countsResponseStr = countsConn.inputStream.bufferedReader().use { it.readText() }
                val countsJsonArray = org.json.JSONArray(countsResponseStr)
                for (i in 0 until countsJsonArray.length()) {
                    val commentObj = countsJsonArray.getJSONObject(i)
                    val reelId = commentObj.optString("reel_id", "")
                    if (reelId.isNotBlank()) {
                        // Example: rows with reel_id "7", "7", "9" give {7=2, 9=1}. A reel with no
                        // comments gets no entry at all.
                        commentCountsMap[reelId] = (commentCountsMap[reelId] ?: 0) + 1
                    }
                }
            }
        } catch (e: Exception) {
            // A failed count request does not stop the reels request below.
            Log.w("SupabaseRepo", "Comment counts prefetch: ${e.message}")
        }

        try {
            // Newest ids first. limit and offset come from pageSize and currentOffset.
            val urlString = "$supabaseUrl/rest/v1/reels?select=*&order=id.desc&limit=$pageSize&offset=$currentOffset"
            val url = java.net.URL(urlString)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("apikey", supabaseAnonKey)
            connection.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 4000
            connection.readTimeout = 4000

            // A non-2xx reply changes nothing except a log line. The cache and the feed stay as
            // they were.
            if (connection.responseCode in 200..299) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseString = reader.readText()
                reader.close()
                val jsonArray = JSONArray(responseString)
                val parsedList = mutableListOf<Reel>()

                for (i in 0 until jsonArray.length()) {
                    val reelObj = jsonArray.getJSONObject(i)
                    // A row without an id gets the current time in milliseconds as its id. That id
                    // is then used for the like lookup and for comment matching.
                    val id = reelObj.optString("id", System.currentTimeMillis().toString())
                    val creatorName = reelObj.optString("creator", "lannovex")
                    val caption = reelObj.optString("caption", "")
                    val ayah = reelObj.optString("ayah", "")
                    val videoUrl = reelObj.optString("video_url", "")
                    val posterUrl = reelObj.optString("poster_url", "")
                    val likesCount = reelObj.optInt("likes", 0)
                    val category = reelObj.optString("category", "recitation")

                    val combinedCaption = if (ayah.isNotBlank()) "$caption\n\n📖 $ayah" else caption

                    if (videoUrl.isNotBlank()) {
                        // The server count wins. A reel missing from it falls back to the number
                        // of comments loaded into commentsMap, then to 0.
                        val commentCount = commentCountsMap[id] ?: commentsMap[id]?.size ?: 0
                        parsedList.add(
                            Reel(
                                id = id,
                                videoUrl = videoUrl,
                                thumbnailUrl = posterUrl,
                                caption = combinedCaption,
                                category = category,
                                creator = Creator(
                                    id = "creator_$creatorName",
                                    username = creatorName,
                                    displayName = creatorName.replaceFirstChar { it.uppercase() },
                                    avatarUrl = if (posterUrl.isNotBlank()) posterUrl else "https://images.unsplash.com/photo-1564769625905-50e93615e769?w=800&auto=format&fit=crop&q=80",
                                    isVerified = true
                                ),
                                likeCount = likesCount,
                                commentCount = commentCount,
                                isLiked = AuthRepository.isReelLiked(id),
                                isSaved = false
                            )
                        )
                    }
                }

                // An empty reply leaves the feed and the cache untouched.
                if (parsedList.isNotEmpty()) {
                    rawCatalogReels.clear()
                    rawCatalogReels.addAll(parsedList)
                    
                    val currentFeedList = _reels.value
                    val newPersonalizedFeed = FeedRecommendationEngine.buildPersonalizedFeed(rawCatalogReels, currentCategoryFilter)
                    
                    // The session head is kept only when the feed already holds real data. A feed
                    // that is empty or still the fallback is simply replaced.
                    if (currentFeedList.isNotEmpty() && currentFeedList != defaultRealReels) {
                        // Preserve the head of the active session
                        val currentHead = currentFeedList.firstOrNull()
                        if (currentHead != null) {
                            // Example: live feed [A, B, C] and new feed [C, A, D] give [A′, C, D],
                            // where A′ is the freshly parsed A. If A is no longer in the reply,
                            // the old A is kept.
                            val updatedHead = parsedList.find { it.id == currentHead.id } ?: currentHead
                            val filteredNewFeed = newPersonalizedFeed.filter { it.id != updatedHead.id }
                            // This keeps the reel the user is watching at index 0, so a fetch that
                            // lands mid-session does not change the current item.
                            _reels.value = listOf(updatedHead) + filteredNewFeed
                        } else {
                            _reels.value = newPersonalizedFeed
                        }
                    } else {
                        _reels.value = newPersonalizedFeed
                    }
                    
                    // Only reset here and in getReels.
                    isLastPage = false // Let offset loading progress
                    
                    // Cache parsed raw items locally
                    val cacheArray = JSONArray()
                    // The cache stores the combined caption, the username and the thumbnail.
                    // loadCachedReels reads these back under the same keys.
                    for (reel in parsedList) {
                        val cacheObj = JSONObject()
                        cacheObj.put("id", reel.id)
                        cacheObj.put("creator", reel.creator.username)
                        cacheObj.put("caption", reel.caption)
                        cacheObj.put("category", reel.category)
                        cacheObj.put("video_url", reel.videoUrl)
                        cacheObj.put("poster_url", reel.thumbnailUrl)
                        cacheObj.put("likes", reel.likeCount)
                        cacheObj.put("comments_count", reel.commentCount)
                        cacheArray.put(cacheObj)
                    }
                    // Persisted through AuthRepository, so the next start shows this list before
                    // any network reply.
                    AuthRepository.setCachedReelsJson(cacheArray.toString())
                } else {
                    // An empty page sets isLastPage to true.
                    isLastPage = true
                }
            } else {
                // Non-2xx statuses are logged with their code only, and the response body is not
                // read.
                Log.w("SupabaseRepo", "Supabase returned status ${connection.responseCode}")
            }
        } catch (e: Exception) {
            // Any IO or JSON error is logged, and the feed keeps its previous value.
            Log.e("SupabaseRepo", "Error fetching reels from Supabase: ${e.message}", e)
        }

        // The feed after the update, or the previous feed if nothing was applied.
        _reels.value
    }

    /**
     * Resets the paging state, then runs the fetch on the caller's coroutine, which moves to the
     * IO dispatcher inside.
     */
    override suspend fun getReels(): List<Reel> {
        currentOffset = 0
        isLastPage = false
        return fetchReelsFromSupabase()
    }

    override suspend fun loadMoreReels() {
        // Returns when a load is already in progress or no catalog has arrived yet.
        if (isLoadingMore || rawCatalogReels.isEmpty()) return
        isLoadingMore = true
        
        try {
            // Builds the feed from the whole stored catalog and appends it after the reels already
            // shown.
            val allReels = FeedRecommendationEngine.buildPersonalizedFeed(rawCatalogReels, currentCategoryFilter)
            if (allReels.isNotEmpty()) {
                _reels.update { currentList ->
                    currentList + allReels
                }
            }
        } catch (e: Exception) {
            Log.e("SupabaseRepo", "loadMoreReels error: ${e.message}")
        } finally {
            // Cleared in finally, so a throw inside the engine does not block later calls.
            isLoadingMore = false
        }
    }

    /**
     * Flips the like locally, persists it, records the signal, then patches the backend count in
     * the background. It returns null, and sends nothing, when reelId is not in the current feed.
     */
    override suspend fun toggleLike(reelId: String): Reel? {
        var updatedReel: Reel? = null
        _reels.update { currentList ->
            currentList.map { reel ->
                if (reel.id == reelId) {
                    // Example: likeCount 0 with isLiked true becomes isLiked false and stays at 0
                    // because of coerceAtLeast. likeCount 4 with isLiked false becomes 5.
                    val newLiked = !reel.isLiked
                    updatedReel = reel.copy(
                        likeCount = if (newLiked) reel.likeCount + 1 else (reel.likeCount - 1).coerceAtLeast(0),
                        isLiked = newLiked
                    )
                    // Persisting here makes the like state survive a restart. The parsers above
                    // and the default reel read it back through isReelLiked.
                    AuthRepository.setReelLiked(reelId, newLiked)
                    updatedReel!!
                } else {
                    reel
                }
            }
        }
        
        // Runs only if a matching reel was found in the map above.
        updatedReel?.let {
            // Record interaction signal
            recordReelInteraction(it, 15000L, 20000L, isLiked = it.isLiked, isSaved = it.isSaved)
            
            // Patch Supabase cloud backend
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // A numeric id is written as a number, so "0088" is sent as eq.88. Any other
                    // id goes into the query unchanged.
                    val numericId = reelId.toLongOrNull()
                    val patchUrlString = if (numericId != null) {
                        "$supabaseUrl/rest/v1/reels?id=eq.$numericId"
                    } else {
                        "$supabaseUrl/rest/v1/reels?id=eq.$reelId"
                    }
                    val patchUrl = java.net.URL(patchUrlString)
                    val patchConn = patchUrl.openConnection() as java.net.HttpURLConnection
                    patchConn.requestMethod = "PATCH"
                    patchConn.setRequestProperty("apikey", supabaseAnonKey)
                    patchConn.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
                    patchConn.setRequestProperty("Content-Type", "application/json")
                    patchConn.setRequestProperty("Prefer", "return=minimal")
                    patchConn.doOutput = true
                    val patchBody = JSONObject()
                    // The new count is the backend's current value plus or minus one, not the
                    // local count. Example: backend 10 and now liked gives 11. Backend 0 and now
                    // unliked gives -1, which is coerced to 0.
                    patchBody.put("likes", (backendLikes(patchUrlString) + if (it.isLiked) 1 else -1).coerceAtLeast(0))
                    java.io.OutputStreamWriter(patchConn.outputStream).use { writer ->
                        writer.write(patchBody.toString())
                    }
                    // Reading responseCode makes HttpURLConnection send the request and wait for
                    // the reply. The code is only logged.
                    val code = patchConn.responseCode
                    Log.d("SupabaseRepo", "PATCH likes response: $code")
                } catch (e: Exception) {
                    Log.w("SupabaseRepo", "Like patch failed: ${e.message}")
                }
            }
        }
        return updatedReel
    }

    /**
     * A one-way like, for example a double tap. A reel already liked is returned unchanged, with
     * no count change, signal or request. An id not in the feed returns null.
     */
    override suspend fun likeReel(reelId: String): Reel? {
        var updatedReel: Reel? = null
        var wasLiked = false
        _reels.update { currentList ->
            currentList.map { reel ->
                if (reel.id == reelId) {
                    if (!reel.isLiked) {
                        updatedReel = reel.copy(likeCount = reel.likeCount + 1, isLiked = true)
                        wasLiked = true
                        AuthRepository.setReelLiked(reelId, true)
                        updatedReel!!
                    } else {
                        updatedReel = reel
                        reel
                    }
                } else {
                    reel
                }
            }
        }
        
        // wasLiked is true only when this call turned the like on.
        if (wasLiked && updatedReel != null) {
            recordReelInteraction(updatedReel!!, 15000L, 20000L, isLiked = true, isSaved = updatedReel!!.isSaved)
            
            // Sync backend if liked
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val numericId = reelId.toLongOrNull()
                    val patchUrlString = if (numericId != null) {
                        "$supabaseUrl/rest/v1/reels?id=eq.$numericId"
                    } else {
                        "$supabaseUrl/rest/v1/reels?id=eq.$reelId"
                    }
                    val url = java.net.URL(patchUrlString)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "PATCH"
                    conn.setRequestProperty("apikey", supabaseAnonKey)
                    conn.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Prefer", "return=minimal")
                    conn.doOutput = true

                    val payload = JSONObject()
                    // The backend's current count plus one. A failed read in backendLikes throws,
                    // and the catch below turns that into a warning with no PATCH sent.
                    payload.put("likes", backendLikes(patchUrlString) + 1)

                    java.io.OutputStreamWriter(conn.outputStream).use { writer ->
                        writer.write(payload.toString())
                    }
                    // Reading the code forces the request to be sent. Its value is discarded.
                    conn.responseCode
                } catch (e: Exception) {
                    Log.w("SupabaseRepo", "Double-tap like patch failed: ${e.message}")
                }
            }
        }
        return updatedReel
    }

    /** The reel's like count as the backend holds it now, which other users' likes have raised. */
    private fun backendLikes(reelUrl: String): Int {
        // Adds a column filter to the PATCH URL, for example ".../reels?id=eq.88&select=likes". No
        // timeouts are set on this connection.
        val conn = java.net.URL("$reelUrl&select=likes").openConnection() as java.net.HttpURLConnection
        conn.setRequestProperty("apikey", supabaseAnonKey)
        conn.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        // An empty array, meaning no matching reel, makes getJSONObject(0) throw. A row without
        // likes reads as 0.
        return JSONArray(text).getJSONObject(0).optInt("likes", 0)
    }

    /**
     * The save state lives only in the flow: it is neither persisted nor sent to the backend, and
     * fetched or cached reels start with isSaved false again. Returns null when the id is not in
     * the feed.
     */
    override suspend fun toggleSave(reelId: String): Reel? {
        var updatedReel: Reel? = null
        _reels.update { currentList ->
            currentList.map { reel ->
                if (reel.id == reelId) {
                    updatedReel = reel.copy(isSaved = !reel.isSaved)
                    updatedReel!!
                } else {
                    reel
                }
            }
        }
        
        updatedReel?.let {
            recordReelInteraction(it, 15000L, 20000L, isLiked = it.isLiked, isSaved = it.isSaved)
        }
        return updatedReel
    }

    /**
     * Fetches comments newest first, stores them in commentsMap, syncs the reel's commentCount
     * with the result, and returns a copy. On a non-2xx reply or an error it returns a copy of the
     * stored comments, or an empty list.
     */
    override suspend fun getComments(reelId: String): List<Comment> = withContext(Dispatchers.IO) {
        try {
            // The reel id goes into the filter as given, so a non-numeric id is sent as text.
            val urlString = "$supabaseUrl/rest/v1/comments?reel_id=eq.$reelId&select=*&order=created_at.desc"
            val url = java.net.URL(urlString)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("apikey", supabaseAnonKey)
            connection.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 3000
            connection.readTimeout = 3000

            if (connection.responseCode in 200..299) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseString = reader.readText()
                reader.close()
                val jsonArray = JSONArray(responseString)
                val parsedComments = mutableListOf<Comment>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // A row without an id gets the current time in milliseconds. toggleCommentLike
                    // and reportComment then match on that value.
                    val commentId = obj.optString("id", System.currentTimeMillis().toString())
                    val author = obj.optString("author", "Guest User")
                    val commentText = obj.optString("comment_text", "")
                    val likeCount = obj.optInt("likes", 0)

                    parsedComments.add(
                        Comment(
                            id = commentId,
                            reelId = reelId,
                            authorName = author,
                            authorAvatarUrl = "",
                            text = commentText,
                            timestamp = "Recently",
                            likeCount = likeCount,
                            isLiked = false
                        )
                    )
                }
                // Replaces the stored list wholesale, including comments added locally by
                // addComment.
                commentsMap[reelId] = parsedComments
                
                // Sync comment count in the feed
                _reels.update { currentList ->
                    currentList.map { reel ->
                        if (reel.id == reelId) {
                            // The count becomes the number of rows fetched, replacing the value
                            // set by the reel fetch.
                            reel.copy(commentCount = parsedComments.size)
                        } else {
                            reel
                        }
                    }
                }
                // A copy, as the fallback below returns: later adds to commentsMap must not show up
                // in the list a caller already holds.
                return@withContext parsedComments.toList()
            }
        } catch (e: Exception) {
            // Errors fall through to the in-memory copy.
            Log.w("SupabaseRepo", "Comments fetch error: ${e.message}")
        }

        // Fallback to memory
        commentsMap[reelId]?.toList() ?: emptyList()
    }

    /**
     * Adds the comment locally first and returns it whether or not the POST succeeds. The id is
     * "c_" plus the current milliseconds.
     */
    override suspend fun addComment(reelId: String, text: String, guestName: String): Comment = withContext(Dispatchers.IO) {
        val newComment = Comment(
            id = "c_${System.currentTimeMillis()}",
            reelId = reelId,
            authorName = guestName,
            authorAvatarUrl = "",
            text = text,
            timestamp = "Just now",
            likeCount = 0,
            isLiked = false
        )

        val list = commentsMap.getOrPut(reelId) { mutableListOf() }
        // Inserted at index 0 so the local list stays newest first, like the server order in
        // getComments.
        list.add(0, newComment)

        _reels.update { currentList ->
            currentList.map { reel ->
                if (reel.id == reelId) {
                    // The count is raised even if the POST below fails. A later getComments resets
                    // it to the server's number.
                    val updatedReel = reel.copy(commentCount = reel.commentCount + 1)
                    // Record positive signal
                    recordReelInteraction(updatedReel, 15000L, 20000L, isLiked = updatedReel.isLiked, isSaved = updatedReel.isSaved, isCommented = true)
                    updatedReel
                } else {
                    reel
                }
            }
        }

        // Sync backend
        try {
            val numericId = reelId.toLongOrNull()
            val urlString = "$supabaseUrl/rest/v1/comments"
            val url = java.net.URL(urlString)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("apikey", supabaseAnonKey)
            connection.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Prefer", "return=minimal")
            connection.doOutput = true

            val postBody = JSONObject()
            // reel_id is only sent for numeric ids. For any other id the row is posted without it.
            if (numericId != null) {
                postBody.put("reel_id", numericId)
            }
            postBody.put("author", guestName)
            postBody.put("user_type", "Guest")
            postBody.put("comment_text", text)
            postBody.put("likes", 0)
            
            java.io.OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(postBody.toString())
            }
            // Reading the code sends the request. A non-2xx reply is not logged or treated as a
            // failure.
            connection.responseCode
        } catch (e: Exception) {
            Log.w("SupabaseRepo", "Add comment to cloud failed: ${e.message}")
        }

        newComment
    }

    /**
     * In-memory only: nothing is sent to the backend. Returns null when the reel's comments were
     * never loaded or added, or when no comment has that id.
     */
    override suspend fun toggleCommentLike(reelId: String, commentId: String): Comment? {
        val list = commentsMap[reelId] ?: return null
        val index = list.indexOfFirst { it.id == commentId }
        if (index != -1) {
            val comment = list[index]
            val isLiked = !comment.isLiked
            val updated = comment.copy(
                likeCount = if (isLiked) comment.likeCount + 1 else (comment.likeCount - 1).coerceAtLeast(0),
                isLiked = isLiked
            )
            // Written back in place, so getComments' fallback and later toggles see the new state
            // until the next fetch overwrites the list.
            list[index] = updated
            return updated
        }
        return null
    }

    /**
     * Hides the comment locally, lowers the reel's count, then posts a report row. It returns true
     * in every case, including when the comment is not found or the POST fails.
     */
    override suspend fun reportComment(reelId: String, commentId: String, reason: String, reporterId: String): Boolean = withContext(Dispatchers.IO) {
        // Does nothing when the reel has no stored comments.
        commentsMap[reelId]?.removeAll { it.id == commentId }
        _reels.update { currentList ->
            currentList.map { reel ->
                if (reel.id == reelId) {
                    // Lowered even when no comment was removed above. coerceAtLeast keeps a count
                    // of 0 at 0.
                    reel.copy(commentCount = (reel.commentCount - 1).coerceAtLeast(0))
                } else {
                    reel
                }
            }
        }
        try {
            val urlString = "$supabaseUrl/rest/v1/comment_reports"
            val url = java.net.URL(urlString)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("apikey", supabaseAnonKey)
            connection.setRequestProperty("Authorization", "Bearer $supabaseAnonKey")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Prefer", "return=minimal")
            connection.doOutput = true
            connection.connectTimeout = 4000
            connection.readTimeout = 4000

            val body = JSONObject()
            body.put("comment_id", commentId)
            body.put("reel_id", reelId)
            body.put("reason", reason)
            body.put("reporter_id", reporterId)
            
            java.io.OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(body.toString())
            }
            // Reading the code sends the request. The status itself is ignored.
            connection.responseCode
        } catch (e: Exception) {
            Log.w("SupabaseRepo", "Comment report backend log: ${e.message}")
        }
        // Always true, so callers cannot tell a failed report from a stored one.
        true
    }
}
