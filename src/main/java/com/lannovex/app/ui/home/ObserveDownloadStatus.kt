package com.lannovex.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

internal suspend fun observeDownloadStatus(
    workManager: WorkManager,
    workRequest: OneTimeWorkRequest,
    action: String,
    context: Context,
    downloadMessage: MutableState<String?>
) {
    // Every state change of this one request reaches the collector; this suspends until the flow
    // ends or the caller is cancelled.
    workManager.getWorkInfoByIdFlow(workRequest.id)
        .collect(DownloadStatusCollector(action, context, downloadMessage))
}
