/*
 * Runs sign-in for an already chosen account as a suspend function of a coroutine scope. It raises
 * the shared loading flag, saves the session and signs the user up under a freshly generated
 * password. It then lowers the flag, shows a toast and passes the display name to onAuthSuccess.
 */
package com.lannovex.app.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lannovex.app.data.AuthRepository

import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope

public class SignInBottomSheetAccountPickerLauncher : suspend (CoroutineScope) -> Unit {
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
        AuthRepository.signUp(this.gName, this.cleanEmail, generatePassword())
        this.isLoading.value = false
        Toast.makeText(this.context, "Signed in as ${this.gName}! ✨", Toast.LENGTH_SHORT).show()
        this.onAuthSuccess.invoke(this.gName)
    }

    /**
     * Builds a 64-character lowercase hex string from 32 random bytes; each byte becomes exactly
     * two digits, so 0x0A gives "0a" and -1 gives "ff".
     */
    private fun generatePassword(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
