/*
 * Draws the home list's pieces: a white card wrapper, the Bristol colour and badge, today's
 * check-in card or its prompt, the month calendar and today's task list. Every composable here
 * holds no state of its own; data comes in as parameters and taps go back out through the
 * callbacks. bristolColor feeds both the badge and the calendar day backgrounds, each at low
 * alpha, so one palette colours both. Each card, day cell and task row carries a test tag that
 * tests can find it by.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.PointTask
import me.brirenor.app.data.model.TaskType
import me.brirenor.app.share.TodayCheckinShare
import me.brirenor.app.ui.theme.Coffee
import me.brirenor.app.ui.theme.Cream
import me.brirenor.app.ui.theme.LightBrown
import me.brirenor.app.ui.theme.SoftGreen
import me.brirenor.app.ui.theme.WarmOrange
import me.brirenor.app.ui.theme.WarmYellow

/** Colour of each Bristol type: the widgets' palette (types 1 to 7); unknown types use type 4's. */
@Composable
internal fun bristolColor(type: Int): Color = colorResource(
    when (BristolType.fromInt(type).type) {
        // The branch follows the type as BristolType.fromInt gives it back, not the raw argument,
        // so any value goes through fromInt first; the else branch covers type 7 and anything
        // fromInt returns outside 1 to 6.
        1 -> R.color.widget_type_1
        2 -> R.color.widget_type_2
        3 -> R.color.widget_type_3
        4 -> R.color.widget_type_4
        5 -> R.color.widget_type_5
        6 -> R.color.widget_type_6
        else -> R.color.widget_type_7
    },
)

/** A duration in seconds as "2 min 5 s", or "45 s" under a minute, as the day's share writes it. */
@Composable
internal fun durationText(seconds: Int): String =
    TodayCheckinShare.formatDuration(LocalContext.current.resources, seconds)

/**
 * Shared card look for every home item: full width, rounded corners, white, slight shadow. Callers
 * add any outer padding through modifier.
 */
@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 1.dp, content = content)
}

/** A circle in the Bristol type's colour holding its emoji. */
@Composable
internal fun BristolBadge(type: Int, size: Int = 48) {
    // The circle is tinted with the type's colour at 15% alpha, and the emoji is half the badge
    // size, so the default 48 gives a 24 sp emoji.
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(bristolColor(type).copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) { Text(BristolType.fromInt(type).emoji, fontSize = (size * 0.5f).sp) }
}

/** Today's card: the latest record of today (time, type, duration, note) and how many there are. */
@Composable
fun TodayCheckinCard(record: CheckinRecord?, count: Int, modifier: Modifier = Modifier) {
    HomeCard(modifier.testTag("today_card")) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no record there is no type to colour, so a plain emoji takes the badge's place.
            if (record != null) BristolBadge(record.bristolType) else Text("💩", fontSize = 30.sp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(if (record != null) R.string.home_checked_in else R.string.home_not_checked),
                    color = Coffee, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // A count of zero or below reads as no records, 1 takes the singular string, and
                // anything larger is formatted in, so 3 gives the plural text with 3.
                Text(
                    when {
                        count <= 0 -> stringResource(R.string.no_records_today)
                        count == 1 -> stringResource(R.string.today_checked_once)
                        else -> stringResource(R.string.today_checked_multi, count)
                    },
                    color = LightBrown, fontSize = 13.sp,
                )
                if (record != null) {
                    // The same fromInt result supplies both the type number and its description
                    // string, so the two always agree.
                    val type = BristolType.fromInt(record.bristolType)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${record.time} · ${stringResource(R.string.stat_common_type, type.type)} · ${stringResource(type.lineRes)}",
                        color = Coffee, fontSize = 13.sp,
                    )
                    Text(stringResource(R.string.duration_label, durationText(record.duration)), color = LightBrown, fontSize = 12.sp)
                    // A null, empty or whitespace-only note adds no line; a long note is cut to
                    // two lines with an ellipsis.
                    record.note?.takeIf { it.isNotBlank() }?.let {
                        Text(stringResource(R.string.note_label, it), color = LightBrown, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** Shown instead of [TodayCheckinCard] while today has no record: a prompt and a button to check in. */
@Composable
internal fun TodayCheckinPrompt(onStartCheckin: () -> Unit, modifier: Modifier = Modifier) {
    // Same layout as TodayCheckinCard's empty state, plus a button that only calls onStartCheckin.
    HomeCard(modifier.testTag("today_prompt")) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("💩", fontSize = 30.sp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.home_not_checked), color = Coffee, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.no_records_today), color = LightBrown, fontSize = 13.sp)
            }
            Button(
                onClick = onStartCheckin,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = WarmYellow, contentColor = Coffee),
            ) { Text(stringResource(R.string.cd_checkin)) }
        }
    }
}

/**
 * Month calendar: the month label between previous and next, weekday initials (Sunday first),
 * then the days. A day with records shows the emoji of its last record's Bristol type on that
 * type's colour; today has a ring. Every day is clickable.
 */
