/*
 * Hides the comment sheet, suspending until its animation ends, then tells the view model comments
 * closed.
 */
package com.lannovex.app.ui.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideCommentsSheet(
    commentSheetState: SheetState,
    viewModel: HomeViewModel
) {
    commentSheetState.hide()
    viewModel.closeComments()
}
