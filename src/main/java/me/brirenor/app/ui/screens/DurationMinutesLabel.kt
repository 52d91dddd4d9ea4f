/*
 * Turns a count of minutes into a localized label string and shows it as 16sp, medium-weight text
 * inside a row.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.brirenor.app.R

/** Label of a duration choice, e.g. "5 min". */
@Composable
internal fun durationOptionLabel(minutes: Int): String = stringResource(R.string.duration_minutes, minutes)

/**
 * Being a private RowScope extension, it can only be called from a Row's content in this file.
 */
@Composable
private fun RowScope.DurationMinutesLabel(minutes: Int) {
    Text(
        durationOptionLabel(minutes),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
