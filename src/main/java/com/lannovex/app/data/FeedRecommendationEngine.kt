/*
 * Keeps an in-memory preference model for three reel categories (recitation, tarjuma, bayan),
 * saves it to SharedPreferences, and uses it to order reel lists. init must run first: until it
 * binds prefs, persist writes nothing and the defaults below are used. trackReelInteraction
 * changes affinities, the Urdu-skip counter and the seen set from watch time and engagement.
 * buildPersonalizedFeed and reRankUpcomingPool both turn the affinities into a recitation weight
 * and an Urdu weight, then draw reels from per-category pools with one random roll per step. All
 * state lives in this object, so every caller shares it.
 */
package com.lannovex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.lannovex.app.model.Reel
import java.util.Locale
import kotlin.random.Random

object FeedRecommendationEngine {
    private const val TAG = "FeedRecEngine"
    private const val PREFS_NAME = "lannovex_rec_prefs"
    
    /**
     * With these defaults the recitation share is 8.0 / 11.5 ≈ 0.696, just under 0.7, so both
     * mixers clamp recWeight to 0.7.
     */
    private var affinityRecitation = 8.0f
    private var affinityTarjuma = 2.0f
    private var affinityBayan = 1.5f
    /**
     * Cleared after two Urdu fast skips and set again by deep engagement with tarjuma or bayan;
     * this object reads it only through isUrduUser.
     */
    private var isUrduAudience = true
    private var totalReelsWatched = 0
    /**
     * Counts fast skips of tarjuma and bayan reels and is reset to 0 by deep engagement with
     * either. At 2 or more, both mixers force recWeight to 0.98 and stop choosing Urdu reels by
     * weight.
     */
    private var consecutiveUrduSkips = 0
    
    // IDs of reels that have already been watched or interacted with, in insertion order
    private val seenReelIds = mutableSetOf<String>()
    
    /**
     * Stays null until init, which makes persist a no-op before then.
     */
    private var prefs: SharedPreferences? = null

    private const val KEY_AFFINITY_REC = "affinity_recitation"
    private const val KEY_AFFINITY_TAR = "affinity_tarjuma"
    private const val KEY_AFFINITY_BAY = "affinity_bayan"
    private const val KEY_IS_URDU_AUDIENCE = "is_urdu_audience"
    private const val KEY_TOTAL_WATCHED = "total_reels_watched"
    private const val KEY_URDU_PROBES_SKIPPED = "urdu_probes_skipped"
    private const val KEY_SEEN_REEL_IDS = "seen_reel_ids_set"

