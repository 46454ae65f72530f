package com.lannovex.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import com.lannovex.app.AppHost.shown
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: ./run.sh [REEL_ID]); not one of the tests. Starts the
 * backend stand-in, launches MainActivity (with the share link of -Dlaunch.reel, if given), lets it
 * settle, writes target/screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val scenario = AppHost.launch(System.getProperty("launch.reel")?.ifBlank { null })
        AppHost.awaitFeed(compose, scenario)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to target/screen.png; its texts:")
        compose.shown(AppHost.anyText).forEach { node ->
            node.fetchSemanticsNode().config[SemanticsProperties.Text].forEach { println("  " + it.text) }
        }
    }
}
