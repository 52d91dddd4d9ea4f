package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.brirenor.app.viewmodel.MainViewModel

// STUB: replaced by the profile work (issue 8).
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onLanguage: () -> Unit,
) {
}

@Composable
fun LanguageSettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
}

internal fun ExportButtonContent(exporting: MutableState<Boolean>): @Composable RowScope.() -> Unit = {}

internal fun ImportButtonContent(importing: MutableState<Boolean>): @Composable RowScope.() -> Unit = {}
