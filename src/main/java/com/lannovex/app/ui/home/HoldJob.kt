package com.lannovex.app.ui.home

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Switches to clear mode once the press has lasted long enough to count as a hold.
internal suspend fun holdJob(isHeld: AtomicBoolean, isClearMode: MutableState<Boolean>) {
    // A release within 200 ms cancels this delay, so quick taps never enter clear mode.
    delay(200L)
    isClearMode.value = true
    isHeld.set(true)
}
