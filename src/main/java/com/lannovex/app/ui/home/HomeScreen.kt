/*
 * Shows a full-screen vertical feed of reels and reacts to paging, sharing and downloads. Lists
 * from the view model drive a VerticalPager; until the first non-empty list arrives only a spinner
 * is drawn. Each page change reports the watch time of the page left, then preloads the next three
 * videos. Download buttons queue a DownloadWorker job and report progress through one shared
 * message state, which a banner at the top displays. A comment sheet appears while the view model
 * holds a selected reel.
 */
package com.lannovex.app.ui.home

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannovex.app.model.Reel
import com.lannovex.app.ui.components.CommentBottomSheet
import com.lannovex.app.ui.theme.goldAccent
import com.lannovex.app.util.VideoPreloadManager
import com.lannovex.app.worker.DownloadWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    initialReelId: String? = null,
    viewModel: HomeViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // The State holder is kept as well as its value, so loadMoreIfNeeded receives the holder
    // rather than a fixed copy of the list.
    val reelsState = viewModel.reels.collectAsState()
    val reels by reelsState
    val currentCategory by viewModel.currentCategory.collectAsState()
    val selectedReel by viewModel.selectedReelForComments.collectAsState()
    val comments by viewModel.comments.collectAsState()
    
    // The MutableState is kept by name so observeDownloadStatus can write the same banner text
    // that downloadStatus reads and sets.
    val downloadMessage = remember { mutableStateOf<String?>(null) }
    var downloadStatus by downloadMessage
    
    val commentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    // Returning here means the pager and its effects are composed only once the list has a reel,
    // so the pager never starts with zero pages.
    if (reels.isEmpty()) {
        Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = goldAccent)
        }
        return
    }
    
    // The page count is a lambda, so the pager picks up a list that grows after more reels load.
    val pagerState = rememberPagerState(pageCount = { reels.size })
    
    // Time the current page became visible
    var watchStartTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Starts at 0 to match the pager's first page.
    var lastWatchedPage by remember { mutableStateOf(0) }
    
    // Report watch time for the page just left
    LaunchedEffect(pagerState.currentPage, reels) {
        val newPage = pagerState.currentPage
        // Example: leaving page 2 for page 3 after 12 s reports reels[2] with 12000 ms and
        // currentIndex 3. The bound check skips the report when a new, shorter list no longer
        // holds the old page. A new list on the same page reports nothing but still restarts the
        // timer below.
        if (newPage != lastWatchedPage && lastWatchedPage < reels.size) {
            val timeActive = System.currentTimeMillis() - watchStartTime
            val prevReel = reels[lastWatchedPage]
            viewModel.onReelWatchCompleted(prevReel, timeActive, currentIndex = newPage)
        }
        watchStartTime = System.currentTimeMillis()
        lastWatchedPage = newPage
        
        // Preload the next 3 videos
        VideoPreloadManager.preloadUpcomingReels(context, reels, newPage, 3)
    }
    
    // Scroll to the initially requested reel as soon as the loaded list holds it (on a first start
    // the list is only the built-in reel until the backend answers), and again whenever a new list
    // moves it while its page is still the one shown (the backend's answer replaces a cached feed).
    var scrolledToReelId by remember { mutableStateOf<String?>(null) }
    var scrolledToPage by remember { mutableStateOf(-1) }
    LaunchedEffect(initialReelId, reels) {
        // Example: the reel r7 is requested. The first list lacks it, so index is -1 and nothing
        // is recorded. A later list has it at 5, so the pager scrolls there and 5 is remembered.
        // If the next list moves r7 to 8 while page 5 is still shown, the second clause holds and
        // the pager follows it to 8. If the user has swiped to 6, nothing happens.
        if (initialReelId != null && (initialReelId != scrolledToReelId || pagerState.currentPage == scrolledToPage) && reels.isNotEmpty()) {
            val index = reels.indexOfFirst { it.id == initialReelId }
            if (index != -1) {
                scrolledToReelId = initialReelId
                scrolledToPage = index
                // scrollToPage jumps without animation and is skipped when the page is already
                // shown.
                if (index != pagerState.currentPage) pagerState.scrollToPage(index)
            }
        }
    }
    
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 2,
            key = { index -> if (index in reels.indices) reels[index].id + "_" + index else index }
        ) { page ->
            // Track views
            LaunchedEffect(page) {
                viewModel.onReelViewed(reels[page], page)
                loadMoreIfNeeded(page, viewModel, reelsState)
            }
            
            val reel = reels[page]
            val isCurrent = pagerState.currentPage == page
            
            // Queues the video download; the action tells which button asked for it
            val handleDownloadAction: (Reel, String) -> Unit = remember(scope, context) {
                { selectedReel, action ->
                    try {
                        if (selectedReel.videoUrl.isNotBlank()) {
                            // Example: the caption "Peace & light!" becomes "Peace___light_". The
                            // reel id then keeps file names apart for captions that look alike.
                            val safeTitle = selectedReel.caption.take(20).replace(Regex("[^a-zA-Z0-9]"), "_")
                            val fileName = "Lannovex_${safeTitle}_${selectedReel.id}.mp4"
                            downloadStatus = "Downloading"
                            scope.launch {
                                // The banner is cleared after 30 s only if it still reads
                                // "Downloading", so a result written in the meantime stays.
                                delay(30_000)
                                if (downloadStatus == "Downloading") downloadStatus = null
                            }
                            
                            // The "videoUrl" and "fileName" keys are the input that DownloadWorker
                            // is given.
                            val downloadWorkRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
                                .setInputData(
                                    workDataOf(
                                        "videoUrl" to selectedReel.videoUrl,
                                        "fileName" to fileName
                                    )
                                )
                                .build()
                            
                            val workManager = WorkManager.getInstance(context)
                            workManager.enqueue(downloadWorkRequest)
                            
                            scope.launch {
                                // Shows the result and, for Status and Story, opens the target
                                // app with the saved video.
                                observeDownloadStatus(workManager, downloadWorkRequest, action, context, downloadMessage)
                            }
                        } else {
                            // A blank URL queues nothing and only shows a message for 2 s.
                            downloadStatus = "Video URL not available"
                            scope.launch {
                                delay(2000)
                                downloadStatus = null
                            }
                        }
                    } catch (e: Exception) {
                        // Errors thrown while building or enqueuing the request end up here and
                        // show a message for 2 s.
                        downloadStatus = "Download error"
                        scope.launch {
                            delay(2000)
                            downloadStatus = null
                        }
                    }
                }
            }
            
            ReelItem(
                reel = reel,
                isActive = isCurrent,
                onLikeClick = { viewModel.onLikeClick(reel, page) },
                onDoubleTapLike = { viewModel.onDoubleTapLike(reel, page) },
                onCommentClick = { viewModel.openComments(reel) },
                onShareClick = {
                    // System share sheet
                    val shareText = "${reel.caption}\n\nhttps://share.example/?reel=${reel.id}\n\nDownload the Lannovex app 🌿"
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Lannovex - Islamic Reminder")
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Share Islamic Reminder via"))
                },
                onSaveClick = { handleDownloadAction(reel, "SAVE") },
                onWhatsAppClick = { handleDownloadAction(reel, "WhatsApp") },
                onInstagramClick = { handleDownloadAction(reel, "Instagram") }
            )
        }
        
        // Comments sheet
        if (selectedReel != null) {
            // The sheet is composed only while the view model holds a selected reel.
            CommentBottomSheet(
                comments = comments,
                totalComments = comments.size,
                sheetState = commentSheetState,
                onDismiss = {
                    scope.launch {
                        // The sheet is hidden first so it can animate out. Clearing the selection
                        // afterwards removes it from composition.
                        commentSheetState.hide()
                        viewModel.closeComments()
                    }
                },
                onPostComment = { text -> viewModel.addComment(text) },
                onLikeComment = { commentId -> viewModel.toggleCommentLike(commentId) },
                onReportComment = { commentId, reason -> viewModel.reportComment(commentId, reason) }
            )
        }
        
        // Download status banner
        AnimatedVisibility(
            visible = downloadStatus != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp),
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically()
        ) {
            Row(
                modifier = Modifier
                    .background(Color(0xFF222222), RoundedCornerShape(24.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The spinner appears only for the in-progress message.
                if (downloadStatus?.contains("Downloading") == true) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = goldAccent, strokeWidth = 2.dp)
                }
                Text(
                    text = downloadStatus ?: "",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
