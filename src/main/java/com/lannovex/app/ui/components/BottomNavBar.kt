/*
 * Draws the bottom navigation with one item per BottomNavTab entry, in declaration order. The item
 * equal to selectedTab gets its selected icon and gold colours, and the others are dimmed white. A
 * click, even on the current tab, only reports that tab through onTabSelected. The caller owns the
 * selection and must pass the new tab back before the bar changes.
 */
package com.lannovex.app.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lannovex.app.ui.theme.goldAccent

@Composable
fun BottomNavBar(
    selectedTab: BottomNavTab,
    onTabSelected: (BottomNavTab) -> Unit,
    modifier: Modifier = Modifier
) {
    NavigationBar(modifier = modifier, containerColor = Color(0xFF101311)) {
        BottomNavTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab) },
                icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null) },
                label = { Text(tab.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = goldAccent,
                    selectedTextColor = goldAccent,
                    indicatorColor = goldAccent.copy(alpha = 0.18f),
                    unselectedIconColor = Color.White.copy(alpha = 0.65f),
                    unselectedTextColor = Color.White.copy(alpha = 0.65f)
                )
            )
        }
    }
}
