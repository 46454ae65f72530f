/*
 * A WorkManager job that streams one remote video into the Movies/Lannovex gallery folder through
 * MediaStore. It checks the HTTP status before creating any gallery entry. It then writes the
 * bytes while the entry is marked pending and clears the flag. On any exception it deletes the
 * entry it created and returns failure, never a retry.
 */
package com.lannovex.app.worker

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the video at input "videoUrl" into the gallery as "fileName"; succeeds with output
 * "savedUri", the saved item's content URI.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without a URL the job fails at once.
        val videoUrl = inputData.getString("videoUrl") ?: return@withContext Result.failure()
        // The default name is "Lannovex_", then the current epoch milliseconds, then ".mp4".
        val fileName = inputData.getString("fileName") ?: "Lannovex_${System.currentTimeMillis()}.mp4"
        val resolver = applicationContext.contentResolver
        var savedUri: Uri? = null
        try {
            val connection = URL(videoUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Reading responseCode opens the connection, so a 404 fails here before anything is
            // inserted into MediaStore.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")

            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Lannovex")
                // While IS_PENDING is 1, the half-written file stays hidden from other apps. It is
                // set back to 0 below.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore refused $fileName")
            // Recorded before writing so the catch block can delete a partly written entry.
            savedUri = uri
            val output = resolver.openOutputStream(uri) ?: throw IOException("No stream for $uri")
            // Both streams are closed even if copyTo throws midway.
            output.use { out -> connection.inputStream.use { it.copyTo(out) } }

            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            Result.success(workDataOf("savedUri" to uri.toString()))
        } catch (e: Exception) {
            Log.w("DownloadWorker", "Download of $videoUrl failed: ${e.message}")
            // Only an entry this run inserted is removed. A failure before insert leaves savedUri
            // null.
            savedUri?.let { resolver.delete(it, null, null) }
            Result.failure()
        }
    }
}
