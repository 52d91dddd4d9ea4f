/*
 * Two composable buttons pass the day's check-in records, an optional streak and nickname, the
 * current context and a coroutine scope to TodayCheckinShare.share when clicked. Each builds its
 * click lambda with remember, so recomposing with unchanged inputs reuses the same lambda. The
 * text button has no enabled parameter, and its label and colors can be replaced. The icon button
 * shows a fixed share icon and by default is disabled when there are no records.
 */
package me.brirenor.app.ui.components

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import me.brirenor.app.R
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.share.TodayCheckinShare
import me.brirenor.app.ui.theme.softBlue

/**
 * Text button that shares the day's check-ins through [TodayCheckinShare]. [modifier] supplies layout;
 * [colors] and [labelRes] default to [ButtonDefaults.textButtonColors] with soft-blue content and
 * `R.string.share_today_action`.
 */
@Composable
fun TodayCheckinShareTextButton(
    dateIso: String,
    records: List<CheckinRecord>,
    streak: Int? = null,
    nickname: String? = null,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.textButtonColors(
        contentColor = softBlue,
    ),
    @StringRes labelRes: Int = R.string.share_today_action,
) {
    val context = LocalContext.current
    // This scope belongs to this composable's place in the composition, so anything share launches
    // in it is cancelled once the button leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on every share input so that a click shares the current day's records, streak and nickname
    // rather than values captured on an earlier composition.
    val onShare = remember(context, scope, dateIso, records, streak, nickname) {
        {
            TodayCheckinShare.share(
                context,
                scope,
                dateIso,
                records,
                streak,
                nickname,
            )
        }
    }
    TextButton(
        onClick = onShare,
        modifier = modifier,
        colors = colors,
    ) {
        Text(stringResource(labelRes))
    }
}

/**
 * Icon-only variant whose enabled default is computed from records at each call: for example,
 * records = emptyList() gives enabled = false, so the button is shown greyed out unless the caller
 * passes enabled explicitly.
 */
@Composable
fun TodayCheckinShareIconButton(
    dateIso: String,
    records: List<CheckinRecord>,
    streak: Int? = null,
    nickname: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = records.isNotEmpty(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uses the same keys as the text variant, so changing any share input rebuilds the lambda.
    val onShare = remember(context, scope, dateIso, records, streak, nickname) {
        {
            TodayCheckinShare.share(
                context,
                scope,
                dateIso,
                records,
                streak,
                nickname,
            )
        }
    }
    IconButton(
        onClick = onShare,
        modifier = modifier,
        enabled = enabled,
    ) {
        // The content description reuses the share action string, so screen readers announce the
        // same label that the text variant shows by default.
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = stringResource(R.string.share_today_action),
        )
    }
}
