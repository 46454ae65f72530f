/*
 * Holds the details of a newer app release offered to the user.
 */
package com.lannovex.app.ui.about

data class AvailableUpdate(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String
)
