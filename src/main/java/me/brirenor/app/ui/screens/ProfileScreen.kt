/*
 * Builds the profile tab from five StateFlows of MainViewModel, collected as Compose state so any
 * emission recomposes the screen. Before layout it turns the raw values into display labels:
 * average duration, most common type, a reminder summary and an NFC tag count. It then stacks a
 * profile card, a three-column stats card and a menu card. A local showEdit flag ties the avatar
 * and nickname taps to EditProfileBottomSheet, which gets the same profile and view model and
 * clears the flag when dismissed. The menu rows only invoke the navigation callbacks passed in.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.brirenor.app.R
import me.brirenor.app.data.model.UserLevel
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.cream
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.screenCanvas
import me.brirenor.app.ui.theme.softBlue
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.ui.theme.softRed
import me.brirenor.app.ui.theme.warmYellow
import me.brirenor.app.viewmodel.MainViewModel

/** The "Me" tab: avatar and nickname (tap to edit), totals, and the menu to the other pages. */
@Composable
fun ProfileScreen(
    viewModel: MainViewModel,
    onReminder: () -> Unit,
    onNfc: () -> Unit,
    onShare: () -> Unit,
    onSettings: () -> Unit,
) {
    val profile by viewModel.userProfile.collectAsState()
    val aggregates by viewModel.recordAggregates.collectAsState()
    val typeCounts by viewModel.bristolTypeCounts.collectAsState()
    val reminder by viewModel.reminderSettings.collectAsState()
    val nfcTags by viewModel.nfcTags.collectAsState()
    // This flag uses remember rather than rememberSaveable, so an open editor does not survive
    // recreation of the activity.
    var showEdit by remember { mutableStateOf(false) }

    // avgSeconds may be null, which the average label below treats as no data. recordCount is
    // shown as is, including 0.
    val (recordCount, avgSeconds) = aggregates
    // profile.level must match the level of some UserLevel entry, because first throws when
    // nothing matches.
    val levelTitle = stringResource(UserLevel.entries.first { it.level == profile.level }.titleRes())
    // Integer division floors the minutes. For example, 150 seconds gives 150 / 60 = 2, so it
    // shows as 2 minutes, while 45 seconds stays in seconds.
    val avgLabel = when {
        avgSeconds == null -> stringResource(R.string.stat_common_none)
        avgSeconds >= 60 -> stringResource(R.string.stat_avg_min, avgSeconds / 60)
        else -> stringResource(R.string.stat_avg_sec, avgSeconds)
    }
    // The type with the most records; none until something is recorded.
    val maxCount = typeCounts.maxOrNull() ?: 0
    // Requiring maxCount > 0 covers both an empty list (maxOrNull gives null, then 0) and a list
    // of all zeros.
    val commonLabel =
        if (maxCount > 0) {
            // indexOf returns the first position holding the maximum, so ties go to the lower
            // type, and the + 1 turns the 0-based index into a type number. For example, counts
            // [0, 3, 5, 5, 0, 0, 0] give max 5 at index 2, shown as type 3.
            stringResource(R.string.stat_common_type, typeCounts.indexOf(maxCount) + 1)
        } else {
            stringResource(R.string.stat_common_none)
        }
    // This counts how many of the three slots are switched on, from 0 to 3.
    val reminderTimes = listOf(reminder.morningEnabled, reminder.noonEnabled, reminder.eveningEnabled).count { it }
    // The master switch alone is not enough: with all three slots off, the row still reads as off.
    val reminderLabel =
        if (reminder.enabled && reminderTimes > 0) {
            stringResource(R.string.menu_reminder_times, reminderTimes)
        } else {
            stringResource(R.string.menu_reminder_off)
        }
    val nfcLabel =
        if (nfcTags.isEmpty()) {
            stringResource(R.string.menu_nfc_empty)
        } else {
            // The subtitle shows the number of paired tags, and an empty list gets its own wording
            // instead of a zero.
            stringResource(R.string.menu_nfc_paired, nfcTags.size)
        }

    // The background is applied before the scroll so the canvas colour fills the whole screen,
    // while the padding sits inside the scrolling content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(screenCanvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.profile_title), color = coffee, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = cream),
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both the avatar and the nickname row below set the same flag, so either tap
                    // opens the editor.
                    ProfileAvatarCircle(avatarUrl = profile.avatarUrl, size = 72.dp, onClick = { showEdit = true })
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Row(
                            modifier = Modifier.clickable { showEdit = true },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(profile.nickname, color = coffee, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(6.dp))
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = stringResource(R.string.cd_edit),
                                modifier = Modifier.size(16.dp),
                                tint = lightBrown,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.points_level_line, profile.level, levelTitle),
                            color = softGreen,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // This line reuses the share summary string, filled with the total record
                        // count and the number of distinct check-in days.
                        Text(
                            stringResource(R.string.share_plain_summary_line, recordCount, profile.distinctCheckinDays),
                            color = lightBrown,
                            fontSize = 13.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProfileChip(stringResource(R.string.profile_points_fmt, profile.totalPoints), warmYellow)
                    ProfileChip(stringResource(R.string.profile_streak_fmt, profile.currentStreak), softRed)
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Row(Modifier.padding(vertical = 16.dp)) {
                // Equal weights split the card into three columns of the same width, whatever the
                // label lengths.
                ProfileStat(stringResource(R.string.profile_total), recordCount.toString(), Modifier.weight(1f))
                ProfileStat(stringResource(R.string.profile_avg_duration), avgLabel, Modifier.weight(1f))
                ProfileStat(stringResource(R.string.profile_most_common), commonLabel, Modifier.weight(1f))
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            // The subtitles for reminder and NFC come from the labels computed above. Share and
            // settings use fixed strings.
            SettingsRow(Icons.Filled.Notifications, softGreen, stringResource(R.string.menu_reminder), reminderLabel, onReminder)
            HorizontalDivider(color = cream)
            SettingsRow(Icons.Filled.Nfc, softBlue, stringResource(R.string.menu_nfc), nfcLabel, onNfc)
            HorizontalDivider(color = cream)
            SettingsRow(Icons.Filled.Share, warmYellow, stringResource(R.string.menu_share), stringResource(R.string.menu_share_sub), onShare)
            HorizontalDivider(color = cream)
            SettingsRow(Icons.Filled.Settings, lightBrown, stringResource(R.string.menu_settings), stringResource(R.string.menu_settings_sub), onSettings)
        }
    }

    // The sheet is composed only while showEdit is true. onDismiss resets the flag, which removes
    // the sheet from composition.
    if (showEdit) {
        EditProfileBottomSheet(
            userProfile = profile,
            viewModel = viewModel,
            onDismiss = { showEdit = false },
        )
    }
}

/**
 * Draws a pill-shaped badge: RoundedCornerShape(50) rounds each corner by half the height. The
 * given tint is used at 25% alpha as the background, while the text stays coffee so it remains
 * readable on any tint.
 */
@Composable
private fun ProfileChip(text: String, tint: Color) {
    Box(
        Modifier
            .background(tint.copy(alpha = 0.25f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text, color = coffee, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Stacks a bold value over a small centred label. The caller's modifier is applied to the column,
 * which is how the weight(1f) from the stats row takes effect.
 */
@Composable
private fun ProfileStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = coffee, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = lightBrown, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
