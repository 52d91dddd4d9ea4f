/*
 * Writes the view model's backup JSON as UTF-8 to the chosen document, then reports success or the
 * error message in a snackbar, while a flag owned by the caller marks the export as running.
 */
package me.brirenor.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import me.brirenor.app.R
import me.brirenor.app.viewmodel.MainViewModel

internal suspend fun exportBackup(
    exporting: MutableState<Boolean>,
    viewModel: MainViewModel,
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState
) {
    exporting.value = true
    runCatching {
        val json = viewModel.exportBackupJson()
        // The elvis branch throws only when the resolver returns no stream, because use returns
        // Unit after the write; runCatching catches that message and shows it in the snackbar.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            output.write(json.toByteArray(Charsets.UTF_8))
        } ?: throw IllegalStateException(context.getString(R.string.error_cannot_write))
        snackbarHostState.showSnackbar(context.getString(R.string.backup_saved))
    }.onFailure { e ->
        snackbarHostState.showSnackbar(context.getString(R.string.backup_failed, e.message ?: context.getString(R.string.error_unknown)))
    }
    exporting.value = false
}
