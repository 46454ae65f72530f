/*
 * Waits two seconds, then clears the message whatever it holds.
 */
package com.lannovex.app.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearMessageAfterDelay(downloadMessage: MutableState<String?>) {
    delay(2000)
    downloadMessage.value = null
}
