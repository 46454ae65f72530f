/*
 * Stateless composable lambdas for a legal sheet's drag handle and close icon, drawn exactly like
 * the comment sheet's and likewise built once as top-level vals.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lannovex.app.ui.theme.OnSurfaceVariant

internal val legalSheetHandle = @Composable {
    // Padding sits outside and clip comes before background, which gives a 40 by 4 dp gray pill in
    // a box 28 dp tall.
    Box(
        Modifier
            .padding(vertical = 12.dp)
            .width(40.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(Color.LightGray.copy(alpha = 0.6f))
    )
}

internal val legalSheetCloseIcon = @Composable {
    // Accessibility services announce the "Close" description for this icon.
    Icon(Icons.Default.Close, "Close", tint = OnSurfaceVariant)
}
