package me.brirenor.app.ui.screens

import androidx.compose.runtime.Composable
import me.brirenor.app.viewmodel.MainViewModel

// STUB: replaced by the profile work (issue 8).
@Composable
fun ProfileScreen(
    viewModel: MainViewModel,
    onReminder: () -> Unit,
    onNfc: () -> Unit,
    onShare: () -> Unit,
    onSettings: () -> Unit,
) {
}
