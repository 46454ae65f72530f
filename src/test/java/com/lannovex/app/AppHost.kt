package com.lannovex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.datasource.cache.SimpleCache
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lannovex.app.data.AuthRepository
import com.lannovex.app.data.FeedRecommendationEngine
import com.lannovex.app.stubs.MediaStoreStandIn
import com.lannovex.app.ui.home.HomeViewModel
import com.lannovex.app.util.VideoCacheManager
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.robolectric.Robolectric

/**
 * The host's part for runs and tests: the backend stand-in (stubs/backend.py) on 127.0.0.1 with
 * the settings pointing at it, what Android does at process start, and the launch intent.
 */
object AppHost {
    init {
        // Android's HttpURLConnection sends PATCH (the app's like sync); the JVM's refuses any
        // method outside its list, so the host puts PATCH in place of TRACE, which nothing sends.
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        val trace = methods.indexOf("TRACE")
        if (trace >= 0) methods[trace] = "PATCH"
    }

    val backendUrl: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/backend.py", port.toString())
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        check(process.inputStream.bufferedReader().readLine()?.startsWith("listening") == true) { "backend did not start" }
        "http://127.0.0.1:$port"
    }

    fun pointSettingsAtBackend() {
        System.setProperty("lannovex.supabase.url", backendUrl)
        System.setProperty("lannovex.supabase.key", "stand-in-anon-key")
        System.setProperty("lannovex.api.url", backendUrl)
        System.setProperty("lannovex.update.url", "$backendUrl/version.json")
        System.setProperty("lannovex.update.apk.url", "$backendUrl/media/app-latest.apk")
    }

    /** A new process: the app's singletons start empty, then the start-up providers run. */
    fun startProcess() {
        pointSettingsAtBackend()
        listOf(
            AuthRepository::class.java to "prefs", FeedRecommendationEngine::class.java to "prefs",
            VideoCacheManager::class.java to "cache", AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance"
        ).forEach { (owner, name) ->
            val field = owner.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? SimpleCache)?.release()
            field.set(null, null)
        }
        // Android names the main process after the package; WorkManager runs work only there.
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.applicationInfo.processName = context.packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    fun launch(deepLinkReelId: String? = null, supabaseUrl: String = backendUrl): ActivityScenario<MainActivity> {
        startProcess()
        System.setProperty("lannovex.supabase.url", supabaseUrl)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = if (deepLinkReelId == null) {
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/?reel=$deepLinkReelId")).setClass(context, MainActivity::class.java)
        }
        return ActivityScenario.launch(intent)
    }

    fun homeViewModel(scenario: ActivityScenario<MainActivity>): HomeViewModel {
        var viewModel: HomeViewModel? = null
        scenario.onActivity { viewModel = ViewModelProvider(it)[HomeViewModel::class.java] }
        return viewModel!!
    }

    /** Waits until the feed holds the backend's reels (the built-in reel "88" is gone). */
    fun awaitFeed(compose: ComposeTestRule, scenario: ActivityScenario<MainActivity>): HomeViewModel {
        val viewModel = homeViewModel(scenario)
        compose.await(15_000) { viewModel.reels.value.size > 1 }
        return viewModel
    }

    fun get(path: String): JSONArray = JSONArray(request("GET", path, null))

    fun request(method: String, path: String, body: String?): String {
        val connection = URL(backendUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** The node that the screen shows, of those (on pages beside it, say) that match. */
    fun ComposeTestRule.visible(matcher: SemanticsMatcher): SemanticsNodeInteraction = shown(matcher).first()

    fun ComposeTestRule.shown(matcher: SemanticsMatcher): List<SemanticsNodeInteraction> {
        val all = onAllNodes(matcher)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.filter { it.isDisplayed() }
    }

    /** Polls [condition] while the main looper, the screen's clock and the app's threads run. */
    fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(50)
            mainClock.advanceTimeBy(50) // the screen's own delays run on the test's clock
        }
    }

    fun ComposeTestRule.swipeToNextReel() {
        onRoot().performTouchInput { swipeUp(startY = height * 0.7f, endY = height * 0.1f) }
        waitForIdle()
    }

    val anyText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
}
