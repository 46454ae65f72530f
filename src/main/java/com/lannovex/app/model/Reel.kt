/*
 * Immutable reel that embeds its Creator; like and comment counts must be given, while category
 * defaults to "recitation" and shares and duration to zero.
 */
package com.lannovex.app.model

data class Reel(
    val id: String,
    val videoUrl: String,
    val thumbnailUrl: String,
    val caption: String,
    val category: String = "recitation",
    val tags: List<String> = emptyList(),
    val creator: Creator,
    val likeCount: Int,
    val commentCount: Int,
    val shareCount: Int = 0,
    val isLiked: Boolean = false,
    val isSaved: Boolean = false,
    val durationSeconds: Long = 0L
)
