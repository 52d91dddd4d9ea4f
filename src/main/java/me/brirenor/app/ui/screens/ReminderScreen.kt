/*
 * Edits the reminder settings through a local MutableState copy of the stored value. Every change
 * is written both to that copy and back through updateReminderSettings. Two permission launchers
 * cover two cases: one only switches reminders on when notifications are granted, and the other
 * re-checks permission and either refreshes alarms or opens the app's system notification page. A
 * lifecycle observer counts resumes, and the reminder card is keyed on that count, so it is
 * rebuilt after the user returns from a permission dialog or settings. pickingKind picks which
 * slot the time dialog edits, and the dialog reads and writes times as "HH:mm".
 */
package me.brirenor.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import me.brirenor.app.R
import me.brirenor.app.reminder.NotificationPermissionHelper
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel

@Composable
fun ReminderScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // System back goes through the same onBack that is passed to SubPageScaffold, so both exits
    // behave alike.
    BackHandler(onBack = onBack)
    // Used for the permission check, for starting the settings intent, and handed on to the
    // reminder card.
    val context = LocalContext.current
    val stored by viewModel.reminderSettings.collectAsState()
    // The card edits this copy so it redraws at once; every stored change is copied back in.
    val settings = remember { mutableStateOf(stored) }
    // The effect restarts whenever the stored value changes by equality and overwrites the local
    // copy, so the stored value always wins over local edits.
    LaunchedEffect(stored) { settings.value = stored }
    // -1 while no picker is open, else 0, 1 or 2 for morning, noon or evening.
    val pickingKind = remember { mutableStateOf(-1) }
    // On denial nothing changes: enabled keeps its previous value and nothing is saved.
    val enableNotifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Reminders are switched on only once the permission is granted.
            if (granted) {
                settings.value = settings.value.copy(enabled = true)
                viewModel.updateReminderSettings(settings.value)
            }
        }
    val settingsNotifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (NotificationPermissionHelper.canShowReminderNotifications(context)) {
                viewModel.refreshReminderAlarms()
            } else {
                // Denied for good, or blocked in system settings: only the settings page can help.
                runCatching {
                    // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE opens this app's
                    // notification page. runCatching swallows the exception if no activity handles
                    // the intent.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        },
                    )
                }
            }
        }
    // Bumped on each resume, so the card checks the notification permission again after the
    // permission dialog or the system settings page.
    var resumeCount by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner means a new owner removes the old observer before adding a new one.
    // The removal on dispose stops a left-behind observer from counting resumes after the screen
    // is gone.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    SubPageScaffold(stringResource(R.string.reminder_title), onBack) {
        Text(
            text = stringResource(R.string.reminder_daily_desc),
            color = lightBrown,
            fontSize = 14.sp,
        )
        SettingsCard {
            // When resumeCount changes, key drops everything remembered inside the card and
            // composes it fresh, so it re-reads the permission state.
            key(resumeCount) {
                // The card receives the MutableState holders themselves, not their values, so its
                // writes to settings and pickingKind reach this screen and trigger the dialog
                // below.
                ReminderCardContent(
                    context,
                    settingsNotifLauncher,
                    viewModel,
                    enableNotifLauncher,
                    settings,
                    pickingKind,
                )
            }
        }
        SettingsCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.reminder_smart),
                        fontWeight = FontWeight.Medium,
                        color = coffee,
                    )
                    Text(
                        text = stringResource(R.string.reminder_smart_desc),
                        fontSize = 12.sp,
                        color = lightBrown,
                    )
                }
                // This follows the same pattern as the time slots: update the local copy first so
                // the switch moves at once, then persist it.
                Switch(
                    checked = settings.value.smartReminder,
                    onCheckedChange = { checked: Boolean ->
                        settings.value = settings.value.copy(smartReminder = checked)
                        viewModel.updateReminderSettings(settings.value)
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = softGreen,
                        checkedTrackColor = softGreen.copy(alpha = 0.5f),
                    ),
                )
            }
        }
    }

    val kind = pickingKind.value
    // Only 0, 1 and 2 open the dialog. The -1 value, or anything else, shows none.
    if (kind in 0..2) {
        val current = settings.value
        val time = when (kind) {
            0 -> current.morningTime
            1 -> current.noonTime
            else -> current.eveningTime
        }
        // The "HH:mm" string is split at the colon, for example "07:30" gives hour 7 and minute
        // 30. Both halves must be digits, or toInt throws. Closing the dialog removes this state,
        // so each opening starts from the current saved time.
        val pickerState = rememberTimePickerState(
            initialHour = time.substringBefore(':').toInt(),
            initialMinute = time.substringAfter(':').toInt(),
            is24Hour = true,
        )
        // Tapping outside and Cancel both only reset pickingKind, leaving the time unsaved. On
        // Confirm, "%02d:%02d" pads each part to two digits, for example 7 and 5 become "07:05",
        // the same shape parsed above. The result is saved and the dialog closed.
        AlertDialog(
            onDismissRequest = { pickingKind.value = -1 },
            title = {
                Text(
                    stringResource(
                        when (kind) {
                            0 -> R.string.reminder_morning
                            1 -> R.string.reminder_noon
                            else -> R.string.reminder_evening
                        },
                    ),
                )
            },
            text = { TimePicker(state = pickerState) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val picked = "%02d:%02d".format(pickerState.hour, pickerState.minute)
                        settings.value = when (kind) {
                            0 -> settings.value.copy(morningTime = picked)
                            1 -> settings.value.copy(noonTime = picked)
                            else -> settings.value.copy(eveningTime = picked)
                        }
                        viewModel.updateReminderSettings(settings.value)
                        pickingKind.value = -1
                    },
                ) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pickingKind.value = -1 }) {
                    // Cancel does the same as onDismissRequest: it closes the dialog and keeps the
                    // old time.
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/** One reminder slot: tapping the label or time opens the picker; the switch turns the slot on. */
@Composable
internal fun ReminderTimeRow(
    label: String,
    time: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onPickTime: () -> Unit,
) {
    // Label and time share one weighted clickable row, so the whole width except the switch opens
    // the picker. The time turns lightBrown while the slot is off.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onPickTime)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, color = coffee)
            Text(
                text = time,
                modifier = Modifier.padding(end = 12.dp),
                fontWeight = FontWeight.Medium,
                fontSize = 18.sp,
                color = if (enabled) coffee else lightBrown,
            )
        }
        // The switch is controlled: it shows exactly the enabled value passed in. It only flips
        // once the caller handles onEnabledChange and recomposes with the new value.
        Switch(
            checked = enabled,
            onCheckedChange = onEnabledChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = softGreen,
                checkedTrackColor = softGreen.copy(alpha = 0.5f),
            ),
        )
    }
}
