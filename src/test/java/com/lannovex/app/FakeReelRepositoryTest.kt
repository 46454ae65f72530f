/*
 * Unit tests of FakeReelRepository's counting rules, run on the JVM without Android.
 * repositoryWith writes the reels into the repository's private _reels flow by reflection. Each
 * test then calls the suspend methods inside runBlocking and checks both the returned reel and
 * getReels. The rules covered are counts that stop at zero, a double-tap like that does not
 * repeat, a button that toggles, and unknown ids that change nothing.
 */
package com.lannovex.app

import com.lannovex.app.data.FakeReelRepository
import com.lannovex.app.model.Creator
import com.lannovex.app.model.Reel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class FakeReelRepositoryTest {
    /** The sample data ships empty, so the reels are put in place as the sample would hold them. */
    private fun repositoryWith(vararg reels: Reel) = FakeReelRepository().apply {
        // The reflected value is typed Any, so the cast is unchecked; it works only while _reels
        // is a MutableStateFlow of reels.
        @Suppress("UNCHECKED_CAST")
        (FakeReelRepository::class.java.getDeclaredField("_reels").apply { isAccessible = true }.get(this) as MutableStateFlow<List<Reel>>).value = reels.toList()
    }

    private fun reel(id: String, likes: Int = 0, comments: Int = 0, liked: Boolean = false) =
        Reel(id = id, videoUrl = "", thumbnailUrl = "", caption = "", creator = Creator("c", "u", "U", ""), likeCount = likes, commentCount = comments, isLiked = liked)

    @Test
    fun countsNeverGoBelowZero() = runBlocking {
        // Reel "a" is liked with 0 likes, so toggling it off would reach -1 without a floor at
        // zero.
        val repository = repositoryWith(reel("a", likes = 0, liked = true), reel("b", comments = 0))
        assertEquals(0, repository.toggleLike("a")!!.likeCount)
        val comment = repository.addComment("b", "salam")
        repository.reportComment("b", comment.id, "Spam", "g")
        // A second report of the same comment returns false, and the count checked next must be 0,
        // not below it.
        assertFalse(repository.reportComment("b", comment.id, "Spam", "g"))
        assertEquals(0, repository.getReels().first { it.id == "b" }.commentCount)
    }

    @Test
    fun doubleTapLikeIsIdempotentWhileTheButtonToggles() = runBlocking {
        val repository = repositoryWith(reel("a", likes = 3))
        // 3 likes become 4; the repeated likeReel keeps 4 and does not add again.
        assertEquals(4, repository.likeReel("a")!!.likeCount)
        assertEquals(4, repository.likeReel("a")!!.likeCount)
        // The toggle unlikes the reel, taking the count back from 4 to 3.
        assertFalse(repository.toggleLike("a")!!.isLiked)
        assertEquals(3, repository.getReels().single().likeCount)
    }

    @Test
    fun unknownIdsChangeNothingAndReturnNoResult() = runBlocking {
        val repository = repositoryWith(reel("a"))
        assertNull(repository.toggleLike("x"))
        assertNull(repository.likeReel("x"))
        assertNull(repository.toggleSave("x"))
        assertNull(repository.toggleCommentLike("a", "x"))
        assertFalse(repository.reportComment("x", "c", "Spam", "g"))
        // Compared with a freshly built reel("a"), so any change to the stored reel by the calls
        // above fails the test.
        assertEquals(listOf(reel("a")), repository.getReels())
    }
}
