package me.brirenor.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// STUB: replaced by the profile work (issue 8).
@Composable
fun PrivacyConsentScreen(onAgree: () -> Unit, onViewPolicy: () -> Unit, modifier: Modifier = Modifier) {
}
