/*
 * Shows one full-screen reel page: the video, a watermark, a darkening gradient, creator details
 * with a caption, a column of action buttons and a thin progress bar. They are stacked in one Box,
 * so later children draw on top of earlier ones. Gestures on the root Box drive local state: a tap
 * toggles playback, a double tap reports a like and plays a heart pop, and a long hold fades the
 * gradient, text, buttons and bar to zero alpha until release. The player reports progress back
 * into that state for the bar, and each button forwards to a callback from the caller.
 */
package com.lannovex.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.DonutLarge
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannovex.app.R
import com.lannovex.app.model.Reel
import com.lannovex.app.ui.components.AnimatedWatermarkOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Composable for one reel page. isActive is passed to the player and the watermark, and every user
 * action leaves through the callbacks, so the liked state and counts shown here come only from
 * reel.
 */
@Composable
fun ReelItem(
    reel: Reel,
    isActive: Boolean,
    onLikeClick: () -> Unit,
    onDoubleTapLike: () -> Unit,
    onCommentClick: () -> Unit,
    onShareClick: () -> Unit,
    onSaveClick: () -> Unit,
    onWhatsAppClick: () -> Unit,
    onInstagramClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Local playback flag. It starts as true whenever this item enters composition, is toggled by
    // taps, and is passed to the player and the watermark.
    var isPlaying by remember { mutableStateOf(true) }
    // Last value from the player's onProgress, treated as a 0..1 fraction. The bar clamps it, so a
    // value out of range only fills the bar to one edge.
    var progress by remember { mutableFloatStateOf(0f) }
    var showHeartAnimation by remember { mutableStateOf(false) }
    var isClearMode by remember { mutableStateOf(false) }
    // Wall-clock millisecond timestamps that onTap compares against the current time. The initial
    // 0 lies far enough in the past that it never blocks a tap.
    var lastDoubleTapTime by remember { mutableLongStateOf(0L) }
    var lastHoldReleaseTime by remember { mutableLongStateOf(0L) }
    // Fades the overlays over 250 ms: 1 normally, 0 while the user holds. It is read inside
    // graphicsLayer blocks, so a change redraws those layers without recomposing their content.
    val clearModeAlpha by animateFloatAsState(
        targetValue = if (isClearMode) 0f else 1f,
        label = "clearModeAlpha",
        animationSpec = tween(250),
    )
    val scope = rememberCoroutineScope()
    // Heart scale, shared by the double-tap coroutine and the heart Icon. It rests at 0 when no
    // pop is running.
    val heartScale = remember { Animatable(0f) }
    // pointerInput(Unit) never restarts its block, so a lambda captured there directly would stay
    // the first one passed. Reading it through this state calls the latest onDoubleTapLike.
    val doubleTapLike by rememberUpdatedState(onDoubleTapLike)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Because onDoubleTap is set, detectTapGestures waits for a possible second tap
                // before it calls onTap. onPress runs for every press, including both presses of a
                // double tap.
                detectTapGestures(
                    onDoubleTap = {
                        lastDoubleTapTime = System.currentTimeMillis()
                        doubleTapLike()
                        showHeartAnimation = true
                        scope.launch {
                            // Snapping to 0 restarts the pop even if an earlier one is mid-way.
                            // Animatable cancels the earlier animation, so that coroutine stops
                            // before it can hide the heart, and only the newest one clears
                            // showHeartAnimation.
                            heartScale.snapTo(0f)
                            heartScale.animateTo(1f)
                            heartScale.animateTo(0f)
                            showHeartAnimation = false
                        }
                    },
                    onPress = {
                        // Holding hides the overlays; releasing brings them back.
                        val holdJob = scope.launch {
                            // A hold counts as long only after the platform long-press timeout.
                            // Releasing sooner cancels this job, so clear mode is never entered.
                            delay(viewConfiguration.longPressTimeoutMillis)
                            isClearMode = true
                        }
                        tryAwaitRelease()
                        holdJob.cancel()
                        if (isClearMode) {
                            // tryAwaitRelease returns on both release and cancellation, so the
                            // overlays always come back. Recording the time lets onTap skip the
                            // tap that ends a hold.
                            lastHoldReleaseTime = System.currentTimeMillis()
                            isClearMode = false
                        }
                    },
                    onTap = {
                        // Ignore taps that belong to a double tap or end a hold.
                        val now = System.currentTimeMillis()
                        val isRecentDoubleTap = now - lastDoubleTapTime <= 600L
                        val isRecentHoldRelease = now - lastHoldReleaseTime <= 400L
                        if (!isRecentDoubleTap && !isRecentHoldRelease) {
                            // Example: a tap 500 ms after a double tap is ignored, while one 700
                            // ms after it toggles playback. Likewise, a tap 300 ms after a hold
                            // release is ignored, while one 450 ms after it counts.
                            isPlaying = !isPlaying
                        }
                    }
                )
            }
    ) {
        // The player gets its own onTap, which also flips isPlaying, separately from the gesture
        // handler on the root Box.
        VideoPlayer(
            videoUrl = reel.videoUrl,
            thumbnailUrl = reel.thumbnailUrl,
            isPlaying = isPlaying,
            isActive = isActive,
            onProgress = { progress = it },
            onTap = { isPlaying = !isPlaying },
        )

        // Drawn above the video but outside the fading layers, so the watermark stays visible in
        // clear mode. Its position is fixed by padding from the bottom-left corner.
        AnimatedWatermarkOverlay(
            isCurrentPage = isActive,
            isPlaying = isPlaying,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 14.dp, bottom = 180.dp)
                .width(105.dp)
                .height(23.dp),
        )

        // Darkens the top slightly and the bottom more strongly so that white text and icons stay
        // readable. It fades with clear mode.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = clearModeAlpha }
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.35f),
                            Color.Transparent,
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.85f),
                        )
                    )
                )
        )

        // The heart is composed only while a pop runs. It is centered over everything drawn before
        // it and scaled by heartScale from 0 up to 1 and back to 0.
        if (showHeartAnimation) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = null,
                    tint = Color(0xFFE53935),
                    modifier = Modifier
                        .size(100.dp)
                        .scale(heartScale.value)
                )
            }
        }

        // Holds the creator info and the actions at the bottom. The whole block fades with clear
        // mode but stays in the layout.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = clearModeAlpha }
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 18.dp),
            contentAlignment = Alignment.BottomStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // weight(1f) gives the text column whatever width the action column leaves, so a
                // long caption wraps instead of pushing the buttons aside.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Every creator shows the app's logo drawable as the avatar. The username
                        // serves only as its content description.
                        AsyncImage(
                            model = R.drawable.ic_logo,
                            contentDescription = reel.creator.username,
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .border(
                                    width = 1.5.dp,
                                    color = com.lannovex.app.ui.theme.primaryFixed.copy(alpha = 0.85f),
                                    shape = CircleShape,
                                ),
                            contentScale = ContentScale.Crop
                        )

                        // A username of "lannovex" in any case is shown as "Lannovex". Otherwise
                        // the display name is used, falling back to the username when the display
                        // name is blank.
                        val creatorLabel = when {
                            reel.creator.username.equals("lannovex", ignoreCase = true) -> "Lannovex"
                            reel.creator.displayName.isBlank() -> reel.creator.username
                            else -> reel.creator.displayName
                        }

                        Text(
                            text = creatorLabel,
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        )

                        if (reel.creator.isVerified) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = "Verified",
                                tint = com.lannovex.app.ui.theme.goldAccent,
                                modifier = Modifier.size(15.dp)
                            )
                        }
                    }

                    // The caption is cut to three lines with an ellipsis, which keeps the height
                    // of the text block bounded.
                    Text(
                        text = reel.caption,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 20.sp,
                        ),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Column(
                    modifier = Modifier.padding(bottom = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Like shows a filled, tinted heart when reel.isLiked and an outlined white
                    // heart otherwise. It has no count label.
                    ReelActionButton(
                        icon = if (reel.isLiked) Icons.Filled.Favorite else Icons.Outlined.Favorite,
                        tint = if (reel.isLiked) Color(0xFFE53935) else Color.White,
                        label = null,
                        contentDescription = "Like",
                        onClick = onLikeClick
                    )
                    // The comment count is shown as a plain number with no formatting.
                    ReelActionButton(
                        icon = Icons.Filled.ChatBubble,
                        tint = Color.White,
                        label = reel.commentCount.toString(),
                        contentDescription = "Comment",
                        onClick = onCommentClick
                    )
                    // Download and Like pass a null label, so ReelActionButton draws only the
                    // circle for them.
                    ReelActionButton(
                        icon = Icons.Filled.Download,
                        tint = Color.White,
                        label = null,
                        contentDescription = "Download",
                        onClick = onSaveClick
                    )
                    ReelActionButton(
                        icon = Icons.Outlined.DonutLarge,
                        label = "Status",
                        tint = Color(0xFF25D366),
                        contentDescription = "WhatsApp Status",
                        onClick = onWhatsAppClick
                    )
                    ReelActionButton(
                        icon = Icons.Filled.AddCircle,
                        label = "Story",
                        tint = Color(0xFFE1306C),
                        contentDescription = "Instagram Story",
                        onClick = onInstagramClick
                    )
                    ReelActionButton(
                        icon = Icons.Filled.Share,
                        tint = Color.White,
                        label = "Share",
                        contentDescription = "Share",
                        onClick = onShareClick
                    )
                }
            }
        }

        // Thin track along the bottom edge. It is drawn last, so it sits on top of the overlays,
        // and it fades with them.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .graphicsLayer { alpha = clearModeAlpha }
                .height(2.dp)
                .background(Color.White.copy(alpha = 0.25f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The fill width is the clamped progress fraction of the track. For example, 0.4 fills
            // 40 percent, 1.3 fills the whole track, and a negative value leaves it empty.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .background(com.lannovex.app.ui.theme.goldAccent)
            )
        }
    }
}

/**
 * Round 48 dp icon button with an optional caption underneath. The whole column, label included,
 * is the click target.
 */
@Composable
private fun ReelActionButton(
    icon: ImageVector,
    tint: Color,
    label: String?,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null there is no ripple, so a press shows nothing beyond whatever
    // onClick itself changes.
    Column(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.15f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = tint,
                modifier = Modifier.size(26.dp)
            )
        }
        // A null or empty label is skipped, and the column then holds only the circle.
        if (!label.isNullOrEmpty()) {
            Text(
                text = label,
                color = Color.White.copy(alpha = 0.95f),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            )
        }
    }
}
