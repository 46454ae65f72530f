/*
 * Requests more reels within five of the end: with 20 reels, page 15 triggers loadMore.
 */
package com.lannovex.app.ui.home

import androidx.compose.runtime.State
import com.lannovex.app.model.Reel

internal suspend fun loadMoreIfNeeded(
    page: Int,
    viewModel: HomeViewModel,
    reels: State<List<Reel>>
) {
    val threshold = reels.value.size - 5
    if (page >= threshold) viewModel.loadMore()
}
