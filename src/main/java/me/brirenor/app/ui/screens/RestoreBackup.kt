/*
 * Applies backup JSON through the view model and reports the result in a snackbar, using the same
 * importing flag that importBackup sets while reading.
 */
package me.brirenor.app.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import me.brirenor.app.R
import me.brirenor.app.viewmodel.MainViewModel

internal suspend fun restoreBackup(
    importing: MutableState<Boolean>,
    viewModel: MainViewModel,
    json: String,
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    importing.value = true
    runCatching {
        viewModel.restoreBackupJson(json)
        snackbarHostState.showSnackbar(context.getString(R.string.restore_done))
    }.onFailure { e ->
        snackbarHostState.showSnackbar(context.getString(R.string.restore_failed, e.message ?: context.getString(R.string.error_bad_format)))
    }
    importing.value = false
}
