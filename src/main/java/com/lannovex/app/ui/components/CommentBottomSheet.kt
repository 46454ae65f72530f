/*
 * Shows a reel's comments in a modal sheet with a box for posting, plus a dialog for reporting one
 * comment with a chosen reason. The sheet keeps only transient UI state: the draft text, the
 * comment being reported and the selected reason. Likes, posts and reports leave through
 * callbacks, and the list and total come from the caller. CommentRowAtIndex writes into the two
 * report holders, which makes the dialog appear. Submitting, cancelling or dismissing the dialog
 * clears commentToReport.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lannovex.app.model.Comment
import com.lannovex.app.ui.theme.goldAccent
import com.lannovex.app.ui.theme.onSurfaceVariant
import com.lannovex.app.ui.theme.primary
import com.lannovex.app.ui.theme.primaryFixed
import com.lannovex.app.ui.theme.surfaceContainerLowest

/**
 * These are the choices offered in the report dialog, and the first is the default.
 * CommentRowAtIndex resets the reason to that same text whenever a report opens, so the two must
 * stay equal.
 */
private val reportReasons = listOf(
    "Inappropriate or offensive content",
    "Spam or misleading",
    "Harassment or hate speech",
    "False information"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentBottomSheet(
    comments: List<Comment>,
    totalComments: Int,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onPostComment: (String) -> Unit,
    onLikeComment: (String) -> Unit,
    onReportComment: (String, String) -> Unit
) {
    // Non-null exactly while the report dialog is open. It holds the whole comment so the id is
    // available on submit.
    val commentToReport = remember { mutableStateOf<Comment?>(null) }
    // Kept as a MutableState object rather than a delegate, because CommentRowAtIndex receives the
    // holder and writes into it.
    val selectedReportReason = remember { mutableStateOf(reportReasons.first()) }
    // The draft survives recomposition but not leaving composition, so closing the sheet discards
    // unposted text.
    var newCommentText by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceContainerLowest,
        dragHandle = dragHandle
    ) {
        // The sheet is capped at three quarters of the available height. The list takes whatever
        // the header and input row leave, through weight(1f).
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // totalComments comes from the caller, and nothing ties it to comments.size. For
                // example, it can read 120 while only 20 rows are loaded.
                Text(
                    text = "Comments ($totalComments)",
                    color = primary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) { closeIcon() }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Rows are keyed by comment id so they keep their state when comments are inserted
                // or reordered. Ids must be unique, because LazyColumn rejects duplicate keys.
                // Every row has the same null content type.
                items(
                    count = comments.size,
                    key = CommentKeyAtIndex({ it.id }, comments),
                    contentType = CommentContentTypeAtIndex(NullContentType, comments)
                ) { index ->
                    CommentRowAtIndex(comments, onLikeComment, commentToReport, selectedReportReason)
                        .invoke(this, index)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field grows to three lines and then scrolls inside itself.
                OutlinedTextField(
                    value = newCommentText,
                    onValueChange = { newCommentText = it },
                    placeholder = commentPlaceholder,
                    modifier = Modifier.weight(1f),
                    maxLines = 3
                )
                IconButton(
                    onClick = {
                        // Blank text is never posted.
                        if (newCommentText.isNotBlank()) {
                            // Posts the trimmed text, so "  hi \n" becomes "hi". The draft clears
                            // immediately, without waiting to learn whether the post succeeded.
                            onPostComment(newCommentText.trim())
                            newCommentText = ""
                        }
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Post comment", tint = primary)
                }
            }
        }
    }

    // Copied into a local so the smart cast to non-null holds inside the dialog's lambdas.
    val reported = commentToReport.value
    if (reported != null) {
        // Back or an outside tap clears only commentToReport. The chosen reason stays until the
        // next report resets it.
        AlertDialog(
            onDismissRequest = { commentToReport.value = null },
            title = reportTitle,
            text = {
                Column {
                    // The whole row is the selectable target. The RadioButton's onClick is null,
                    // so each tap is handled once, by the row.
                    reportReasons.forEach { reason ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selectedReportReason.value == reason,
                                    onClick = { selectedReportReason.value = reason }
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = selectedReportReason.value == reason,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = goldAccent, unselectedColor = Color.White.copy(alpha = 0.6f))
                            )
                            Text(reason, color = Color.White, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onReportComment(reported.id, selectedReportReason.value)
                        commentToReport.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                    content = submitButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { commentToReport.value = null }, content = cancelButtonLabel)
            },
            containerColor = Color(0xFF181B1A)
        )
    }
}

/**
 * Lays out one comment. On the left is a circle with the author's first character upper-cased. In
 * the middle are the name, text, timestamp and a Report link, and on the right a heart with the
 * like count. Liked state and count are read from the Comment, and both actions are plain
 * callbacks.
 */
@Composable
fun CommentItem(
    comment: Comment,
    onLike: () -> Unit,
    onReport: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(primaryFixed),
            contentAlignment = Alignment.Center
        ) {
            // take(1) on an empty name gives an empty string, so the avatar is blank instead of
            // throwing.
            Text(comment.authorName.take(1).uppercase(), color = primary, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(comment.authorName, color = primary, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
            Text(comment.text, color = Color(0xFF1B1F1D), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The timestamp string is shown exactly as given, with no formatting here.
                Text(comment.timestamp, color = onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = "Report",
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clickable(onClick = onReport)
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Liked state switches the icon, its tint and the accessibility text together.
            Icon(
                imageVector = if (comment.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (comment.isLiked) "Unlike comment" else "Like comment",
                tint = if (comment.isLiked) Color(0xFFE53935) else onSurfaceVariant,
                modifier = Modifier.size(20.dp).clickable(onClick = onLike)
            )
            Text(comment.likeCount.toString(), color = onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
