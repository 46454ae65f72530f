/*
 * Maps a list index to a key by fetching the comment at that index and applying the key function;
 * an out-of-range index throws from List.get.
 */
package com.lannovex.app.ui.components

import com.lannovex.app.model.Comment

public class CommentKeyAtIndex : Function1<Int, Any> {
    private val key: Function1<Comment, Any>

    private val items: List<Comment>

    public constructor(key: Function1<Comment, Any>, items: List<Comment>) {
        this.key = key
        this.items = items
    }

    override fun invoke(index: Int): Any {
        return this.key(this.items.get(index))
    }
}
