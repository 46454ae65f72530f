/*
 * Immutable comment tied to a reel by reelId, starting with zero likes and not liked.
 */
package com.lannovex.app.model

data class Comment(
    val id: String,
    val reelId: String,
    val authorName: String,
    val authorAvatarUrl: String,
    val text: String,
    val timestamp: String,
    val likeCount: Int = 0,
    val isLiked: Boolean = false
)
