package com.lannovex.app.ui.components

// Auth mode enum to track which auth screen to show.
enum class AuthMode {
    /**
     * Only these two values exist, so a when over AuthMode needs no else.
     */
    SIGN_IN,
    SIGN_UP
}
