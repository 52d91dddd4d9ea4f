package me.brirenor.app.share

import java.time.YearMonth

/**
 * 月历分享摘要。
 * 分享文案由 [buildSharePlainText] 借助 Android [android.content.res.Resources] 组装。
 */
data class ShareMonthSummary(
    val yearMonth: YearMonth,
    val nickname: String,
    val lastBristolByDay: Map<Int, Int>,
    val checkedDays: Set<Int>,
    val totalCheckins: Int,
    val distinctDays: Int,
    val avgDurationSec: Int,
    /** 最常见布里斯托类型的一行描述（表情、类型与说明），无数据时为占位文案 */
    val mostCommonBristolLabel: String,
    val manualCount: Int,
    val nfcCount: Int,
    val widgetCount: Int,
    val aiSnippets: List<String>,
)
