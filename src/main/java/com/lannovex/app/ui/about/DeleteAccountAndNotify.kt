/*
 * Deletes the account, then closes the delete dialog, clears its progress flag and confirms with a
 * toast. If deleteAccount throws, the exception propagates before any flag changes.
 */
package com.lannovex.app.ui.about

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lannovex.app.data.AuthRepository

internal suspend fun deleteAccountAndNotify(
    context: Context,
    isDeletingAccount: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    AuthRepository.deleteAccount()
    isDeletingAccount.value = false
    showDeleteDialog.value = false
    Toast.makeText(
        context, 
        "Account and data deleted successfully", 
        Toast.LENGTH_SHORT
    ).show()
}
