/*
 * Holds an in-memory reel feed in a MutableStateFlow and comments in a map keyed by reel id, both
 * seeded from SampleReelsData. Each reel change runs through _reels.update, which rebuilds the
 * list with the matching reel copied and publishes the new list to reelsFlow collectors. Comment
 * changes edit the per-reel mutable lists in place and, when a comment is added or removed, adjust
 * that reel's commentCount. The category filter is only stored and read back, and paging,
 * interaction recording and re-ranking do nothing.
 */
package com.lannovex.app.data

import com.lannovex.app.model.Comment
import com.lannovex.app.model.Reel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FakeReelRepository : ReelRepository {
    
    private val _reels = MutableStateFlow(SampleReelsData.sampleReels)
    override val reelsFlow: Flow<List<Reel>> = _reels.asStateFlow()
    
    /**
     * Each sample list is copied with toMutableList, so adding or removing comments changes these
     * copies rather than the sample collections.
     */
    private val commentsMap = mutableMapOf<String, MutableList<Comment>>().apply {
        SampleReelsData.sampleComments.forEach { (key, value) -> put(key, value.toMutableList()) }
    }

    private var categoryFilter: String = "for_you"
    override val currentCategoryFilter: String get() = categoryFilter
    override fun setCategoryFilter(category: String) {
        categoryFilter = category
    }

    override suspend fun getReels(): List<Reel> = _reels.value

    override suspend fun loadMoreReels() {
        // No-op
    }

    override suspend fun toggleLike(reelId: String): Reel? {
        // updatedReel is set inside the update lambda and read after it; it stays null when no
        // reel has this id.
        var updatedReel: Reel? = null
        _reels.update { reels ->
            reels.map { reel ->
                if (reel.id == reelId) {
                    val newIsLiked = !reel.isLiked
                    // Liking adds one and unliking subtracts one, floored at zero, so an unliked
                    // count of 5 becomes 6, while a liked count of 0 stays 0 when unliked.
                    val newLikeCount = if (newIsLiked) reel.likeCount + 1 else (reel.likeCount - 1).coerceAtLeast(0)
                    updatedReel = reel.copy(likeCount = newLikeCount, isLiked = newIsLiked)
                    updatedReel!!
                } else {
                    reel
                }
            }
        }
        return updatedReel
    }

    override suspend fun likeReel(reelId: String): Reel? {
        var updatedReel: Reel? = null
        _reels.update { reels ->
            reels.map { reel ->
                if (reel.id == reelId) {
                    // Unlike toggleLike, this never unlikes, so repeated calls raise likeCount
                    // only once.
                    if (!reel.isLiked) {
                        updatedReel = reel.copy(likeCount = reel.likeCount + 1, isLiked = true)
                        updatedReel!!
                    } else {
                        // Already liked: return the reel unchanged
                        updatedReel = reel
                        reel
                    }
                } else {
                    reel
                }
            }
        }
        return updatedReel
    }

    override suspend fun toggleSave(reelId: String): Reel? {
        var updatedReel: Reel? = null
        _reels.update { reels ->
            reels.map { reel ->
                if (reel.id == reelId) {
                    // Only isSaved flips; no count is kept for saves.
                    updatedReel = reel.copy(isSaved = !reel.isSaved)
                    updatedReel!!
                } else {
                    reel
                }
            }
        }
        return updatedReel
    }

    override suspend fun getComments(reelId: String): List<Comment> {
        // toList hands back a copy, so callers cannot change the stored list, and a reel with no
        // comments yields an empty list.
        return commentsMap[reelId]?.toList() ?: emptyList()
    }

    override suspend fun addComment(reelId: String, text: String, guestName: String): Comment {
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
        
        // Inserting at index 0 keeps the newest comment first, and getOrPut starts a list for a
        // reel that had none.
        commentsMap.getOrPut(reelId) { mutableListOf() }.add(0, newComment)
        
        // Update comment count on the reel
        _reels.update { reels ->
            reels.map { reel ->
                if (reel.id == reelId) reel.copy(commentCount = reel.commentCount + 1)
                else reel
            }
        }

        return newComment
    }

    override suspend fun toggleCommentLike(reelId: String, commentId: String): Comment? {
        val comments = commentsMap[reelId] ?: return null
        val index = comments.indexOfFirst { c -> c.id == commentId }
        // A missing reel or comment id returns null and changes nothing.
        if (index == -1) return null
        
        val c = comments[index]
        val newIsLiked = !c.isLiked
        val newCount = if (newIsLiked) c.likeCount + 1 else (c.likeCount - 1).coerceAtLeast(0)
        val updated = c.copy(likeCount = newCount, isLiked = newIsLiked)
        // The copy replaces the old entry at the same position, so order is kept and later
        // getComments calls see the new like state.
        comments[index] = updated
        return updated
    }

    override suspend fun reportComment(reelId: String, commentId: String, reason: String, reporterId: String): Boolean {
        // Returns false for an unknown reel or comment, leaving commentCount as it is.
        val comments = commentsMap[reelId] ?: return false
        // A report removes the comment from this store at once. Only then is the reel's count
        // lowered, never below zero.
        if (!comments.removeAll { c -> c.id == commentId }) return false
        
        // Update comment count on the reel
        _reels.update { reels ->
            reels.map { reel ->
                if (reel.id == reelId) reel.copy(commentCount = (reel.commentCount - 1).coerceAtLeast(0))
                else reel
            }
        }
        return true
    }

    override fun recordReelInteraction(reel: Reel, watchedDurationMs: Long, totalDurationMs: Long, isLiked: Boolean, isSaved: Boolean, isCommented: Boolean) {
        // No-op
    }

    override fun reRankUpcomingReels(currentIndex: Int) {
        // No-op
    }
}
