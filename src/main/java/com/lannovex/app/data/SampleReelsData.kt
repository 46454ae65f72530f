/*
 * Holds one fixed, verified creator plus an empty reel list and an empty comment map, so code
 * reading them gets no sample reels or comments.
 */
package com.lannovex.app.data

import com.lannovex.app.model.Comment
import com.lannovex.app.model.Creator
import com.lannovex.app.model.Reel

/**
 * Sample content.
 */
object SampleReelsData {

    /**
     * Sets isVerified explicitly, which matches Creator's default.
     */
    val officialCreator = Creator(
        id = "creator_lannovex",
        username = "lannovex",
        displayName = "Lannovex Official",
        avatarUrl = "",
        isVerified = true
    )

    val sampleReels: List<Reel> = emptyList()

    val sampleComments: Map<String, List<Comment>> = emptyMap()
}
