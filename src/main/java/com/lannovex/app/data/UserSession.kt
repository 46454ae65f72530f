/*
 * Immutable login state that defaults to logged out with no email or name.
 */
package com.lannovex.app.data

data class UserSession(
    val isLoggedIn: Boolean = false,
    val email: String? = null,
    val displayName: String? = null,
    val guestId: String = ""
)
