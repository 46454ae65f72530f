/*
 * Defines the bottom bar's three tabs, each pairing a title with a filled icon for the selected
 * state and an outlined icon otherwise.
 */
package com.lannovex.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bottom navigation tab definition.
 */
enum class BottomNavTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    HOME("Home", Icons.Filled.Home, Icons.Outlined.Home),
    /**
     * SHOP is labelled "Books" and uses auto-mirrored book icons, which flip in right-to-left
     * layouts.
     */
    SHOP("Books", Icons.AutoMirrored.Filled.MenuBook, Icons.AutoMirrored.Outlined.MenuBook),
    ABOUT("About", Icons.Filled.Info, Icons.Outlined.Info)
}
