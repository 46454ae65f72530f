/*
 * A single Robolectric test that starts the app and walks the bottom bar. Home starts selected;
 * each tab click selects that tab and shows its page, and Home is no longer selected after the
 * switch.
 */
package com.lannovex.app

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun bottomBarSwitchesBetweenHomeBooksAndAbout() {
        AppHost.launch().use {
            compose.onNodeWithText("Home").assertIsSelected()
            // performClick returns the same node, so the selection check applies to the tab just
            // clicked.
            compose.onNodeWithText("Books").performClick().assertIsSelected()
            compose.onNodeWithText("Coming Soon", substring = true).assertExists()
            compose.onNodeWithText("About").performClick().assertIsSelected()
            compose.onNodeWithText("Home").assertIsNotSelected()
            compose.onNodeWithText("Our Mission").assertExists()
        }
    }
}
