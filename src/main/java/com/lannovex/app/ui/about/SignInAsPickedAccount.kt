package com.lannovex.app.ui.about

import android.content.Context
import android.widget.Toast
import com.lannovex.app.data.AuthRepository

internal suspend fun signInAsPickedAccount(
    context: Context,
    cleanEmail: String,
    gName: String
) {
    AuthRepository.saveSession(cleanEmail, gName)
    AuthRepository.signUp(gName, cleanEmail, "google_oauth_pass")
    Toast.makeText(context, "Signed in as $gName! ✨", Toast.LENGTH_SHORT).show()
}
