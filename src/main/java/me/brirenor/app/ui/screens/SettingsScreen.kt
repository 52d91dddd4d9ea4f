package me.brirenor.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.brirenor.app.R
import me.brirenor.app.locale.AppLocaleHelper
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softBlue
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel

/** Settings: language, backup and restore, privacy policy and the app version. */
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onLanguage: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val appLanguage by viewModel.appLanguage.collectAsState()
    val exporting = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    val pendingRestoreJson = remember { mutableStateOf<String?>(null) }
    val showRestoreConfirm = remember { mutableStateOf(false) }

    val createBackupLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) scope.launch { exportBackup(exporting, viewModel, context, uri, snackbarHostState) }
        }
    val openBackupLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                scope.launch {
                    importBackup(importing, context, uri, pendingRestoreJson, showRestoreConfirm, snackbarHostState)
                }
            }
        }
    val versionName = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    val languageLabel = stringResource(
        when (appLanguage) {
            AppLocaleHelper.TAG_ZH -> R.string.language_chinese
            AppLocaleHelper.TAG_EN -> R.string.language_english
            else -> R.string.language_follow_system
        },
    )

    SubPageScaffold(stringResource(R.string.settings_title), onBack, snackbarHostState) {
        SettingsCard {
            SettingsRow(Icons.Filled.Language, softBlue, stringResource(R.string.settings_language_section), languageLabel, onLanguage)
        }
        SettingsCard {
            remember(createBackupLauncher, openBackupLauncher) {
                BackupSettingsContent(createBackupLauncher, openBackupLauncher, exporting, importing)
            }(this)
        }
        SettingsCard {
            SettingsRow(Icons.Filled.Policy, softGreen, stringResource(R.string.privacy_policy), stringResource(R.string.settings_legal_section), onPrivacyPolicy)
        }
        SettingsCard {
            SettingsRow(Icons.Filled.Info, lightBrown, stringResource(R.string.settings_version_section), stringResource(R.string.settings_version_label, versionName), null)
        }
    }

    if (showRestoreConfirm.value) {
        // Dismissing drops the file that was read; only the confirm button restores it.
        val dismiss = {
            showRestoreConfirm.value = false
            pendingRestoreJson.value = null
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.restore_confirm_title)) },
            text = { Text(stringResource(R.string.restore_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val json = pendingRestoreJson.value
                        dismiss()
                        if (json != null) scope.launch { restoreBackup(importing, viewModel, json, snackbarHostState, context) }
                    },
                ) { Text(stringResource(R.string.restore_confirm_action)) }
            },
            dismissButton = {
                TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** One settings or profile menu line; without [onClick] it takes no clicks and shows no arrow. */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .background(tint.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        }
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = coffee, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(subtitle, color = lightBrown, fontSize = 13.sp)
        if (onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = lightBrown)
        }
    }
}

/** Label of the export button, with a small spinner while the export runs. */
internal fun ExportButtonContent(exporting: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (exporting.value) {
        CircularProgressIndicator(Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(stringResource(R.string.settings_export_backup))
}

/** Label of the import button, with a small spinner while the file is read or restored. */
internal fun ImportButtonContent(importing: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (importing.value) {
        CircularProgressIndicator(Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(stringResource(R.string.settings_restore_backup), color = coffee)
}
