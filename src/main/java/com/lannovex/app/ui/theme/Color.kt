package com.lannovex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Light surfaces with dark-green text (About, Books, sheets); gold accents on the dark feed.
val primary = Color(0xFF0B4D3B)
val primaryFixed = Color(0xFFB7E4CF)
val background = Color(0xFFF4F7F4)
val surfaceContainer = Color(0xFFE3ECE6)
val surfaceContainerLowest = Color(0xFFFFFFFF)
val onSurfaceVariant = Color(0xFF4F5F57)
val goldAccent = Color(0xFFD4AF37)
