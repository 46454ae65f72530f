/*
 * Tests FeedRecommendationEngine, a singleton that keeps what it learns in SharedPreferences. It
 * stores affinities per category, moved by watch share and interactions within a floor and
 * ceiling, plus a set of seen reel ids; from these it builds the personalized feed and the
 * per-category pools. restart clears the engine's private prefs field and calls init, standing in
 * for a new process that reads back what was stored. It also runs before each test, on the fresh
 * application Robolectric gives every test.
 */
package com.lannovex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lannovex.app.data.FeedRecommendationEngine
import com.lannovex.app.model.Creator
import com.lannovex.app.model.Reel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedRecommendationEngineTest {
    private val engine = FeedRecommendationEngine
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val creator = Creator("c", "lannovex", "Lannovex", "")

    private fun reel(id: String, category: String, caption: String = "caption $id") =
        Reel(id = id, videoUrl = "v$id", thumbnailUrl = "", caption = caption, category = category, creator = creator, likeCount = 0, commentCount = 0)

    private fun reels(prefix: String, category: String, count: Int) = (1..count).map { reel("$prefix$it", category) }

    /** A new process: the engine loads what the last one stored. */
    private fun restart() {
        // With prefs set to null, init loads the stored state again instead of keeping what is
        // already in memory.
        FeedRecommendationEngine::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        engine.init(context)
    }

    /**
     * Reads the engine's stored seen set directly; the file name and key must match what the
     * engine writes.
     */
    private fun seenIds() = context.getSharedPreferences("lannovex_rec_prefs", Context.MODE_PRIVATE).getStringSet("seen_reel_ids_set", emptySet())!!

    @Before
    fun freshInstall() = restart()

    @Test
    fun instantScrollsLowerAndDeepWatchesAndInteractionsRaiseAffinityWithinCaps() {
        // Watching 1 s of 20 s is an instant scroll; the later asserts show that the triple's
        // first value tracks recitation and its third tracks bayan.
        engine.trackReelInteraction(reel("t", "tarjuma"), 1000, 20000)
        engine.trackReelInteraction(reel("r", "recitation"), 1000, 20000)
        assertEquals(Triple(7.5f, 0.1f, 1.5f), engine.getAffinities())
        // A skip of a clip of 4 s or less is no instant scroll.
        engine.trackReelInteraction(reel("b", "bayan"), 500, 4000)
        assertEquals(1.5f, engine.getAffinities().third)

        // 7000 / 17500 = 40%, worth +2.5; the two lines after add +4 and +5, so 7.5 ends at 19.0.
        engine.trackReelInteraction(reel("r", "recitation"), 7000, 17500) // 40%: +2.5
        engine.trackReelInteraction(reel("r", "recitation"), 15000, 20000) // 75%: +4
        engine.trackReelInteraction(reel("r", "recitation"), 1000, 3000, isLiked = true) // +5
        assertEquals(19.0f, engine.getAffinities().first)

        repeat(10) { engine.trackReelInteraction(reel("r", "recitation"), 20000, 20000, isSaved = true) }
        repeat(10) { engine.trackReelInteraction(reel("b", "bayan"), 20000, 20000, isCommented = true) }
        // Ten full, saved watches stop recitation at 40.0, and ten commented ones stop bayan at
        // 20.0: these are the ceilings.
        assertEquals(40.0f, engine.getAffinities().first)
        assertEquals(20.0f, engine.getAffinities().third)
        repeat(100) { engine.trackReelInteraction(reel("r", "recitation"), 100, 20000) }
        // A hundred instant scrolls stop at 4.0, the floor for recitation.
        assertEquals(4.0f, engine.getAffinities().first)
    }

    @Test
    fun twoUrduSkipsTurnTheFeedToRecitationUntilAnUrduReelIsWatched() {
        // A fresh install counts as an Urdu user until the skips below.
        assertTrue(engine.isUrduUser())
        engine.trackReelInteraction(reel("t", "tarjuma"), 1000, 20000)
        engine.trackReelInteraction(reel("b", "bayan"), 1000, 20000)
        assertFalse(engine.isUrduUser())
        val feed = engine.buildPersonalizedFeed(reels("r", "recitation", 6) + reels("t", "tarjuma", 3) + reels("b", "bayan", 3))
        // After the two skips, the first six places are all recitations, with the six available
        // recitations filling them.
        assertEquals(List(6) { "recitation" }, feed.take(6).map { it.category })

        // Watching half of a tarjuma reel is enough to turn the Urdu flag back on.
        engine.trackReelInteraction(reel("t", "tarjuma"), 10000, 20000)
        assertTrue(engine.isUrduUser())
    }

    @Test
    fun forYouOpensWithThreeRecitationsAndKeepsEachIdOnce() {
        val all = reels("t", "tarjuma", 4) + reels("b", "bayan", 4) + reels("r", "recitation", 4)
        // r1 appears a second time with another caption; the feed still holds each id once and the
        // same set of ids.
        val feed = engine.buildPersonalizedFeed(all + reel("r1", "recitation", "repeat"))
        assertEquals(List(3) { "recitation" }, feed.take(3).map { it.category })
        assertEquals(all.map { it.id }.toSet(), feed.map { it.id }.toSet())
        assertEquals(feed.size, feed.map { it.id }.distinct().size)
    }

    @Test
    fun categoryPoolsSkipSeenReelsUntilFewerThan15AreUnseen() {
        val recitations = reels("r", "recitation", 16)
        engine.markReelSeen("r1")
        // The category pool leaves out the bayan reels and r1, since 15 recitations stay unseen.
        val pool = engine.buildPersonalizedFeed(recitations + reels("b", "bayan", 2), "recitation")
        assertEquals(recitations.drop(1).map { it.id }.toSet(), pool.map { it.id }.toSet())
        assertTrue("r1" in seenIds())

        engine.markReelSeen("r2")
        // Once r2 is seen only 14 are unseen, fewer than 15, so all 16 come back and the seen
        // recitation ids are cleared.
        val smallPool = engine.buildPersonalizedFeed(recitations, "recitation")
        assertEquals(16, smallPool.size)
        assertFalse(seenIds().any { it.startsWith("r") })
    }

    @Test
    fun reRankingDropsRepeatedIdsAndAddsUnseenRecitationsFromTheCatalog() {
        // t1 is listed twice, once from reels() and once again after it.
        val upcoming = reels("t", "tarjuma", 2) + reel("t1", "tarjuma") + reels("r", "recitation", 2)
        val catalog = upcoming + reel("new", "recitation") + reel("seen", "recitation")
        engine.markReelSeen("seen")
        val ranked = engine.reRankUpcomingPool(upcoming, catalog)
        // Sorted because only membership is checked: the duplicate t1 counts once, "new" is added
        // and "seen" is not.
        assertEquals(listOf("new", "r1", "r2", "t1", "t2"), ranked.map { it.id }.sorted())
    }

    @Test
    fun whatWasLearntOutlivesARestart() {
        engine.trackReelInteraction(reel("b", "bayan"), 20000, 20000, isLiked = true)
        engine.markReelSeen("x")
        val learnt = engine.getAffinities()
        restart()
        assertEquals(learnt, engine.getAffinities())
        // A full watch of reel "b" also marks it seen, and that seen set survives the restart
        // along with the affinities.
        assertTrue(seenIds().containsAll(listOf("b", "x")))
    }
}
