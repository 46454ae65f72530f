/*
 * Turns download work updates into a shared on-screen message or a share screen. Each non-null
 * WorkInfo given to emit is checked by state. On success, SAVE shows a saved notice, while other
 * actions pass the saved file's URI to WhatsApp or to an Instagram story. On failure, a failure
 * notice is shown. Every message set here is cleared after a short delay, so emit suspends until
 * then.
 */
package com.lannovex.app.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private val action: String,
    private val context: Context,
    private val downloadMessage: MutableState<String?>
) : FlowCollector<WorkInfo?> {

    override suspend fun emit(info: WorkInfo?) {
        // Null infos, and states other than SUCCEEDED or FAILED, change nothing.
        if (info == null) return

        if (info.state == WorkInfo.State.SUCCEEDED) {
            val uriStr = info.outputData.getString("savedUri")

            // SAVE ends here, so only the share actions use the savedUri output.
            if (action == "SAVE") {
                downloadMessage.value = "Video saved to Gallery ✨"
                delay(2500)
                downloadMessage.value = null
                return
            }

            // Without a savedUri output, a successful share ends silently.
            if (uriStr != null) {
                downloadMessage.value = null
                val uri = Uri.parse(uriStr)
                val intent = if (action == "WhatsApp") {
                    Intent(Intent.ACTION_SEND).apply {
                        type = "video/*"
                        setPackage("com.whatsapp")
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                } else {
                    // Any action other than WhatsApp, not just Instagram, takes this story branch.
                    Intent("com.instagram.share.ADD_TO_STORY").apply {
                        setPackage("com.instagram.android")
                        setDataAndType(uri, "video/*")
                        putExtra("interactive_asset_uri", uri)
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                }
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    downloadMessage.value = "$action is not installed"
                    delay(2000)
                    downloadMessage.value = null
                }
            }
        } else if (info.state == WorkInfo.State.FAILED) {
            downloadMessage.value = "Download failed"
            delay(2000)
            downloadMessage.value = null
        }
    }
}
