/*
 * Drives a one-shot heart pop on the caller's scale, then clears the caller's visible flag once it
 * ends.
 */
package com.lannovex.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.MutableState

internal suspend fun playHeartAnimation(
    scale: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>
) {
    scale.snapTo(0.2f)
    scale.animateTo(
        targetValue    = 0.0f,
        animationSpec  = keyframes {
            durationMillis = 500
            0.2f  at 0
            // Overshoots to 1.4 at 250 ms, then settles to 1.0 before vanishing.
            1.4f  at 250
            1.0f  at 400
            0.0f  at 500
        }
    )
    visible.value = false
}
