/*
 * Reads the chosen document as UTF-8 text and stages it without applying it: the text goes into
 * pendingRestoreJson and the confirmation flag is set.
 */
package me.brirenor.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import me.brirenor.app.R

internal suspend fun importBackup(
    importing: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    pendingRestoreJson: MutableState<String?>,
    showRestoreConfirm: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    importing.value = true
    runCatching {
        val text = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        } ?: throw IllegalStateException(context.getString(R.string.error_cannot_read))
        // A failed read leaves the earlier pending text and the confirmation flag unchanged.
        pendingRestoreJson.value = text
        showRestoreConfirm.value = true
    }.onFailure { e ->
        snackbarHostState.showSnackbar(context.getString(R.string.read_failed, e.message ?: context.getString(R.string.error_unknown)))
    }
    // This runs after success and after failure, because runCatching keeps the exception instead
    // of rethrowing it.
    importing.value = false
}
