/*
 * Holds the state of a reel feed screen and its comment sheet, and passes user actions on to a
 * ReelRepository. Reels come from the repository's flow, while the category, the selected reel and
 * its comments live in local state flows. Like, double-tap and watch-complete events also re-rank
 * upcoming reels when they get a non-negative index. Comments load when the sheet opens and are
 * cleared when it closes, and add, like and report do nothing unless a reel is selected.
 */
package com.lannovex.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.data.FeedRecommendationEngine
import com.lannovex.app.data.ReelRepository
import com.lannovex.app.data.SupabaseReelRepository
import com.lannovex.app.model.Comment
import com.lannovex.app.model.Reel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: ReelRepository = SupabaseReelRepository()) : ViewModel() {
    /**
     * Eager sharing starts collecting as soon as the view model exists, so the list is ready
     * before any screen observes it, and it starts as an empty list.
     */
    val reels: StateFlow<List<Reel>> = repository.reelsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts from the repository's current filter, so the shown category matches it after the view
     * model is recreated.
     */
    private val _currentCategory = MutableStateFlow(repository.currentCategoryFilter)
    val currentCategory: StateFlow<String> = _currentCategory.asStateFlow()

    private val _selectedReelForComments = MutableStateFlow<Reel?>(null)
    val selectedReelForComments: StateFlow<Reel?> = _selectedReelForComments.asStateFlow()

    private val _comments = MutableStateFlow<List<Comment>>(emptyList())
    val comments: StateFlow<List<Comment>> = _comments.asStateFlow()

    fun selectCategory(category: String) {
        _currentCategory.value = category
        repository.setCategoryFilter(category)
    }

    /**
     * The defaults give a 15000 ms total and an index of -1, and -1 skips re-ranking.
     */
    fun onReelWatchCompleted(reel: Reel, watchedDurationMs: Long, totalDurationMs: Long = 15000L, currentIndex: Int = -1) {
        // The like and save flags are read from the passed reel object, not from the repository.
        repository.recordReelInteraction(reel, watchedDurationMs, totalDurationMs, reel.isLiked, reel.isSaved, false)
        if (currentIndex >= 0) {
            repository.reRankUpcomingReels(currentIndex)
        }
    }

    /** Marks the reel shown on [page] as seen, so refills of the feed put unseen reels first. */
    fun onReelViewed(reel: Reel, page: Int) {
        FeedRecommendationEngine.markReelSeen(reel.id)
    }

    fun onLikeClick(reel: Reel, currentIndex: Int = -1) {
        // Re-ranking runs in the same coroutine, only after toggleLike returns.
        viewModelScope.launch {
            repository.toggleLike(reel.id)
            if (currentIndex >= 0) {
                repository.reRankUpcomingReels(currentIndex)
            }
        }
    }

    fun onDoubleTapLike(reel: Reel, currentIndex: Int = -1) {
        viewModelScope.launch {
            // Calls likeReel rather than toggleLike.
            repository.likeReel(reel.id)
            if (currentIndex >= 0) {
                repository.reRankUpcomingReels(currentIndex)
            }
        }
    }

    fun onSaveClick(reel: Reel) {
        viewModelScope.launch {
            repository.toggleSave(reel.id)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            repository.loadMoreReels()
        }
    }

    fun openComments(reel: Reel) {
        // Set before the load starts, so the check after the load compares against this reel. The
        // old comment list is not cleared here.
        _selectedReelForComments.value = reel
        viewModelScope.launch {
            val loaded = repository.getComments(reel.id)
            // Dropped when the sheet was closed, or opened for another reel, while this load ran.
            if (_selectedReelForComments.value?.id == reel.id) _comments.value = loaded
        }
    }

    fun closeComments() {
        _selectedReelForComments.value = null
        _comments.value = emptyList()
    }

    fun addComment(text: String) {
        val reel = _selectedReelForComments.value ?: return
        // Falls back to "Guest User" when there is no display name.
        val authorName = AuthRepository.getDisplayName() ?: "Guest User"
        viewModelScope.launch {
            val newComment = repository.addComment(reel.id, text, authorName)
            // The new comment goes first, so [a, b] becomes [new, a, b].
            _comments.value = listOf(newComment) + _comments.value
        }
    }

    fun toggleCommentLike(commentId: String) {
        val reel = _selectedReelForComments.value ?: return
        viewModelScope.launch {
            val updatedComment = repository.toggleCommentLike(reel.id, commentId)
            // A null result leaves the list as it was.
            if (updatedComment != null) {
                _comments.value = _comments.value.map {
                    // Only the entry with a matching id is replaced, and the order is kept.
                    if (it.id == commentId) updatedComment else it
                }
            }
        }
    }

    fun reportComment(commentId: String, reason: String) {
        val reel = _selectedReelForComments.value ?: return
        val guestId = AuthRepository.guestId
        // Hide the reported comment locally before the report is sent
        _comments.value = _comments.value.filter { it.id != commentId }
        viewModelScope.launch {
            // The comment stays hidden whatever this call returns.
            repository.reportComment(reel.id, commentId, reason, guestId)
        }
    }
}