@Composable
fun CalendarView(
    month: YearMonth,
    lastBristolByDay: Map<Int, Int>,
    today: LocalDate,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onDayClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    HomeCard(modifier.testTag("calendar")) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onPrev) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.cd_prev_month), tint = Coffee)
                }
                Text(
                    stringResource(R.string.calendar_month_label, month.year, month.monthValue),
                    Modifier.weight(1f).testTag("calendar_month"),
                    color = Coffee, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = onNext) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.cd_next_month), tint = Coffee)
                }
            }
            Row {
                // Each initial takes weight 1, like each of the seven day cells below, so the
                // header columns line up only when the array holds exactly seven entries, Sunday
                // first.
                stringArrayResource(R.array.calendar_weekday_initials).forEach {
                    Text(
                        it, Modifier.weight(1f), color = LightBrown, fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // DayOfWeek.value runs Monday 1 to Sunday 7, so % 7 counts the blanks before day 1 in a Sunday-first week.
            val leading = month.atDay(1).dayOfWeek.value % 7
            // Blanks plus days: a month starting on Wednesday (leading 3) with 30 days fills 33
            // cells.
            val cells = leading + month.lengthOfMonth()
            // Adding 6 before dividing rounds up to whole weeks: 33 cells give 39 / 7 = 5 rows,
            // and a 28-day month starting on Sunday gives 34 / 7 = 4 rows.
            for (row in 0 until (cells + 6) / 7) {
                Row {
                    for (col in 0 until 7) {
                        // Shifts the cell index by the blanks, so with leading 3 the cell at row
                        // 0, column 3 is day 1, and cells before it give 0 or less.
                        val day = row * 7 + col - leading + 1
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                            // Cells outside the month stay as empty boxes that still take their
                            // weight and square shape, which keeps every row's columns aligned.
                            if (day in 1..month.lengthOfMonth()) {
                                // A day with no entry in the map gets null and shows no colour or
                                // emoji. The ring compares whole dates, so the same day number in
                                // another month never gets it.
                                CalendarDay(day, lastBristolByDay[day], month.atDay(day) == today) { onDayClick(day) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CalendarDay(day: Int, bristolType: Int?, isToday: Boolean, onClick: () -> Unit) {
    // The clip comes before the background and the click so both stay inside the rounded corners,
    // and the padding comes last so the whole cell stays tappable while the text sits inset.
    Column(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(if (bristolType != null) bristolColor(bristolType).copy(alpha = 0.16f) else Color.Transparent)
            .then(if (isToday) Modifier.border(2.dp, WarmOrange, RoundedCornerShape(10.dp)) else Modifier)
            .clickable(onClick = onClick)
            .testTag("calendar_day_$day")
            .padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            day.toString(),
            color = if (isToday) WarmOrange else Coffee,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
        )
        // Only days with a record show an emoji under the number.
        if (bristolType != null) Text(BristolType.fromInt(bristolType).emoji, fontSize = 13.sp, lineHeight = 16.sp)
    }
}

/** Today's tasks: title, description, points, progress of target when above one, and done or "go". */
@Composable
fun TaskList(tasks: List<PointTask>, onTaskClick: (PointTask) -> Unit, modifier: Modifier = Modifier) {
    HomeCard(modifier.testTag("task_list")) {
        Column(Modifier.padding(vertical = 12.dp)) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.points_local_tasks), Modifier.weight(1f), color = Coffee, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Counts completed tasks against all tasks passed in, for example 2 of 5.
                Text(stringResource(R.string.tasks_completed_count, tasks.count { it.isCompleted }, tasks.size), color = LightBrown, fontSize = 12.sp)
            }
            // Rows follow the list's order, and each row's click hands back its own task.
            tasks.forEach { task -> TaskRow(task) { onTaskClick(task) } }
        }
    }
}

@Composable
private fun TaskRow(task: PointTask, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("task_${task.id}")
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(Cream), contentAlignment = Alignment.Center) {
            Text(
                when (task.type) {
                    TaskType.DAILY_CHECKIN -> "📅"
                    TaskType.CONTINUE_CHECKIN -> "🔥"
                    TaskType.AI_ANALYSIS -> "💡"
                    TaskType.SHARE -> "📤"
                    TaskType.INVITE_FRIEND -> "🤝"
                },
                fontSize = 20.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(task.title, color = Coffee, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                Text("+${task.points}", color = WarmOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Text(task.description, color = LightBrown, fontSize = 12.sp)
            // Only tasks needing more than one step get a progress bar; a target of 1 or less
            // shows just the done or go chip.
            if (task.target > 1) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { (task.progress.toFloat() / task.target).coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = SoftGreen,
                        trackColor = Cream,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("${task.progress}/${task.target}", color = LightBrown, fontSize = 11.sp)
                }
            }
            // An extra line shows only when the task has trailing text.
            task.trailingPlainText?.let { Text(it, color = LightBrown, fontSize = 11.sp) }
        }
        Spacer(Modifier.width(8.dp))
        // Neither chip handles clicks itself; the whole row's clickable does.
        if (task.isCompleted) {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(SoftGreen.copy(alpha = 0.15f)).padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(14.dp), tint = SoftGreen)
                Text(stringResource(R.string.task_done), color = SoftGreen, fontSize = 12.sp)
            }
        } else {
            Text(
                stringResource(R.string.task_go_finish),
                Modifier.clip(RoundedCornerShape(50)).background(WarmYellow).padding(horizontal = 12.dp, vertical = 4.dp),
                color = Coffee, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
