/*
 * Checks the reel action buttons: downloading to the gallery, a failed download, sending the saved
 * video to another app, the story button when no app can take it, and the share chooser. tapOnReel
 * launches the app, waits for the wanted reel's caption and taps the visible button, then passes
 * the reel's video URL on. Downloads run as WorkManager work. savedUri reads the saved location
 * from the first succeeded work tagged with DownloadWorker's class name, which WorkManager adds to
 * each request by default. Activities the app starts are recorded by Robolectric's shadow
 * application instead of opening.
 */
package com.lannovex.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lannovex.app.AppHost.await
import com.lannovex.app.AppHost.shown
import com.lannovex.app.AppHost.visible
import com.lannovex.app.worker.DownloadWorker
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * get() blocks on the query; returns null until a download has succeeded or when its output
     * lacks "savedUri".
     */
    private fun savedUri(): Uri? = WorkManager.getInstance(app).getWorkInfosByTag(DownloadWorker::class.java.name).get()
        .firstOrNull { it.state == WorkInfo.State.SUCCEEDED }?.outputData?.getString("savedUri")?.let(Uri::parse)

    /** Taps the button on the reel shown (the one the share link names, if given), as a user does. */
    private fun tapOnReel(button: String, reelId: String? = null, body: (videoUrl: String) -> Unit) {
        AppHost.launch(reelId).use { scenario ->
            val reels = AppHost.awaitFeed(compose, scenario).reels.value
            // With no id, or one the feed lacks, the first reel is the one shown and used.
            val reel = reels.firstOrNull { it.id == reelId } ?: reels.first()
            compose.await { compose.shown(hasText(reel.caption)).isNotEmpty() }
            compose.visible(hasContentDescription(button)).performClick()
            body(reel.videoUrl)
        }
    }

    @Test
    fun downloadSavesTheVideoToTheGalleryAndTellsSo() {
        tapOnReel("Download") { videoUrl ->
            compose.visible(hasText("Downloading")).assertExists()
            compose.await { compose.shown(hasText("Video saved to Gallery ✨")).isNotEmpty() }
            val saved = app.contentResolver.openInputStream(savedUri()!!)!!.use { it.readBytes() }
            // The saved bytes must equal a direct fetch of the video URL, so the whole file was
            // copied.
            assertArrayEquals(URL(videoUrl).readBytes(), saved)
            // The success message is expected to disappear on its own later.
            compose.await { compose.shown(hasText("Video saved to Gallery ✨")).isEmpty() }
        }
    }

    @Test
    fun aVideoTheBackendLacksShowsTheFailure() {
        // Reel "13" is expected to name a video the backend does not serve.
        tapOnReel("Download", reelId = "13") {
            compose.await { compose.shown(hasText("Download failed")).isNotEmpty() }
        }
    }

    @Test
    fun whatsAppStatusOpensWhatsAppWithTheSavedVideo() {
        tapOnReel("WhatsApp Status") {
            // peekNextStartedActivity does not consume the entry, so nextStartedActivity below
            // still returns it.
            compose.await { savedUri() != null && shadowOf(app).peekNextStartedActivity() != null }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, intent.action)
            assertEquals("com.whatsapp", intent.`package`)
            // The stream sent must be the same URI the download saved, so the video goes out
            // without a second download.
            assertEquals(savedUri(), intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
    }

    @Test
    fun instagramStoryWithoutInstagramSaysItIsNotInstalled() {
        // With checkActivities(true), starting an activity nothing resolves throws
        // ActivityNotFoundException, which drives the app's not-installed path.
        shadowOf(app).checkActivities(true)
        tapOnReel("Instagram Story") {
            compose.await { compose.shown(hasText("Instagram is not installed")).isNotEmpty() }
        }
    }

    @Test
    fun shareOpensTheChooserWithCaptionAndLink() {
        AppHost.launch().use { scenario ->
            val reel = AppHost.awaitFeed(compose, scenario).reels.value.first()
            compose.visible(hasContentDescription("Share")).performClick()
            // The chooser is started during the click, so it can be read right away without
            // waiting.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The shared text sits in the intent wrapped under EXTRA_INTENT, not in the chooser
            // itself.
            val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.contains(reel.caption))
            assertTrue(text.contains("https://share.example/?reel=${reel.id}"))
        }
    }
}
