/*
 * Builds a one-month check-in summary from raw records, then renders it as shareable plain text.
 * `buildShareMonthSummary` keeps only records dated in the target month. From them it derives each
 * day's last Bristol type, the totals, the average duration, a label for the most common type,
 * counts per source and up to four distinct AI snippets. Localized strings come from the passed
 * `Resources`. `buildSharePlainText` formats an already built summary, so it runs after the
 * builder.
 */
package me.brirenor.app.share

import android.content.res.Resources
import java.time.LocalDate
import java.time.YearMonth
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.CheckinSource
import me.brirenor.app.data.model.UserProfile
import me.brirenor.app.data.model.resolveSource

fun buildShareMonthSummary(
    res: Resources,
    records: List<CheckinRecord>,
    profile: UserProfile,
    yearMonth: YearMonth = YearMonth.now()
): ShareMonthSummary {
    // Dates are parsed as ISO `yyyy-MM-dd` strings, the default `LocalDate.parse` format.
    val inMonth = records.filter {
        val d = LocalDate.parse(it.date)
        d.year == yearMonth.year && d.monthValue == yearMonth.monthValue
    }
    // 每天取最后一次打卡（按 createdAt）的布里斯托类型
    val byDay = inMonth
        .mapNotNull { r ->
            val d = runCatching { LocalDate.parse(r.date) }.getOrNull() ?: return@mapNotNull null
            if (d.year == yearMonth.year && d.monthValue == yearMonth.monthValue) {
                Triple(d.dayOfMonth, r.bristolType, r.createdAt)
            } else {
                null
            }
        }
        .groupBy { it.first }
        .mapValues { (_, list) -> list.maxBy { it.third }.second }

    val checkedDays = byDay.keys
    val total = inMonth.size
    val distinctDays = checkedDays.size
    // Integer division truncates, so durations 50, 70 and 71 sum to 191 and give 63 seconds.
    val avgDuration = if (inMonth.isEmpty()) 0 else inMonth.sumOf { it.duration } / inMonth.size
    // This is null only when the month has no records, which selects the no-data label below.
    val commonBristol = inMonth.groupingBy { it.bristolType }.eachCount().maxByOrNull { it.value }?.key
    val mostCommonBristolLabel = if (commonBristol != null) {
        val t = BristolType.fromInt(commonBristol)
        res.getString(R.string.share_bristol_line, t.emoji, t.type, res.getString(t.lineRes))
    } else {
        res.getString(R.string.share_no_data_label)
    }
    val manualCount = inMonth.count { it.resolveSource() == CheckinSource.MANUAL }
    val nfcCount = inMonth.count { it.resolveSource() == CheckinSource.NFC }
    // Both widget sources are merged into one count.
    val widgetCount = inMonth.count {
        val s = it.resolveSource()
        s == CheckinSource.WIDGET || s == CheckinSource.WIDGET_QUICK
    }
    // Blank analyses are dropped, trimmed duplicates are collapsed, and the first four in record
    // order are kept.
    val aiSnippets = inMonth
        .mapNotNull { r -> r.aiAnalysis?.trim()?.takeIf { it.isNotEmpty() } }
        .distinct()
        .take(4)

    return ShareMonthSummary(
        yearMonth = yearMonth,
        nickname = profile.nickname.ifBlank { res.getString(R.string.default_nickname) },
        lastBristolByDay = byDay,
        checkedDays = checkedDays,
        totalCheckins = total,
        distinctDays = distinctDays,
        avgDurationSec = avgDuration,
        mostCommonBristolLabel = mostCommonBristolLabel,
        manualCount = manualCount,
        nfcCount = nfcCount,
        widgetCount = widgetCount,
        aiSnippets = aiSnippets
    )
}

fun ShareMonthSummary.buildSharePlainText(res: Resources): String {
    val sb = StringBuilder()
    sb.appendLine(res.getString(R.string.share_plain_title, yearMonth.year, yearMonth.monthValue))
    sb.appendLine(res.getString(R.string.share_plain_nickname, nickname))
    sb.appendLine(res.getString(R.string.share_plain_summary_line, totalCheckins, distinctDays))
    // With zero check-ins, only the title, nickname, summary line and footer are written.
    if (totalCheckins > 0) {
        // For example, 125 seconds renders as 2 minutes 5 seconds, while 45 stays in seconds.
        val avgText = if (avgDurationSec >= 60) {
            res.getString(R.string.share_plain_avg_min_sec, avgDurationSec / 60, avgDurationSec % 60)
        } else {
            res.getString(R.string.share_plain_avg_sec, avgDurationSec)
        }
        sb.appendLine(res.getString(R.string.share_plain_avg, avgText))
        sb.appendLine(res.getString(R.string.share_plain_common, mostCommonBristolLabel))
        sb.appendLine(res.getString(R.string.share_plain_sources, manualCount, nfcCount, widgetCount))
        if (aiSnippets.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine(res.getString(R.string.share_plain_health))
            aiSnippets.forEach { s -> sb.appendLine("· $s") }
        }
    }
    // A blank line always separates the footer from the content above it.
    sb.appendLine()
    sb.appendLine(res.getString(R.string.share_plain_footer))
    return sb.toString()
}
