/*
 * Asks a remote version file whether a newer build exists, then reports the result through Compose
 * state and toasts. The network request and JSON parsing run on the IO dispatcher. The function
 * then resumes on the caller's dispatcher to clear the checking flag and either publish an
 * AvailableUpdate or show a toast. All failures take the catch path.
 */
package com.lannovex.app.ui.about

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkForUpdate(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    availableUpdate: MutableState<AvailableUpdate?>
) {
    try {
        val update = withContext(Dispatchers.IO) {
            // The endpoint comes from a system property when set; the appended timestamp query
            // changes the URL on every call, working with the no-cache headers to force a fresh
            // answer.
            val url = URL("${System.getProperty("lannovex.update.url") ?: "https://updates.example/version.json"}?t=${System.currentTimeMillis()}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.requestMethod = "GET"

            val code = conn.responseCode
            // Any non-2xx status becomes an IOException, so it lands in the catch block and shows
            // the failure toast.
            if (code in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                // A missing versionCode reads as 0, which cannot beat any positive local version
                // code, so such a file reports "latest version".
                val remoteVersionCode = json.optInt("versionCode", 0)
                val remoteVersionName = json.optString("versionName", "1.0.0")
                val downloadUrl = json.optString("downloadUrl", "")
                val notes = json.optString("releaseNotes", "Performance improvements & bug fixes.")

                // The Int remote code is compared with the Long local code; for example, remote 14
                // against local 13 yields an update, while 13 against 13 yields null.
                val localVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                if (remoteVersionCode > localVersionCode) {
                    AvailableUpdate(
                        versionCode = remoteVersionCode,
                        versionName = remoteVersionName,
                        downloadUrl = downloadUrl,
                        releaseNotes = notes
                    )
                } else {
                    null
                }
            } else {
                throw java.io.IOException("Update check answered $code")
            }
        }
        // This runs after withContext returns, so the state write and the toast happen on the
        // caller's dispatcher rather than on IO.
        isCheckingUpdate.value = false

        // Show the update if one was found, otherwise tell the user they are up to date
        if (update != null) {
            availableUpdate.value = update
        } else {
            android.widget.Toast.makeText(
                context, 
                "You have the latest version (v1.3.1) ✨", 
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine actually stops, without touching state or
        // showing a toast.
        if (e is CancellationException) throw e
        isCheckingUpdate.value = false
        // Offline, timed out or an unreadable answer: nothing is known of a newer version
        android.widget.Toast.makeText(
            context, 
            "Couldn't check for updates. Please try again later.", 
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
