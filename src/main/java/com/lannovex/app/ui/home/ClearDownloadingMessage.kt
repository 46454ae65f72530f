/*
 * Clears the message after two seconds, but only if it still reads Downloading, so newer text
 * survives.
 */
package com.lannovex.app.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearDownloadingMessage(downloadMessage: MutableState<String?>) {
    delay(2000)
    if (downloadMessage.value == "Downloading") downloadMessage.value = null
}
