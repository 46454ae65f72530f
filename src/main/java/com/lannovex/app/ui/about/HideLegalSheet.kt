/*
 * Hides the legal sheet and then clears its title and content.
 */
package com.lannovex.app.ui.about

import androidx.compose.runtime.MutableState

internal suspend fun hideLegalSheet(
    legalSheetState: androidx.compose.material3.SheetState,
    legalTitle: MutableState<String?>,
    legalContent: MutableState<String?>
) {
    // hide() suspends until the sheet is hidden, so the text stays in place while it slides away.
    legalSheetState.hide()
    legalTitle.value = null
    legalContent.value = null
}
