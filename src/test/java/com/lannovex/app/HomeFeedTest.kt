/*
 * Robolectric Compose tests that drive the home feed against a backend reached through AppHost.
 * Each test starts the app with AppHost.launch, waits for the feed's view model with awaitFeed,
 * and then acts through swipes, clicks and double taps. Results are checked in view model state,
 * in the recommendation SharedPreferences, in the shared video cache and in backend rows read back
 * with AppHost.get. The share-link test puts a local ServerSocket in front of the backend, and
 * passOn holds reel answers until a latch opens. That fixes the order: the cached feed is shown,
 * the link scrolls, and only then does the backend's answer arrive.
 */
package com.lannovex.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.lannovex.app.AppHost.swipeToNextReel
import com.lannovex.app.AppHost.await
import com.lannovex.app.AppHost.shown
import com.lannovex.app.AppHost.visible
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.util.VideoCacheManager
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    /**
     * The empty rule starts no activity of its own; each test starts one with AppHost.launch and
     * closes it by leaving the use block.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Recommendation state is read straight from this preferences file, so the checks do not
     * depend on the app's own getters.
     */
    private val recPrefs get() = context.getSharedPreferences("lannovex_rec_prefs", Context.MODE_PRIVATE)

    /**
     * Takes the first row of the filtered answer, so it throws if no reel has that id.
     */
    private fun backendLikes(id: String) = AppHost.get("/rest/v1/reels?id=eq.$id&select=likes").getJSONObject(0).getInt("likes")

    /**
     * Asks for the whole range of the url from position 0; the tests treat a positive count as the
     * video being cached.
     */
    private fun cachedBytes(url: String) = VideoCacheManager.getCache(context).getCachedBytes(url, 0, Long.MAX_VALUE)

    @Test
    fun feedShowsTheBackendsReelsOpeningWithThreeRecitations() {
        AppHost.launch().use { scenario ->
            val reels = AppHost.awaitFeed(compose, scenario).reels.value
            // Walks the JSONArray by index; comparing sets ignores feed order and duplicates.
            val backendIds = AppHost.get("/rest/v1/reels?select=id").let { ids -> (0 until ids.length()).map { ids.getJSONObject(it).getString("id") } }
            assertEquals(backendIds.toSet(), reels.map { it.id }.toSet())
            // Ranking must put three recitations at the front of the feed.
            assertEquals(listOf("recitation", "recitation", "recitation"), reels.take(3).map { it.category })
            compose.onNodeWithText(reels[0].caption).assertIsDisplayed()
            // Several reels may carry the badge, so only the first match is checked.
            compose.onAllNodesWithContentDescription("Verified").onFirst().assertIsDisplayed()
            compose.visible(hasText(reels[0].creator.displayName)).assertIsDisplayed()
        }
    }

    @Test
    fun swipeReportsWatchTimeMarksTheReelSeenAndPreloadsTheNextThree() {
        AppHost.launch().use { scenario ->
            val viewModel = AppHost.awaitFeed(compose, scenario)
            val reels = viewModel.reels.value
            // After one swipe, index 1 is shown and indices 2 to 4 are the three reels checked
            // below.
            compose.swipeToNextReel()
            // Reel 13's video is missing on the backend (stubs/seed.json), so it can't be cached.
            compose.await { viewModel.reels.value.subList(2, 5).filter { it.id != "13" }.all { cachedBytes(it.videoUrl) > 0 } }
            // Re-ranking reorders only what comes after the reel now shown.
            assertEquals(reels.take(2), viewModel.reels.value.take(2))
            // One swipe counts as one watched reel, and the seen set holds both the reel left and
            // the reel now shown.
            assertEquals(1, recPrefs.getInt("total_reels_watched", 0))
            assertTrue(recPrefs.getStringSet("seen_reel_ids_set", null)!!.containsAll(listOf(reels[0].id, reels[1].id)))
        }
        // A restart keeps what was learnt.
        AppHost.launch().use { scenario ->
            AppHost.awaitFeed(compose, scenario)
            // Read after a second launch, so the count must have been persisted.
            assertEquals(1, recPrefs.getInt("total_reels_watched", 0))
        }
    }

    @Test
    fun theActiveReelPlaysThroughTheSharedCache() {
        AppHost.launch().use { scenario ->
            val first = AppHost.awaitFeed(compose, scenario).reels.value[0]
            // Gives the first download a longer limit than the other waits.
            compose.await(10_000) { cachedBytes(first.videoUrl) > 0 }
        }
    }

    @Test
    fun nearTheEndMoreReelsAreAppended() {
        AppHost.launch().use { scenario ->
            val viewModel = AppHost.awaitFeed(compose, scenario)
            val loaded = viewModel.reels.value.size
            // Stops five from the end; for example, with 20 loaded, 15 swipes show index 15, and
            // appending must already begin there.
            repeat(loaded - 5) { compose.swipeToNextReel() }
            compose.await(10_000) { viewModel.reels.value.size > loaded }
        }
    }

    @Test
    fun likeTogglesAndReachesTheBackendAndDoubleTapOnlyLikes() {
        AppHost.launch().use { scenario ->
            val viewModel = AppHost.awaitFeed(compose, scenario)
            val reel = viewModel.reels.value[0]
            // Another user likes the reel after this feed was loaded; their like must stay.
            AppHost.request("PATCH", "/rest/v1/reels?id=eq.${reel.id}", "{\"likes\": ${reel.likeCount + 1}}")
            val likesBefore = backendLikes(reel.id)
            compose.visible(hasContentDescription("Like")).performClick()
            compose.await(5_000) { backendLikes(reel.id) == likesBefore + 1 }
            assertTrue(AuthRepository.isReelLiked(reel.id))
            compose.visible(hasContentDescription("Like")).performClick()
            compose.await(5_000) { backendLikes(reel.id) == likesBefore }
            assertTrue(!AuthRepository.isReelLiked(reel.id))

            // The second double tap must not undo the like, so the count ends at one above
            // likesBefore.
            repeat(2) {
                compose.onRoot().performTouchInput { doubleClick(center) }
                // Lets each double tap settle before the next one.
                compose.waitForIdle()
            }
            compose.await(5_000) { backendLikes(reel.id) == likesBefore + 1 }
            assertTrue(viewModel.reels.value[0].isLiked)
        }
    }

    @Test
    fun shareLinkOpensTheAppOnThatReel() {
        // Reel 9's caption is fetched before launch to compare against the screen.
        val target = AppHost.get("/rest/v1/reels?id=eq.9").getJSONObject(0)
        AppHost.launch(deepLinkReelId = "9").use { scenario ->
            AppHost.awaitFeed(compose, scenario)
            compose.visible(hasText(target.getString("caption"))).assertIsDisplayed()
        }

        // After an earlier start the feed comes from the cache, where reel 10 is second, after the
        // recitation 11; the backend's answer, held back until the link has scrolled, puts it lower.
        val linked = AppHost.get("/rest/v1/reels?id=eq.10").getJSONObject(0)
        // A fresh process whose cache holds reel 10 then reel 11.
        AppHost.startProcess()
        AuthRepository.init(context)
        AuthRepository.setCachedReelsJson(JSONArray(listOf(linked, AppHost.get("/rest/v1/reels?id=eq.11").getJSONObject(0))).toString())
        // Holds back reel answers until the linked caption has been shown.
        val release = CountDownLatch(1)
        // Port 0 lets the system pick a free port.
        ServerSocket(0).use { front ->
            thread(isDaemon = true) {
                // Each connection gets its own thread; once the socket closes, accept throws and
                // runCatching ends the loop.
                runCatching { while (true) front.accept().let { socket -> thread(isDaemon = true) { socket.use { passOn(it, release) } } } }
            }
            AppHost.launch(deepLinkReelId = "10", supabaseUrl = "http://127.0.0.1:${front.localPort}").use { scenario ->
                val viewModel = AppHost.homeViewModel(scenario)
                // Reel answers are still held here, so the caption can only come from the cached
                // feed.
                compose.await { compose.shown(hasText(linked.getString("caption"))).isNotEmpty() }
                release.countDown()
                // The cache held two distinct reels, so more than two means the backend's answer
                // was merged.
                compose.await(15_000) { viewModel.reels.value.distinctBy { it.id }.size > 2 }
                // The linked reel must stay on screen after the merge reorders the feed.
                compose.visible(hasText(linked.getString("caption"))).assertIsDisplayed()
            }
        }
    }

    /**
     * Passes a request on to the backend; the feed's answer waits for [release], with spaces (which
     * JSON allows) sent meanwhile so that the app's read does not time out.
     */
    private fun passOn(socket: Socket, release: CountDownLatch) {
        val request = socket.getInputStream().bufferedReader()
        // A request line reads like "GET /path HTTP/1.1", so index 1 is the path.
        val path = request.readLine().split(" ")[1]
        // Skips the headers up to the blank line; any request body is never read.
        while (request.readLine().isNotEmpty()) Unit
        val out = socket.getOutputStream()
        // No Content-Length is sent, so the body ends when the socket closes.
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n".toByteArray())
        // Only reel paths are held; a space goes out every 500 ms until the latch opens.
        while (path.startsWith("/rest/v1/reels") && !release.await(500, TimeUnit.MILLISECONDS)) out.apply { write(' '.code); flush() }
        // Relays the backend's body unchanged, always under a 200 status.
        out.write(AppHost.request("GET", path, null).toByteArray())
    }

    @Test
    fun selectingACategoryRebuildsTheFeedFromIt() {
        AppHost.launch().use { scenario ->
            val viewModel = AppHost.awaitFeed(compose, scenario)
            // Called on the view model directly rather than through the UI.
            viewModel.selectCategory("bayan")
            compose.waitForIdle()
            assertTrue(viewModel.reels.value.isNotEmpty())
            // The isNotEmpty check above keeps this all from passing on an empty list.
            assertTrue(viewModel.reels.value.all { it.category == "bayan" })
            assertEquals("bayan", viewModel.currentCategory.value)
        }
    }
}
