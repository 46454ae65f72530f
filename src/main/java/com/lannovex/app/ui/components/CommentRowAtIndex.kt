/*
 * Renders the comment at a given index as a CommentItem and wires its two callbacks: one toggles
 * that comment's like by its id, the other writes the comment and a reason into report state
 * shared with the caller.
 */
package com.lannovex.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lannovex.app.model.Comment

public class CommentRowAtIndex {
    private val items: List<Comment>

    private val onToggleCommentLike: Function1<String, Unit>

    /**
     * Null means no comment is marked for reporting; this class only writes it, and whoever
     * created the state reads it.
     */
    private val commentToReport: MutableState<Comment?>

    private val selectedReportReason: MutableState<String>

    public constructor(items: List<Comment>, onToggleCommentLike: Function1<String, Unit>, commentToReport: MutableState<Comment?>, selectedReportReason: MutableState<String>) {
        this.items = items
        this.onToggleCommentLike = onToggleCommentLike
        this.commentToReport = commentToReport
        this.selectedReportReason = selectedReportReason
    }

    @Composable
    public fun invoke(itemScope: LazyItemScope, index: Int) {
        // Fetched once so both callbacks act on this same comment whenever they later run.
        val comment = this.items.get(index)
        CommentItem(comment, {
                this.onToggleCommentLike.invoke(comment.id)
            }, {
                // Open the report dialog for this comment with the default reason preselected
                this.commentToReport.value = comment
                // The comment is written before the reason, and both writes go to Compose state,
                // so any reader recomposes with the new values.
                this.selectedReportReason.value = "Inappropriate or offensive content"
            })
    }
}
