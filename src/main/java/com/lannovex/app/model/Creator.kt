/*
 * Immutable creator profile that counts as verified unless isVerified is set false.
 */
package com.lannovex.app.model

data class Creator(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val isVerified: Boolean = true
)
