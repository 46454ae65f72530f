/*
 * Robolectric UI tests for the About screen. Each launches MainActivity through AppHost, taps the
 * About tab and drives the page by its visible texts. They cover the guest id, sign-in, sign-out,
 * account deletion and its failure, the update check with its download request, and the legal
 * sheets. Sign-in is simulated by taking the activity the app started for a result and delivering
 * a crafted result Intent. Some checks read AuthRepository directly rather than the screen.
 */
package com.lannovex.app

import android.accounts.Account
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.lannovex.app.AppHost.await
import com.lannovex.app.data.AuthRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToastOnAnyThread::class])
class AboutTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Each call is a separate launch that opens the About tab, runs body and closes the scenario
     * even if body throws.
     */
    private fun openAbout(body: (ActivityScenario<MainActivity>) -> Unit) {
        AppHost.launch().use { scenario ->
            compose.onNodeWithText("About").performClick()
            body(scenario)
        }
    }

    /**
     * Scrolls first, because a node below the visible part of the scrollable page cannot be
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls until the newest toast text equals this string exactly.
     */
    private fun awaitToast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    /** Hands the app's launcher the result that the host delivers for the activity it started. */
    private fun deliverResult(scenario: ActivityScenario<MainActivity>, data: Intent) {
        // nextStartedActivityForResult takes the next intent the activity started for a result.
        // receiveResult replays it with RESULT_OK, so the app's callback fires as if that screen
        // had returned.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        }
        // Lets the resulting state change recompose before the caller asserts.
        compose.waitForIdle()
    }

    private fun signInThroughThePicker(scenario: ActivityScenario<MainActivity>) {
        click("Sign in with Google")
        // authAccount is the extra in which AccountManager's account chooser returns the chosen
        // account name.
        deliverResult(scenario, Intent().putExtra("authAccount", "first.last@example.com"))
        // onAllNodes polls without failing while the name is still absent, unlike onNodeWithText.
        compose.await { compose.onAllNodes(hasText("First Last")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * All three texts must show: name, email and the signed-in status line.
     */
    private fun assertSignedInAs(name: String, email: String) {
        compose.onNodeWithText(name).assertIsDisplayed()
        compose.onNodeWithText(email).assertIsDisplayed()
        compose.onNodeWithText("Signed In with Google • Bookmarks Synced ✨").assertIsDisplayed()
    }

    @Test
    fun aNewInstallIsAGuestWhoseIdOutlivesARestart() {
        var guestId = ""
        openAbout {
            guestId = AuthRepository.guestId
            assertTrue(guestId.isNotBlank())
            compose.onNodeWithText("Guest User").assertIsDisplayed()
            compose.onNodeWithText("Unique Guest ID: $guestId").assertIsDisplayed()
        }
        // A second launch in the same test must show the id read during the first.
        openAbout { compose.onNodeWithText("Unique Guest ID: $guestId").assertIsDisplayed() }
    }

    @Test
    fun signingInThroughTheAccountPickerNamesTheUserAndLasts() {
        openAbout { scenario ->
            signInThroughThePicker(scenario)
            assertSignedInAs("First Last", "first.last@example.com")
        }
        // A fresh launch must still show the signed-in user.
        openAbout { assertSignedInAs("First Last", "first.last@example.com") }
    }

    @Test
    fun whereThePickerCannotOpenGoogleSignInSignsIn() {
        // Starting an activity that nothing resolves now fails. The test then expects the flow to
        // accept a Google Sign-In result instead.
        shadowOf(context as android.app.Application).checkActivities(true)
        openAbout { scenario ->
            click("Sign in with Google")
            val account = GoogleSignInAccount.fromAccount(Account("sara.khan@example.com", "com.google"))
            // googleSignInAccount and googleSignInStatus are the extras that a Google Sign-In
            // result Intent carries.
            deliverResult(scenario, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
            // Waits on the repository's session rather than on the screen.
            compose.await { AuthRepository.sessionFlow.value.isLoggedIn }
            assertSignedInAs("Sara.khan", "sara.khan@example.com")
        }
    }

    @Test
    fun signingOutReturnsToTheSameGuest() {
        openAbout { scenario ->
            val guestId = AuthRepository.guestId
            signInThroughThePicker(scenario)
            click("Switch to Guest / Sign Out")
            awaitToast("Switched to Guest mode")
            // After sign-out, the guest id captured before sign-in must be shown unchanged.
            compose.onNodeWithText("Unique Guest ID: $guestId").assertIsDisplayed()
        }
    }

    @Test
    fun deletingTheAccountErasesItOnTheBackendAndSignsOut() {
        openAbout { scenario ->
            val guestId = AuthRepository.guestId
            // Files a report under the guest id before sign-in. The check below then proves
            // deletion erased it on the backend.
            AppHost.request("POST", "/rest/v1/comment_reports", """{"comment_id":"1","reel_id":"1","reason":"Spam","reporter_id":"$guestId"}""")
            signInThroughThePicker(scenario)
            click("Delete Account Permanently")
            // Confirms in the dialog, whose button text differs from the page's delete button.
            compose.onNodeWithText("Delete Account").performClick()
            awaitToast("Account deleted successfully")
            // No report rows may remain for this reporter.
            assertEquals(0, AppHost.get("/rest/v1/comment_reports?reporter_id=eq.$guestId&select=*").length())
            compose.onNodeWithText("Guest User").assertIsDisplayed()
        }
    }

    @Test
    fun whenTheBackendFailsTheAccountStays() {
        openAbout { scenario ->
            signInThroughThePicker(scenario)
            // ClipApi reads this property on each getClipApi call. The delete request therefore
            // goes to backendUrl + /unavailable/api/account/delete, which the test expects to
            // fail.
            System.setProperty("lannovex.api.url", AppHost.backendUrl + "/unavailable")
            click("Delete Account Permanently")
            compose.onNodeWithText("Delete Account").performClick()
            awaitToast("Failed to delete account")
            // A failed delete must leave the session signed in.
            assertTrue(AuthRepository.sessionFlow.value.isLoggedIn)
        }
    }

    @Test
    fun aNewerVersionOpensTheUpdateDialogWhoseDownloadIsQueued() {
        openAbout {
            click("Check for Update")
            compose.await { compose.onAllNodes(hasText("Version v1.4.0 is ready to download!")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Smoother feed and faster downloads.").assertIsDisplayed()
            val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
            // Counting requests before and after the click shows that exactly one DownloadManager
            // request was queued.
            val queued = downloads.requestCount
            compose.onNodeWithText("Download & Install").performClick()
            awaitToast("Downloading update... Check notification bar 📥")
            assertEquals(queued + 1, downloads.requestCount)
        }
    }

    @Test
    fun withoutANewerVersionTheToastSaysItIsTheLatest() {
        openAbout {
            // The installed build is already the backend's version 16.
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 16
            click("Check for Update")
            // Matches on a substring, so only the words "latest version" are fixed.
            compose.await { ShadowToast.getTextOfLatestToast()?.contains("latest version") == true }
        }
    }

    @Test
    fun theLegalSheetsShowTheirTextAndClose() {
        openAbout {
            click("Privacy Policy")
            compose.onNodeWithText("Privacy Policy for Lannovex", substring = true).assertIsDisplayed()
            // "Close" is the content description of the sheet's close icon.
            compose.onNodeWithContentDescription("Close").performClick()
            // Waits for the text to leave the tree, since the sheet animates away.
            compose.await { compose.onAllNodes(hasText("Privacy Policy for Lannovex", substring = true)).fetchSemanticsNodes().isEmpty() }
            click("Terms of Service")
            compose.onNodeWithText("Terms of Service for Lannovex", substring = true).assertIsDisplayed()
        }
    }
}
