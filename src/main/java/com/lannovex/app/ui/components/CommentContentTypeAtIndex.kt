/*
 * Turns a per-comment content-type function into a per-index one by looking up the comment at that
 * index; an out-of-range index throws from List.get.
 */
package com.lannovex.app.ui.components

import com.lannovex.app.model.Comment

public class CommentContentTypeAtIndex : Function1<Int, Any?> {
    private val contentType: Function1<Comment, Any?>

    private val items: List<Comment>

    public constructor(contentType: Function1<Comment, Any?>, items: List<Comment>) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? {
        return this.contentType(this.items.get(index))
    }
}
