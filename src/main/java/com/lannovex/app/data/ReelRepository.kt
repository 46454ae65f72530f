package com.lannovex.app.data

import com.lannovex.app.model.Comment
import com.lannovex.app.model.Reel
import kotlinx.coroutines.flow.Flow

/**
 * Contract for reel data; mutating calls return the updated model so callers can swap in the new
 * copy.
 */
interface ReelRepository {

    suspend fun getReels(): List<Reel>

    /** Emits the current reel list. */
    val reelsFlow: Flow<List<Reel>>

    suspend fun getComments(reelId: String): List<Comment>

    suspend fun likeReel(reelId: String): Reel?

    /**
     * Returns the resulting Reel, whose isLiked and likeCount reflect the toggle.
     */
    suspend fun toggleLike(reelId: String): Reel?

    suspend fun toggleSave(reelId: String): Reel?

    /**
     * Overrides cannot redeclare default values in Kotlin, so this "Guest User" default applies to
     * every implementation.
     */
    suspend fun addComment(
        reelId: String,
        text: String,
        guestName: String = "Guest User"
    ): Comment

    /**
     * Needs the reel id alongside the comment id and returns the updated Comment.
     */
    suspend fun toggleCommentLike(reelId: String, commentId: String): Comment?

    // ── Category ────────────────────────────────────────────────────────────

    /** Set the active category filter. */
    fun setCategoryFilter(category: String)

    /** Returns the currently active category filter string. */
    val currentCategoryFilter: String

    // ── Interactions ────────────────────────────────────────────────────────

    /** Record an engagement event for a reel (watch time, likes, saves, comments). */
    fun recordReelInteraction(
        reel: Reel,
        watchedDurationMs: Long,
        totalDurationMs: Long,
        isLiked: Boolean,
        isSaved: Boolean,
        isCommented: Boolean = false
    )

    // ── Pagination ──────────────────────────────────────────────────────────

    /** Load more reels. */
    suspend fun loadMoreReels()

    // ── Feed re-ranking ─────────────────────────────────────────────────────

    /** Re-rank the reels that come after [currentIndex]. */
    fun reRankUpcomingReels(currentIndex: Int)

    /**
     * Only a Boolean comes back, so a failed report carries no cause.
     */
    suspend fun reportComment(
        reelId: String,
        commentId: String,
        reason: String,
        reporterId: String
    ): Boolean
}
