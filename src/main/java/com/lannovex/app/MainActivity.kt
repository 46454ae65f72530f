/*
 * Entry activity that sets up the recommendation engine and the stored session with the
 * application context. It then reads a reel id from the launching link and passes it to the main
 * screen inside the app theme.
 */
package com.lannovex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.data.FeedRecommendationEngine
import com.lannovex.app.ui.main.MainScreen
import com.lannovex.app.ui.theme.LannovexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both inits run before setContent, so the first composition already sees the stored
        // session.
        FeedRecommendationEngine.init(applicationContext)
        AuthRepository.init(applicationContext)
        // The share link is https://share.example/?reel=ID
        val sharedReelId = intent?.data?.getQueryParameter("reel")
        setContent {
            LannovexTheme {
                // sharedReelId is null when the activity was not opened from a link, or when the
                // link has no reel parameter.
                MainScreen(pendingDeepLinkQuery = sharedReelId)
            }
        }
    }
}
