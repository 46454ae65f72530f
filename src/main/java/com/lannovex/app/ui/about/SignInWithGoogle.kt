/*
 * Stores a session for the given email and name and signs the account up with a random password.
 * It then confirms the sign-in with a toast.
 */
package com.lannovex.app.ui.about

import android.content.Context
import android.widget.Toast
import com.lannovex.app.data.AuthRepository
import java.security.SecureRandom

internal suspend fun signInWithGoogle(
    context: Context,
    cleanEmail: String,
    gName: String
) {
    AuthRepository.saveSession(cleanEmail, gName)
    // Each of the 32 random bytes is formatted with "%02x", so the password is always 64 hex
    // characters.
    AuthRepository.signUp(gName, cleanEmail, ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) })
    Toast.makeText(context, "Signed in as $gName! ✨", Toast.LENGTH_SHORT).show()
}