    fun init(context: Context) {
        // Later calls are ignored, so stored values never overwrite state that has changed in
        // memory since the first load.
        if (prefs != null) return
        // The application context is used so this long-lived object does not hold a reference to
        // the caller's context.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs?.let { sp ->
            affinityRecitation = sp.getFloat(KEY_AFFINITY_REC, 8.0f)
            affinityTarjuma = sp.getFloat(KEY_AFFINITY_TAR, 2.0f)
            affinityBayan = sp.getFloat(KEY_AFFINITY_BAY, 1.5f)
            isUrduAudience = sp.getBoolean(KEY_IS_URDU_AUDIENCE, true)
            totalReelsWatched = sp.getInt(KEY_TOTAL_WATCHED, 0)
            consecutiveUrduSkips = sp.getInt(KEY_URDU_PROBES_SKIPPED, 0)
            // A missing key yields an empty set.
            val storedSeen = sp.getStringSet(KEY_SEEN_REEL_IDS, null) ?: emptySet()
            seenReelIds.clear()
            seenReelIds.addAll(storedSeen)
        }
        Log.d(TAG, "Initialized: isUrdu=$isUrduAudience, totalWatched=$totalReelsWatched, seenCount=${seenReelIds.size}, affRec=$affinityRecitation, affTar=$affinityTarjuma, affBay=$affinityBayan")
    }

    /**
     * Saves the whole state at once with apply(), which writes asynchronously. The seen set is
     * handed over as a fresh HashSet copy, so later changes to seenReelIds do not touch the set
     * given to the editor.
     */
    private fun persist() {
        prefs?.edit()?.apply {
            putFloat(KEY_AFFINITY_REC, affinityRecitation)
            putFloat(KEY_AFFINITY_TAR, affinityTarjuma)
            putFloat(KEY_AFFINITY_BAY, affinityBayan)
            putBoolean(KEY_IS_URDU_AUDIENCE, isUrduAudience)
            putInt(KEY_TOTAL_WATCHED, totalReelsWatched)
            putInt(KEY_URDU_PROBES_SKIPPED, consecutiveUrduSkips)
            putStringSet(KEY_SEEN_REEL_IDS, HashSet(seenReelIds))
            apply()
        }
    }

    /**
     * Saves only when the ID is new; a repeated ID does nothing.
     */
    fun markReelSeen(reelId: String) {
        if (seenReelIds.add(reelId)) {
            persist()
            Log.d(TAG, "Marked reel $reelId as seen. Total seen: ${seenReelIds.size}")
        }
    }

    /**
     * Tracks user interaction signals: watch time, like, save and comment actions.
     */
    fun trackReelInteraction(
        reel: Reel, 
        watchedDurationMs: Long, 
        totalVideoDurationMs: Long, 
        isLiked: Boolean = false, 
        isSaved: Boolean = false, 
        isCommented: Boolean = false
    ) {
        // Normalised so that, for example, " Tarjuma" still matches the branches below.
        val cat = reel.category.lowercase(Locale.ROOT).trim()
        totalReelsWatched++

        val watchPercentage = if (totalVideoDurationMs > 0) watchedDurationMs.toFloat() / totalVideoDurationMs.toFloat() else 0f
        // A reel can be both a fast skip and a deep watch: 2000 ms of 4500 ms is 44%. The skip
        // branch is tested first, so it wins.
        val isInstantScroll = watchedDurationMs < 2500 && totalVideoDurationMs > 4000
        val isDeepWatch = watchPercentage >= 0.40f || watchedDurationMs >= 6000
        
        // If user engaged with the reel meaningfully, add to seen tracked IDs so it's filtered in refills
        if (isDeepWatch || isLiked || isSaved || isCommented) {
            // The ID is added here but saved only by the persist call at the end.
            seenReelIds.add(reel.id)
        }

        Log.d(TAG, "Reel[${reel.id}, $cat]: watched=${watchedDurationMs}ms (${(watchPercentage*100).toInt()}%), " +
                "fastSkip=$isInstantScroll, deepWatch=$isDeepWatch, like=$isLiked")

        if (isInstantScroll) {
            when (cat) {
                "tarjuma" -> {
                    // Each penalty has a floor. Recitation never drops below 4.0, while tarjuma
                    // and bayan can fall to 0.1.
                    affinityTarjuma = maxOf(0.1f, affinityTarjuma - 2.5f)
                    consecutiveUrduSkips++
                }
                "recitation" -> {
                    affinityRecitation = maxOf(4.0f, affinityRecitation - 0.5f)
                }
                "bayan" -> {
                    affinityBayan = maxOf(0.1f, affinityBayan - 3.0f)
                    consecutiveUrduSkips++
                }
            }
            // Once set false the flag stays false until a deep tarjuma or bayan engagement. The
            // counter keeps rising past 2.
            if (consecutiveUrduSkips >= 2) {
                isUrduAudience = false
            }
        } else if (isDeepWatch || isLiked || isSaved || isCommented) {
            // A like, save or comment gives 5.0. Otherwise 75% or 8 s gives 4.0, and any other
            // deep watch gives 2.5. For example, 5000 ms of 10000 ms is 50%, which gives 2.5.
            val baseBoost = if (isLiked || isSaved || isCommented) 5.0f else if (watchPercentage >= 0.75f || watchedDurationMs >= 8000) 4.0f else 2.5f
            
            when (cat) {
                "tarjuma" -> {
                    // Urdu affinities are capped at 20 and recitation at 40.
                    affinityTarjuma = minOf(20.0f, affinityTarjuma + baseBoost)
                    consecutiveUrduSkips = 0
                    isUrduAudience = true
                }
                "recitation" -> {
                    affinityRecitation = minOf(40.0f, affinityRecitation + baseBoost)
                    // Lower bayan affinity while Urdu reels are being skipped
                    if (consecutiveUrduSkips > 0) {
                        // This lowers bayan but leaves the skip counter unchanged, so the 0.98
                        // mode is not exited.
                        affinityBayan = maxOf(0.1f, affinityBayan - 1.0f)
                    }
                }
                "bayan" -> {
                    affinityBayan = minOf(20.0f, affinityBayan + baseBoost)
                    consecutiveUrduSkips = 0
                    isUrduAudience = true
                }
            }
        }
        // Runs on every call, because totalReelsWatched always changes.
        persist()
    }

    /**
     * Re-ranks the upcoming in-memory pool, adding unseen recitation reels from the catalog.
     */
    fun reRankUpcomingPool(upcoming: List<Reel>, catalog: List<Reel>): List<Reel> {
        // An empty upcoming list returns empty even when the catalog has unseen recitation reels.
        if (upcoming.isEmpty()) return emptyList()
        
        val recPool = upcoming.filter { it.category.equals("recitation", ignoreCase = true) }.toMutableList()
        val tarPool = upcoming.filter { it.category.equals("tarjuma", ignoreCase = true) }.toMutableList()
        val bayPool = upcoming.filter { it.category.equals("bayan", ignoreCase = true) }.toMutableList()
        
        // Append unseen recitation reels from the catalog that are not already upcoming
        val fallbackClips = catalog.filter { 
            // upcoming.contains compares whole Reel objects with equals, not IDs; the usedIds
            // check below catches any repeated ID.
            it.category.equals("recitation", ignoreCase = true) && !seenReelIds.contains(it.id) && !upcoming.contains(it)
        }.shuffled()
        recPool.addAll(fallbackClips)
        
        val total = maxOf(0.1f, affinityRecitation + affinityTarjuma + affinityBayan)
        // With 2+ skips the weight is 0.98; a share of 0.7 or more gives 0.92; otherwise the share
        // is clamped to 0.7–0.85. Defaults (8, 2, 1.5): the share is 0.696, which gives 0.7.
        val recWeight = if (consecutiveUrduSkips >= 2) 0.98f else (if (affinityRecitation / total >= 0.7f) 0.92f else (affinityRecitation / total).coerceIn(0.7f, 0.85f))
        // The remainder is split by tarjuma's part of the Urdu affinities. Defaults: 0.3 × 2 / 3.5
        // ≈ 0.171, so rolls from 0.7 up to about 0.871 pick tarjuma.
        val urduWeight = (1.0f - recWeight) * (affinityTarjuma / (affinityTarjuma + affinityBayan).coerceAtLeast(0.1f))
        
        val result = mutableListOf<Reel>()
        var lastCat = "recitation"
        val usedIds = mutableSetOf<String>()
        
        // recWeight is never below 0.7, so this takes the first recitation reel whenever recPool
        // is not empty.
        if ((recWeight >= 0.7f || affinityRecitation >= 5.0f) && recPool.isNotEmpty()) {
            val hookedRec = recPool.removeAt(0)
            if (usedIds.add(hookedRec.id)) {
                result.add(hookedRec)
            }
        }
        while (recPool.isNotEmpty() || tarPool.isNotEmpty() || bayPool.isNotEmpty()) {
            val p = Random.nextFloat()
            // Bayan is not chosen twice in a row unless its affinity is above 15. lastCat starts
            // as "recitation", so bayan is allowed on the first step.
            val shouldPickBayan = if (consecutiveUrduSkips < 2) (bayPool.isNotEmpty() && (lastCat != "bayan" || affinityBayan > 15.0f)) else false
            val shouldPickUrdu = if (consecutiveUrduSkips < 2) tarPool.isNotEmpty() else false

            // The weighted cases come first, then the fallbacks. Even with Urdu picks off, the
            // later bayPool and tarPool cases still drain those pools once recitation runs out.
            val nextReel = when {
                p < recWeight && recPool.isNotEmpty() -> recPool.removeAt(0)
                p < recWeight + urduWeight && shouldPickUrdu -> tarPool.removeAt(0)
                shouldPickBayan -> bayPool.removeAt(0)
                recPool.isNotEmpty() -> recPool.removeAt(0)
                shouldPickUrdu -> tarPool.removeAt(0)
                bayPool.isNotEmpty() -> bayPool.removeAt(0)
                tarPool.isNotEmpty() -> tarPool.removeAt(0)
                recPool.isNotEmpty() -> recPool.removeAt(0)
                else -> null
            } ?: break
            
            // A repeated ID is dropped, and lastCat changes only when a reel is actually added.
            if (usedIds.add(nextReel.id)) {
                result.add(nextReel)
                lastCat = nextReel.category.lowercase(Locale.ROOT).trim()
            }
        }
        // Reels outside the three categories go into no pool, so they come back only through this
        // fallback to the unchanged upcoming list.
        return result.takeIf { it.isNotEmpty() } ?: upcoming
    }

    /**
     * Spreads reels with the same caption apart by taking one reel from each
     * caption group per round, in random group order.
     */
    private fun declusterByTopic(reels: List<Reel>): List<Reel> {
        if (reels.size <= 1) return reels
        
        // Group by trimmed, lowercased caption to prevent back-to-back similarity
        val topicGroups = reels.groupBy { 
            // Captions that differ only by case or surrounding whitespace fall into the same
            // group.
            it.caption.trim().lowercase(Locale.ROOT)
        }.map { it.value.shuffled().toMutableList() }.shuffled().toMutableList()
        
        val declustered = mutableListOf<Reel>()
        var round = true
        while (round) {
            round = false
            // Each round takes one reel from every group that still has reels, in a fresh random
            // order. Groups of sizes 3 and 1 give rounds of 2, 1 and 1 reels, then an empty round
            // ends the loop. Every input reel appears exactly once.
            for (group in topicGroups.filter { it.isNotEmpty() }.shuffled()) {
                if (group.isNotEmpty()) {
                    declustered.add(group.removeAt(0))
                    round = true
                }
            }
        }
        return declustered
    }

    private fun getCategoryPool(allReels: List<Reel>, categoryName: String): MutableList<Reel> {
        val catReels = allReels.filter { it.category.equals(categoryName, ignoreCase = true) }
        if (catReels.isEmpty()) return mutableListOf()
        
        val unseen = catReels.filter { !seenReelIds.contains(it.id) }.toMutableList()
        // With fewer than 15 unseen reels, this category's IDs are removed from the seen set and
        // saved, and previously seen reels are added after the unseen ones. For example, 20 reels
        // with 5 unseen give a pool of 20.
        val pool = if (unseen.size >= 15) {
            unseen
        } else {
            seenReelIds.removeAll(catReels.map { it.id }.toSet())
            persist()
            // Membership is tested with Reel equals against the unseen list.
            val reseen = catReels.filter { !unseen.contains(it) }
            (unseen.shuffled() + reseen.shuffled()).toMutableList()
        }
        // The final order comes from declusterByTopic, which shuffles within and across caption
        // groups.
        return declusterByTopic(pool).toMutableList()
    }

    fun buildPersonalizedFeed(allReels: List<Reel>, filterCategory: String? = "for_you"): List<Reel> {
        if (allReels.isEmpty()) return emptyList()
        
        // When IDs repeat, the first occurrence is kept. This makes IDs unique across the three
        // pools, so no usedIds check is needed below.
        val dedupedAllReels = allReels.distinctBy { it.id }
        
        // null and any value other than the three category names give the mixed feed.
        val cat = filterCategory?.lowercase(Locale.ROOT)?.trim() ?: "for_you"
        
        // If user selected a specific workspace, just return the shuffled, deduped cat pool
        when (cat) {
            "recitation" -> return getCategoryPool(dedupedAllReels, "recitation")
            "tarjuma" -> return getCategoryPool(dedupedAllReels, "tarjuma")
            "bayan" -> return getCategoryPool(dedupedAllReels, "bayan")
        }

        // Otherwise, build a mixed feed starting with 3 Recitation reels, then mixed rotation
        val recPool = getCategoryPool(dedupedAllReels, "recitation")
        // Each getCategoryPool call may clear and save part of the seen set.
        val tarPool = getCategoryPool(dedupedAllReels, "tarjuma")
        val bayPool = getCategoryPool(dedupedAllReels, "bayan")
        
        val result = mutableListOf<Reel>()
        
        // 1. Build Opening Hook: Exactly 3 Recitation reels (or as many as available)
        val hookCount = minOf(3, recPool.size)
        // Takes up to 3 reels; with an empty recitation pool it takes none.
        for (i in 0 until hookCount) {
            result.add(recPool.removeAt(0))
        }
        
        // 2. Refill/Interleave remaining with weighted rotation mix based on preferences
        val total = maxOf(0.1f, affinityRecitation + affinityTarjuma + affinityBayan)
        
        // For You mixing: Slightly lower Arabic dominance so Urdu reels intersperse smoothly at 10-15% frequency
        val recWeight = if (consecutiveUrduSkips >= 2) 0.98f else (if (affinityRecitation / total >= 0.7f) 0.9f else (affinityRecitation / total).coerceIn(0.7f, 0.85f))
        val urduWeight = (1.0f - recWeight) * (affinityTarjuma / (affinityTarjuma + affinityBayan).coerceAtLeast(0.1f))
        
        var lastCat = "recitation"
        while (recPool.isNotEmpty() || tarPool.isNotEmpty() || bayPool.isNotEmpty()) {
            val p = Random.nextFloat()
            val shouldPickBayan = if (consecutiveUrduSkips < 2) (bayPool.isNotEmpty() && (lastCat != "bayan" || affinityBayan > 15.0f)) else false
            val shouldPickUrdu = if (consecutiveUrduSkips < 2) tarPool.isNotEmpty() else false

            val nextReel = when {
                p < recWeight && recPool.isNotEmpty() -> recPool.removeAt(0)
                p < recWeight + urduWeight && shouldPickUrdu -> tarPool.removeAt(0)
                shouldPickBayan -> bayPool.removeAt(0)
                recPool.isNotEmpty() -> recPool.removeAt(0)
                shouldPickUrdu -> tarPool.removeAt(0)
                bayPool.isNotEmpty() -> bayPool.removeAt(0)
                tarPool.isNotEmpty() -> tarPool.removeAt(0)
                recPool.isNotEmpty() -> recPool.removeAt(0)
                else -> null
            } ?: break
            
            result.add(nextReel)
            lastCat = nextReel.category.lowercase(Locale.ROOT).trim()
        }
        
        // The result is empty only when no reel belongs to any of the three categories; then the
        // deduped input is returned as it is.
        return result.takeIf { it.isNotEmpty() } ?: dedupedAllReels
    }

    fun isUrduUser(): Boolean = isUrduAudience
    /**
     * The values are returned in the order recitation, tarjuma, bayan.
     */
    fun getAffinities(): Triple<Float, Float, Float> = Triple(affinityRecitation, affinityTarjuma, affinityBayan)
}
