/*
 * Shows a static "coming soon" placeholder for a book shop, with no inputs, state or callbacks
 * besides an optional modifier from the caller. A single full-screen Box stacks three layers in
 * draw order: the title pinned to the top, a blurred circular glow that pulses in size, and a
 * centered column of icon and text drawn over that glow. The only moving part is one infinite
 * float animation, which drives the glow's scale. Colors come from the app's own theme constants,
 * while type styles come from MaterialTheme with local overrides.
 */
package com.lannovex.app.ui.shop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannovex.app.ui.theme.background
import com.lannovex.app.ui.theme.onSurfaceVariant
import com.lannovex.app.ui.theme.primary
import com.lannovex.app.ui.theme.primaryFixed
import com.lannovex.app.ui.theme.surfaceContainerLowest

@Composable
fun ShopScreen(modifier: Modifier = Modifier) {
    // The transition is remembered, so it keeps running across recompositions instead of
    // restarting each time.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Reverse mode makes the value ease from 0.95 up to 1.05 over 3000 ms and then back down, so
    // one full pulse takes 6 seconds. Reading it through the delegate makes the glow redraw as the
    // value changes.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // Box draws its children in order, so later siblings paint over earlier ones. The glow must
    // stay before the Column to remain behind the text.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
    ) {
        // --- HEADER ---
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Calling copy on the theme style keeps its other attributes and changes only weight
            // and size. statusBarsPadding on the parent keeps this title below the system status
            // bar.
            Text(
                text = "Lannovex",
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp
                ),
                color = primary
            )
        }

        // Pulsing blurred glow behind the content
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(300.dp)
                .scale(pulseScale)
                .blur(60.dp)
                .clip(CircleShape)
                .background(primaryFixed.copy(alpha = 0.35f))
        )

        // --- CONTENT ---
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 32.dp)
                .padding(bottom = 60.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Book icon in circular badge
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        ambientColor = primary.copy(alpha = 0.08f),
                        spotColor = primary.copy(alpha = 0.12f)
                    )
                    .clip(CircleShape)
                    .background(surfaceContainerLowest),
                contentAlignment = Alignment.Center
            ) {
                // The 42 dp icon leaves a ring of 27 dp on each side inside the 96 dp badge. The
                // contentDescription gives screen readers a label.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = "Books",
                    modifier = Modifier.size(42.dp),
                    tint = primary
                )
            }

            // The spacers set the vertical rhythm from top to bottom: 28 dp after the badge, then
            // 10 dp, then 8 dp.
            Spacer(Modifier.height(28.dp))

            // Category label
            Text(
                text = "ISLAMIC BOOKS & LITERATURE",
                color = primary.copy(alpha = 0.85f),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 3.sp
                ),
                textAlign = TextAlign.Center
            )

            // This tighter 10 dp gap binds the category label to the heading below it.
            Spacer(Modifier.height(10.dp))

            // "Coming Soon" as main focus
            Text(
                text = "Coming Soon",
                color = primary,
                style = MaterialTheme.typography.displayLarge.copy(
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp
                ),
                textAlign = TextAlign.Center
            )

            // The 60 dp bottom padding on the Column counts toward its centered height, so the
            // visible content sits 30 dp above the true center. The glow stays exactly centered,
            // which leaves the text slightly above the middle of the glow.
            Spacer(Modifier.height(8.dp))

            // Subtitle
            Text(
                text = "Insha Allah",
                color = onSurfaceVariant.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}
