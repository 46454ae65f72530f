/*
 * Stateless composable lambdas for a comment and report sheet, from its drag handle and close icon
 * to its title and button labels. Each is a top-level val, so its lambda is created once and the
 * same instance is returned on every read. The button labels carry a RowScope receiver to match
 * Material3 button content, and the rest take none.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lannovex.app.ui.theme.OnSurfaceVariant

internal val dragHandle = @Composable {
    // Padding comes first so it surrounds the bar without being colored, and clip comes before
    // background so the gray fill takes the pill shape. The result is a 40 by 4 dp bar with 2 dp
    // end radii inside a box 28 dp tall (12 + 4 + 12).
    Box(
        Modifier
            .padding(vertical = 12.dp)
            .width(40.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(Color.LightGray.copy(alpha = 0.6f))
    )
}

internal val closeIcon = @Composable {
    Icon(Icons.Default.Close, "Close", tint = OnSurfaceVariant)
}

internal val commentPlaceholder = @Composable {
    Text("Add a beneficial comment...", color = OnSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
}

internal val reportTitle = @Composable {
    // The copy keeps the rest of the theme's titleLarge style and overrides only size and weight.
    Text("Report Comment", color = Color.White, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold))
}

internal val submitButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Submit Report", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.White.copy(alpha = 0.7f))
}
