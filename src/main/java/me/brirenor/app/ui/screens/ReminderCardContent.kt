/*
 * Renders the body of the daily-reminder card: a header with an icon, title and subtitle, a switch
 * that turns reminders on or off, and, while they are on, a permission warning and three time
 * rows. All state lives in the caller's `settings` holder. Each change builds a new
 * `ReminderSettings` with `copy`, writes it back to `settings.value`, then hands that same value
 * to `viewModel.updateReminderSettings`. `pickingKind` gets 0, 1 or 2 when the morning, noon or
 * evening time is tapped. The two launchers belong to the caller, which handles their permission
 * results.
 */
package me.brirenor.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import me.brirenor.app.R
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.reminder.NotificationPermissionHelper
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.ui.theme.softRed
import me.brirenor.app.viewmodel.MainViewModel

/**
 * Declared on `ColumnScope`, so it can only be called from inside a `Column`. The caller keeps the
 * `MutableState` holders alive across recompositions; this function only reads and assigns them.
 */
@Composable
internal fun ColumnScope.ReminderCardContent(
    context: Context,
    settingsNotifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: MainViewModel,
    enableNotifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    settings: MutableState<ReminderSettings>,
    pickingKind: MutableState<Int>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 40 dp circle filled with `softGreen` at 20% alpha sits behind the
                // full-strength green bell icon.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(softGreen.copy(alpha = 0.2f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = null,
                        tint = softGreen,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.reminder_daily),
                        fontWeight = FontWeight.Medium,
                        color = coffee,
                    )
                    Text(
                        text = stringResource(R.string.reminder_daily_sub),
                        fontSize = 12.sp,
                        color = lightBrown,
                    )
                }
            }
            // The switch reflects `settings.value.enabled`. Turning it on can take one of two
            // paths, depending on the platform version and whether the permission is granted.
            Switch(
                checked = settings.value.enabled,
                onCheckedChange = { newValue: Boolean ->
                    if (!newValue) {
                        // Turning reminders off needs no permission, so the new value is saved at
                        // once.
                        settings.value =
                            settings.value.copy(enabled = false)
                        // `settings.value` is assigned first, so the view model gets the updated
                        // copy and not the old one.
                        viewModel.updateReminderSettings(settings.value)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Reminders are switched on only after the notification permission is requested
                        enableNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // This branch runs below API 33 (TIRAMISU), where `POST_NOTIFICATIONS` is
                        // not a runtime permission. It also runs when the permission is already
                        // granted. In both cases reminders are enabled directly.
                        settings.value =
                            settings.value.copy(enabled = true)
                        viewModel.updateReminderSettings(settings.value)
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = softGreen,
                    checkedTrackColor = softGreen.copy(alpha = 0.5f),
                ),
            )
        }
        // The warning and the time rows appear only while reminders are enabled. When they are
        // off, the card shows just the header row.
        if (settings.value.enabled) {
            // This check is separate from the switch logic. A setting saved as enabled still shows
            // the warning whenever the helper reports that reminder notifications can't be shown.
            if (!NotificationPermissionHelper.canShowReminderNotifications(context)) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.reminder_perm_denied),
                    fontSize = 13.sp,
                    color = softRed,
                )
                // Uses `settingsNotifLauncher`, not the switch's launcher, so this request's
                // result goes to a separate callback in the caller.
                TextButton(
                    onClick = {
                        settingsNotifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                ) {
                    Text(text = stringResource(R.string.reminder_perm_grant))
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Arguments are, in order: label, stored time, per-slot enabled flag, toggle callback
            // and pick callback. The morning row sets `pickingKind` to 0.
            ReminderTimeRow(
                stringResource(R.string.reminder_morning),
                settings.value.morningTime,
                settings.value.morningEnabled,
                { checked: Boolean ->
                    settings.value = settings.value.copy(morningEnabled = checked)
                    // Each slot toggle changes only its own flag and leaves `enabled` and the
                    // times as they were, then saves the whole settings object.
                    viewModel.updateReminderSettings(settings.value)
                },
                { pickingKind.value = 0 },
            )
            // Same pattern as the morning row, using the noon fields. Tapping the time sets
            // `pickingKind` to 1.
            ReminderTimeRow(
                stringResource(R.string.reminder_noon),
                settings.value.noonTime,
                settings.value.noonEnabled,
                { checked: Boolean ->
                    settings.value = settings.value.copy(noonEnabled = checked)
                    viewModel.updateReminderSettings(settings.value)
                },
                { pickingKind.value = 1 },
            )
            // Same pattern using the evening fields. Tapping the time sets `pickingKind` to 2.
            ReminderTimeRow(
                stringResource(R.string.reminder_evening),
                settings.value.eveningTime,
                settings.value.eveningEnabled,
                { checked: Boolean ->
                    settings.value = settings.value.copy(eveningEnabled = checked)
                    viewModel.updateReminderSettings(settings.value)
                },
                { pickingKind.value = 2 },
            )
        }
    }
}
