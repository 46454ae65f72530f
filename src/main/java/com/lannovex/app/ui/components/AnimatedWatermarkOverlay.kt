/*
 * Shows an animated watermark over the current page while video plays, then fades it out. A
 * coroutine adds measured wall-clock time to elapsedTime, and each change recomposes the overlay,
 * which takes the bitmap for that time from WatermarkFrameCache and computes its alpha. The timer
 * resets when isCurrentPage changes, but pausing only cancels the loop, so resuming continues from
 * the stored time.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

@Composable
fun AnimatedWatermarkOverlay(
    isCurrentPage: Boolean,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the cache is initialised once each time the overlay enters
        // composition, not on every recomposition.
        WatermarkFrameCache.init(context.applicationContext)
    }

    // Animation timer - only runs when video is playing; reset when the page changes.
    var elapsedTime by remember(isCurrentPage) { mutableLongStateOf(0L) }
    
    // Start playing when page is current and video is playing
    LaunchedEffect(isCurrentPage, isPlaying) {
        if (isCurrentPage && isPlaying) {
            // Animation loop
            val loopDuration = 3200L // 3.2 seconds
            // Taken fresh on each start, so time spent paused is not added after resuming.
            var lastUpdate = System.currentTimeMillis()
            
            while (true) {
                delay(33) // Update about 30 times per second
                val currentTime = System.currentTimeMillis()
                val deltaTime = currentTime - lastUpdate
                elapsedTime += deltaTime
                lastUpdate = currentTime
                
                // Stop at loopDuration
                if (elapsedTime >= loopDuration) {
                    // Once stopped, the timer stays past 3000 ms, so the watermark stays hidden
                    // until the page changes.
                    break
                }
            }
        }
    }

    // Show watermark only on current page from 0 to 3 seconds.
    val shouldShow = isCurrentPage && elapsedTime < 3000L
    val isFadingOut = elapsedTime >= 2300L

    if (shouldShow) {
        val currentFrame = WatermarkFrameCache.getFrameAtTime(elapsedTime)
        
        // Alpha animation (fade out)
        val alpha = if (isFadingOut) {
            if (elapsedTime >= 3000L) 0f else {
                // For example, at 2650 ms progress is 350 / 700 = 0.5, giving alpha 0.5.
                val progress = (elapsedTime - 2300L) / 700f
                1f - progress
            }
        } else {
            1f
        }

        if (currentFrame != null && alpha > 0.01f) {
            Image(
                bitmap = currentFrame.asImageBitmap(),
                contentDescription = null,
                modifier = modifier.graphicsLayer {
                    this.alpha = alpha
                }
            )
        }
    }
}
