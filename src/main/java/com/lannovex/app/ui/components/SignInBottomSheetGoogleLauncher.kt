/*
 * Completes a sign-in as a suspend step run within a coroutine scope. It sets the loading flag,
 * stores the session for the given email and name, and registers the account with a random
 * password. It then clears the flag, shows a short toast and hands the name to onAuthSuccess.
 */
package com.lannovex.app.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lannovex.app.data.AuthRepository

import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope

public class SignInBottomSheetGoogleLauncher : suspend (CoroutineScope) -> Unit {
    private val cleanEmail: String

    private val gName: String

    private val context: Context

    private val onAuthSuccess: Function1<String, Unit>

    private val isLoading: MutableState<Boolean>

    public constructor(cleanEmail: String, gName: String, context: Context, onAuthSuccess: Function1<String, Unit>, isLoading: MutableState<Boolean>) {
        this.cleanEmail = cleanEmail
        this.gName = gName
        this.context = context
        this.onAuthSuccess = onAuthSuccess
        this.isLoading = isLoading
    }

    override suspend fun invoke(scope: CoroutineScope) {
        this.isLoading.value = true
        AuthRepository.saveSession(this.cleanEmail, this.gName)
        // The generated password goes only to signUp and is not stored anywhere in this class.
        AuthRepository.signUp(this.gName, this.cleanEmail, generatePassword())
        this.isLoading.value = false
        Toast.makeText(this.context, "Signed in as ${this.gName}! ✨", Toast.LENGTH_SHORT).show()
        this.onAuthSuccess.invoke(this.gName)
    }

    /**
     * Returns 32 bytes from SecureRandom as 64 hex characters; "%02x" pads each byte to two
     * digits, and negative bytes print as their unsigned value, so -1 becomes "ff".
     */
    private fun generatePassword(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
