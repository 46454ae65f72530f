/*
 * Builds one ExoPlayer per video URL, reading through the shared disk cache. Frames are drawn into
 * a TextureView, with the thumbnail on top until the first frame renders. The player is built and
 * prepared during composition and released when the URL changes or the composable leaves. A
 * coroutine keyed on the play flags sets playWhenReady and polls the position every 200 ms.
 */
package com.lannovex.app.ui.home

import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import com.lannovex.app.util.VideoCacheManager
import kotlinx.coroutines.delay

/**
 * Plays one reel in a loop through the shared video cache while [isActive] and [isPlaying], shows
 * the thumbnail until the first frame and reports progress from 0 to 1. It adds no tap handler of
 * its own: ReelItem's gesture detector already toggles the same flag as [onTap], and a second
 * handler would count each tap twice.
 */
@Composable
fun VideoPlayer(
    videoUrl: String,
    thumbnailUrl: String,
    isPlaying: Boolean,
    isActive: Boolean,
    onProgress: (Float) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on videoUrl, so a new URL shows its thumbnail again until its own first frame.
    var showThumbnail by remember(videoUrl) { mutableStateOf(true) }
    // The polling loop always calls the latest onProgress without having to restart the effect.
    val reportProgress by rememberUpdatedState(onProgress)

    // A new URL builds a new player, and DisposableEffect(player) then releases the old one.
    val player = remember(videoUrl) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCacheManager.getCacheDataSourceFactory(context)))
            .build()
            .apply {
                // The same item restarts at its end, so reported progress wraps from near 1 back
                // to 0.
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(MediaItem.fromUri(videoUrl))
                prepare()
            }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                showThumbnail = false
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // After release the player must not be used. That is why the effect is keyed on the
            // same player that remember returns.
            player.release()
        }
    }

    LaunchedEffect(player, isPlaying, isActive) {
        player.playWhenReady = isPlaying && isActive
        // isActive is the Boolean parameter captured at launch, not the coroutine flag. When true,
        // the loop runs until a key change or leaving composition cancels it at delay. When false,
        // nothing is polled.
        while (isActive) {
            val duration = player.duration
            // duration is C.TIME_UNSET, a negative value, until the media is known, so nothing is
            // reported then. For example, 3000 ms into 12000 ms reports 0.25.
            if (duration > 0) reportProgress((player.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
            delay(200)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            factory = { TextureView(it) },
            update = { player.setVideoTextureView(it) },
            modifier = Modifier.fillMaxSize()
        )
        // With a blank thumbnail URL no image is drawn, and the bare surface shows until playback.
        if (showThumbnail && thumbnailUrl.isNotBlank()) {
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
