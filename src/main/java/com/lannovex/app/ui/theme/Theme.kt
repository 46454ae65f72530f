package com.lannovex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// The names that ui/components uses for two of the colours; kept out of Color.kt, where their JVM
// getters would clash with those of primary and onSurfaceVariant.
val Primary = primary
val OnSurfaceVariant = onSurfaceVariant

private val LannovexColors = lightColorScheme(
    primary = primary,
    primaryContainer = primaryFixed,
    secondary = goldAccent,
    background = background,
    surface = surfaceContainerLowest,
    surfaceContainer = surfaceContainer,
    surfaceContainerLowest = surfaceContainerLowest,
    onSurfaceVariant = onSurfaceVariant
)

@Composable
fun LannovexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LannovexColors, content = content)
}
