package com.lannovex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lannovex.app.AppHost.shown
import com.lannovex.app.AppHost.await
import com.lannovex.app.AppHost.visible
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.ui.home.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Opens the app on the reel through its share link and taps its comment button. */
    private fun openComments(reelId: String, body: (HomeViewModel) -> Unit) {
        // AppHost.launch starts a new process each time, resetting the app's singletons; use
        // closes the scenario once the body returns.
        AppHost.launch(deepLinkReelId = reelId).use { scenario ->
            val viewModel = AppHost.awaitFeed(compose, scenario)
            // first throws if the backend's feed lacks the linked reel, so every id passed here
            // must be one the backend serves.
            val reel = viewModel.reels.value.first { it.id == reelId }
            // Seeing the caption on screen means the pager has reached the linked reel, so the
            // Comment button tapped next belongs to it; visible picks the displayed one among
            // neighbouring pages.
            compose.await(5_000) { compose.shown(hasText(reel.caption)).isNotEmpty() }
            compose.visible(hasContentDescription("Comment")).performClick()
            // The bodies below call first() on this list, so the helper only hands over once the
            // sheet's load has filled it.
            compose.await { viewModel.comments.value.isNotEmpty() }
            body(viewModel)
        }
    }

    /**
     * PostgREST-style filter on reel_id; returns (comment_text, author) pairs in the backend's
     * order, so two calls compare equal only if no row was added.
     */
    private fun backendComments(reelId: String) = AppHost.get("/rest/v1/comments?reel_id=eq.$reelId&select=comment_text,author")
        .let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("comment_text") to rows.getJSONObject(it).getString("author") } }

    /**
     * Reads the count from the feed's reel, which is where the view model shows its local update
     * after a post or report.
     */
    private fun commentCount(viewModel: HomeViewModel, reelId: String) = viewModel.reels.value.first { it.id == reelId }.commentCount

    @Test
    fun theSheetShowsTheReelsCommentsNewestFirstAndCloses() {
        // Reel "1" is expected to hold two comments on the backend, as the header "Comments (2)"
        // below asserts.
        openComments("1") { viewModel ->
            compose.onNodeWithText("Comments (2)").assertIsDisplayed()
            // A smaller top edge means higher on screen, so newer < older shows newest-first
            // order.
            val newer = compose.onNodeWithText("May Allah reward the reciter").fetchSemanticsNode().boundsInRoot.top
            val older = compose.onNodeWithText("SubhanAllah, beautiful recitation").fetchSemanticsNode().boundsInRoot.top
            assertTrue(newer < older)
            compose.onNodeWithContentDescription("Close").performClick()
            // Waits for the header to leave the tree, not just for the click, since closing need
            // not finish at once.
            compose.await(5_000) { compose.onAllNodes(hasText("Comments (2)")).fetchSemanticsNodes().isEmpty() }

            // Closed again before its comments arrive (the test runs on the main thread, which
            // the load comes back to), the sheet stays closed and empty.
            val reel = viewModel.reels.value.first { it.id == "1" }
            viewModel.openComments(reel)
            viewModel.closeComments()
            // The sleep leaves time for the backend request to finish, and waitForIdle then runs
            // its result on the main thread, so an empty list shows a late result does not fill
            // the closed sheet.
            Thread.sleep(1_000)
            compose.waitForIdle()
            assertEquals(emptyList<Any>(), viewModel.comments.value)
        }
    }

    @Test
    fun aPostedCommentGoesOnTopAndReachesTheBackendAsGuest() {
        openComments("4") { viewModel ->
            val countBefore = commentCount(viewModel, "4")
            // The nanoTime suffix makes the text unique, so the wait, the on-screen check and the
            // backend check match only this post.
            val text = "Ameen ${System.nanoTime()}"
            compose.onNode(hasSetTextAction()).performTextInput(text)
            compose.onNodeWithContentDescription("Post comment").performClick()
            // The new comment must become the first entry, i.e. it goes on top rather than at the
            // end.
            compose.await(5_000) { viewModel.comments.value.firstOrNull()?.text == text }
            compose.onNodeWithText(text).assertIsDisplayed()
            // Posting raises the reel's count by exactly one, e.g. 3 becomes 4.
            assertEquals(countBefore + 1, commentCount(viewModel, "4"))
            // With nobody signed in, the backend row is expected to carry the author "Guest User".
            assertTrue(backendComments("4").contains(text to "Guest User"))
        }
    }

    @Test
    fun aBlankCommentIsNotPosted() {
        openComments("4") { viewModel ->
            val shown = viewModel.comments.value
            val stored = backendComments("4")
            // Whitespace only, which the post button must treat as blank.
            compose.onNode(hasSetTextAction()).performTextInput("   ")
            compose.onNodeWithContentDescription("Post comment").performClick()
            // There is nothing to wait for, so one idle pass lets any click handling finish before
            // both lists are compared with their earlier copies.
            compose.waitForIdle()
            assertEquals(shown, viewModel.comments.value)
            assertEquals(stored, backendComments("4"))
        }
    }

    @Test
    fun likingACommentTogglesItsHeartAndCount() {
        openComments("1") { viewModel ->
            val first = viewModel.comments.value.first()
            compose.onNodeWithText(first.text).assertIsDisplayed()
            // Several Like buttons can exist; the first displayed one is expected to belong to the
            // first comment, whose state is awaited next.
            compose.visible(hasContentDescription("Like comment")).performClick()
            compose.await(5_000) { viewModel.comments.value.first().isLiked }
            assertEquals(first.likeCount + 1, viewModel.comments.value.first().likeCount)
            // Once liked, the button's description changes, so this finds the same button under
            // its new name.
            compose.onNodeWithContentDescription("Unlike comment").performClick()
            compose.await(5_000) { !viewModel.comments.value.first().isLiked }
            assertEquals(first.likeCount, viewModel.comments.value.first().likeCount)
        }
    }

    @Test
    fun reportingHidesTheCommentAndSendsTheReportWhileCancelChangesNothing() {
        openComments("12") { viewModel ->
            val comment = viewModel.comments.value.first()
            val countBefore = commentCount(viewModel, "12")
            // All report rows are counted, so Cancel can be shown to send nothing at all.
            val reportsBefore = AppHost.get("/rest/v1/comment_reports?select=*").length()

            compose.onNodeWithText("Report").performClick()
            compose.onNodeWithText("Report Comment").assertIsDisplayed()
            // The first reason is preselected when the dialog opens.
            compose.onNode(hasText("Inappropriate or offensive content") and isSelectable()).assertIsSelected()
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText(comment.text).assertIsDisplayed()
            assertEquals(reportsBefore, AppHost.get("/rest/v1/comment_reports?select=*").length())

            compose.onNodeWithText("Report").performClick()
            compose.onNodeWithText("Spam or misleading").performClick()
            compose.onNodeWithText("Submit Report").performClick()
            // Submitting removes the reported comment from the sheet.
            compose.await(5_000) { compose.onAllNodes(hasText(comment.text)).fetchSemanticsNodes().isEmpty() }
            // Hiding the comment also lowers the reel's count by one.
            assertEquals(countBefore - 1, commentCount(viewModel, "12"))
            // The row must match the comment, the chosen reason with its space URL-encoded as %20,
            // and the guest as reporter; exactly one row is expected.
            compose.await(5_000) {
                AppHost.get("/rest/v1/comment_reports?comment_id=eq.${comment.id}&reason=eq.Spam%20or%20misleading&reporter_id=eq.${AuthRepository.guestId}&select=*").length() == 1
            }
        }
    }
}
