package com.lannovex.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.flow.transformWhile

internal suspend fun observeDownloadStatus(
    workManager: WorkManager,
    workRequest: OneTimeWorkRequest,
    action: String,
    context: Context,
    downloadMessage: MutableState<String?>
) {
    // Every state change of this one request reaches the collector; this suspends until the work
    // has finished and its final state has been handled, or the caller is cancelled.
    workManager.getWorkInfoByIdFlow(workRequest.id)
        .transformWhile { info -> emit(info); info?.state?.isFinished != true }
        .collect(DownloadStatusCollector(action, context, downloadMessage))
}
