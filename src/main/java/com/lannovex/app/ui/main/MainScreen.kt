/*
 * Keeps the selected tab in saveable state, which the navigation bar reads and writes back through
 * its callback, so each change recomposes the content area with that tab's screen.
 */
package com.lannovex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lannovex.app.ui.about.AboutScreen
import com.lannovex.app.ui.components.BottomNavBar
import com.lannovex.app.ui.components.BottomNavTab
import com.lannovex.app.ui.home.HomeScreen
import com.lannovex.app.ui.shop.ShopScreen

/**
 * The app's main screen: the selected tab above the bottom navigation bar.
 */
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    pendingDeepLinkQuery: String? = null,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and starts on HOME.
    var currentTab by rememberSaveable { mutableStateOf(BottomNavTab.HOME) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            when (currentTab) {
                // Only HomeScreen gets the deep-link query, and it gets it again whenever HOME is
                // shown after another tab.
                BottomNavTab.HOME -> HomeScreen(
                    initialReelId = pendingDeepLinkQuery,
                )
                BottomNavTab.SHOP -> ShopScreen()
                BottomNavTab.ABOUT -> AboutScreen()
            }
        }
        BottomNavBar(
            selectedTab = currentTab,
            onTabSelected = { currentTab = it },
        )
    }
}
