package me.brirenor.app.ui.screens

import androidx.compose.runtime.Composable
import me.brirenor.app.viewmodel.MainViewModel

// STUB: replaced by the profile work (issue 8).
@Composable
fun ReminderScreen(viewModel: MainViewModel, onBack: () -> Unit) {
}

@Composable
internal fun ReminderTimeRow(
    label: String,
    time: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onPickTime: () -> Unit,
) {
}
