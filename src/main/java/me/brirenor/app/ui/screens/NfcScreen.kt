package me.brirenor.app.ui.screens

import androidx.compose.runtime.Composable
import me.brirenor.app.viewmodel.MainViewModel

// STUB: replaced by the profile work (issue 8).
@Composable
fun NfcScreen(viewModel: MainViewModel, onBack: () -> Unit) {
}
