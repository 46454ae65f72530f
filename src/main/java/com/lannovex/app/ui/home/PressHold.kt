/*
 * Handles one press: a launched job turns clear mode on after 200 ms, and releasing after that
 * turns it off and records the release time.
 */
package com.lannovex.app.ui.home

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.handleHoldPress(
    coroutineScope: CoroutineScope,
    isClearMode: MutableState<Boolean>,
    lastHoldReleaseTime: MutableLongState
) {
    val isHeld = AtomicBoolean()
    val job = coroutineScope.launch { holdJob(isHeld, isClearMode) }

    tryAwaitRelease()
    // A tap released sooner cancels the delay, leaving isHeld false and the state untouched.
    job.cancel()

    if (isHeld.get()) {
        isClearMode.value = false
        lastHoldReleaseTime.longValue = System.currentTimeMillis()
    }
}
