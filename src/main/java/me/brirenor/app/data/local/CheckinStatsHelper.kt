/*
 * Computes statistics from calendar days and record lists. Day strings are parsed into sorted
 * dates, which feed the distinct-day count and both streaks. Average duration and the most common
 * Bristol type work on the raw records, and only currentStreak reads the clock.
 */
package me.brirenor.app.data.local

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import me.brirenor.app.data.model.CheckinRecord

/**
 * 拉屎统计，基于**日历自然日**。一日内多条仍算同一天出勤。
 */
object CheckinStatsHelper {
    private val iso: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * Strings that fail ISO parsing are dropped silently, and duplicates are kept, so callers
     * wanting distinct days rely on distinct input.
     */
    fun distinctDatesFromStrings(strings: List<String>): List<LocalDate> {
        val out = ArrayList<LocalDate>()
        strings.forEach { s ->
            runCatching { LocalDate.parse(s, iso) }.getOrNull()?.let { out.add(it) }
        }
        return out.sorted()
    }

    fun distinctDayCount(dates: List<LocalDate>): Int = dates.distinct().size

    /** 自**今天**起往回的连续天数（今日未打卡但昨天有，连续仍算从昨日起）。 */
    fun currentStreak(sortedDistinctAsc: List<LocalDate>): Int {
        if (sortedDistinctAsc.isEmpty()) return 0
        val set = sortedDistinctAsc.toSet()
        var d = LocalDate.now()
        // With no entry today, counting starts from yesterday. Entries only on the two previous
        // days give 2, while a last entry three days ago gives 0.
        if (!set.contains(d)) d = d.minusDays(1)
        var n = 0
        while (set.contains(d)) {
            n++
            d = d.minusDays(1)
        }
        return n
    }

    /** 历史最长连续：按实际日历，日期先去重排序；有缺口即重计。 */
    fun longestStreak(sortedDistinctAsc: List<LocalDate>): Int {
        if (sortedDistinctAsc.isEmpty()) return 0
        val d = sortedDistinctAsc.distinct().sorted()
        // A non-empty list always has a run of at least one. For days 1, 2, 3, 5, 6 the runs are 3
        // and 2, and the final maxOf catches a run ending at the last date.
        var maxS = 1
        var run = 1
        for (i in 1 until d.size) {
            if (d[i] == d[i - 1].plusDays(1)) {
                run++
            } else {
                maxS = maxOf(maxS, run)
                run = 1
            }
        }
        return maxOf(maxS, run)
    }

    fun averageDurationSeconds(records: List<CheckinRecord>): Int {
        if (records.isEmpty()) return 0
        // Integer division truncates, so durations 10 and 15 average to 12.
        return records.sumOf { it.duration } / records.size
    }

    fun mostCommonBristol(records: List<CheckinRecord>): Int? {
        if (records.isEmpty()) return null
        return records
            .groupingBy { it.bristolType }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
    }
}
