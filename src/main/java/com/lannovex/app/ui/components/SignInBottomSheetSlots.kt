/*
 * Stateless composable lambdas for a sign-in sheet: its handle and close icon, the labels,
 * placeholders and leading icons of its name, email and password fields, and a guest button label.
 * All are top-level vals, so each lambda is created once and reused on every read. Only the guest
 * label has a RowScope receiver, matching Material3 button content, and none of them holds state.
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
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lannovex.app.ui.theme.OnSurfaceVariant
import com.lannovex.app.ui.theme.Primary

internal val signInSheetHandle = @Composable {
    // Vertical padding is 10 dp here rather than 12 dp as in the other handles, so the box is 24
    // dp tall (10 + 4 + 10).
    Box(
        Modifier
            .padding(vertical = 10.dp)
            .width(40.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(Color.LightGray.copy(alpha = 0.6f))
    )
}

internal val signInSheetCloseIcon = @Composable {
    Icon(Icons.Default.Close, "Close", tint = OnSurfaceVariant)
}

internal val fullNameLabel = @Composable { Text("Full Name") }

internal val fullNamePlaceholder = @Composable { Text("e.g. Abdullah") }

/**
 * A null content description marks the icon as decorative, so accessibility services skip it. The
 * email and lock icons work the same way.
 */
internal val personIcon = @Composable { Icon(Icons.Default.Person, null, tint = Primary) }

internal val emailLabel = @Composable { Text("Email Address") }

internal val emailPlaceholder = @Composable { Text("you@example.com") }

internal val emailIcon = @Composable { Icon(Icons.Default.Email, null, tint = Primary) }

internal val passwordLabel = @Composable { Text("Password") }

/**
 * Fixed eight-bullet text, not tied to any entered value.
 */
internal val passwordDots = @Composable { Text("••••••••") }

internal val lockIcon = @Composable { Icon(Icons.Default.Lock, null, tint = Primary) }

internal val guestButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Continue as Guest (No account needed)",
        color = OnSurfaceVariant,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium
    )
}
