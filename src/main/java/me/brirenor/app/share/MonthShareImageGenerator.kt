/*
 * Renders a month summary as a 1080px-wide bitmap: a header with a title and subtitle, a
 * Sunday-first calendar card, a summary card with stats and an optional AI section, and a footer.
 * On the calendar, recorded days get a green cell and a Bristol emoji. generate measures
 * everything before it draws anything. It builds the summary text with buildSummaryLayoutText,
 * cuts it at the AI header with splitSummaryBody, and lays out both parts as StaticLayouts. From
 * their heights and the week count it fixes the bitmap height, then draws using the same offsets.
 * A spacing constant changed in one pass must be changed in the other.
 */
package me.brirenor.app.share

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt

import java.time.LocalDate

import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType

object MonthShareImageGenerator {

    private const val WIDTH = 1080
    private val bgColor = "#FFF9F0".toColorInt()
    private val cardColor = 0xFFFFFFFF.toInt()
    private val coffee = "#5D4037".toColorInt()
    private val lightBrown = "#8D6E63".toColorInt()
    private val softGreen = "#6BCB77".toColorInt()
    private val softGreenLight = "#386BCB77".toColorInt()
    private val warmYellow = "#48FFD93D".toColorInt()
    private val softRed = "#FF6B6B".toColorInt()
    private val gridMuted = "#9E9E9E".toColorInt()
    private val aiInsightTint = "#FFF3D6".toColorInt()

    fun generate(res: Resources, summary: ShareMonthSummary): Bitmap {
        val yearMonth = summary.yearMonth
        val today = LocalDate.now()
        val daysInMonth = yearMonth.lengthOfMonth()
        // dayOfWeek.value runs Monday=1 to Sunday=7, so % 7 maps Sunday to 0 and makes column 0
        // Sunday.
        val firstDow = yearMonth.atDay(1).dayOfWeek.value % 7
        // Ceiling of (leading blanks + days) / 7; a 31-day month starting on Saturday gives
        // (6+31+6)/7 = 6 rows.
        val numWeeks = (firstDow + daysInMonth + 6) / 7

        val headerH = 200f + 72f
        val contentPadV = 36f
        val contentPadH = 36f
        // 1080 - 2*52 margin - 2*36 padding = 904px, so the 400 floor never applies with these
        // constants.
        val contentTextWidth = (WIDTH - 52f * 2 - contentPadH * 2).toInt().coerceAtLeast(400)

        val aiHeader = res.getString(R.string.month_image_ai_header)
        val fullBody = buildSummaryLayoutText(res, summary)
        // The AI block is split off so it can get its own tinted background and line spacing.
        val (plainBody, aiBlock) = splitSummaryBody(fullBody, aiHeader)
        val summaryTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 42f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val plainLayout = if (plainBody.isNotBlank()) {
            StaticLayout.Builder.obtain(plainBody, 0, plainBody.length, summaryTextPaint, contentTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(12f, 1.32f)
                .setIncludePad(true)
                .build()
        } else {
            null
        }
        val aiLayout = if (aiBlock.isNotBlank()) {
            val spanned = buildAiSectionSpanned(aiBlock, aiHeader)
            StaticLayout.Builder.obtain(spanned, 0, spanned.length, summaryTextPaint, contentTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(14f, 1.38f)
                .setIncludePad(true)
                .build()
        } else {
            null
        }

        val summaryTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 50f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val summaryTitleMetrics = summaryTitlePaint.fontMetrics
        val summaryTitleLineHeight = summaryTitleMetrics.descent - summaryTitleMetrics.ascent
        val summaryBodyGap = 52f
        val summaryGapPlainToAi = 26f
        // Reserves 52px between the plain and AI layouts when both exist, plus 2*26px whenever the
        // AI layout exists, for the tinted rectangle's vertical padding.
        val bodyHeightTotal = buildList {
            plainLayout?.let { add(it.height) }
            aiLayout?.let { add(it.height) }
        }.fold(0f) { acc, h -> acc + h } +
            (if (plainLayout != null && aiLayout != null) summaryBodyGap else 0f) +
            (if (aiLayout != null) summaryGapPlainToAi * 2 else 0f)
        // Must match the drawing pass: padding, title line, the 28px gap, the body, then padding
        // again.
        val boxHeight = contentPadV +
            summaryTitleLineHeight +
            28f +
            bodyHeightTotal +
            contentPadV
        // The calendar card ends at 176 + numWeeks*96 + 104, so this places the summary card 48px
        // lower; with 5 weeks the card ends at 760 and the summary starts at 808.
        val summaryBoxTop = numWeeks * 96f + 56f + headerH
        val summaryBoxBottom = summaryBoxTop + boxHeight

        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightBrown
            textSize = 30f
        }
        val footerMetrics = footerPaint.fontMetrics
        val footerText = res.getString(R.string.month_image_footer)
        // Ascent is negative, so subtracting it puts the top of the footer text 28px below the
        // summary card.
        val footerBaseline = summaryBoxBottom + 28f - footerMetrics.ascent
        val contentBottom = footerBaseline + footerMetrics.descent + 40f
        // Short months still produce an image at least 1600px tall; extra height is left as
        // background.
        val height = contentBottom.toInt().coerceAtLeast(1600)

        val bitmap = createBitmap(WIDTH, height)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)

        val margin = 52f

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 44f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightBrown
            textSize = 30f
        }
        canvas.drawText(res.getString(R.string.month_image_title), margin, 78f, titlePaint)
        canvas.drawText(
            res.getString(
                R.string.month_image_subtitle,
                yearMonth.year,
                yearMonth.monthValue,
                summary.nickname,
            ),
            margin,
            128f,
            subPaint,
        )

        val gridTop = 176f
        val gridLeft = margin
        val gridRight = WIDTH - margin
        val gridWidth = gridRight - gridLeft
        // Calendar height is 80px for the weekday row, 96px per week and 24px of bottom room.
        val calendarHeight = numWeeks * 96f + 104f

        val calendarCard = RectF(gridLeft, gridTop, gridRight, gridTop + calendarHeight)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardColor
            setShadowLayer(12f, 0f, 4f, 0x18000000)
        }
        canvas.drawRoundRect(calendarCard, 28f, 28f, cardPaint)

        val dayWidth = gridWidth / 7f
        val dayTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 26f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val weekdayInitials = res.getStringArray(R.array.calendar_weekday_initials).toList()
        // Any column whose initial equals the first entry is drawn in red; every other column is
        // muted grey.
        val sundayInitial = weekdayInitials.getOrNull(0) ?: ""
        weekdayInitials.forEachIndexed { i, w ->
            dayTextPaint.color = if (w == sundayInitial) softRed else gridMuted
            // Centers each initial within its 1/7 column, which is 976/7 ≈ 139.4px wide.
            val x = gridLeft + i * dayWidth + (dayWidth - dayTextPaint.measureText(w)) / 2f
            canvas.drawText(w, x, gridTop + 60f, dayTextPaint)
        }

        val numPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 32f
        }

        val emojiPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 34f
            typeface = Typeface.DEFAULT
        }

        val cellGap = 6f
        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        for (day in 1..daysInMonth) {
            // Leading blanks shift the index: with firstDow = 3, day 1 is row 0 col 3 and day 10
            // is idx 12, so row 1 col 5.
            val idx = firstDow + day - 1
            val row = idx / 7
            val col = idx % 7
            // Each cell is inset 6px on every side within its column-wide, 96px-tall slot, below
            // the 80px weekday row.
            val cellLeft = gridLeft + col * dayWidth + cellGap
            val cellTop = gridTop + 80f + row * 96f + cellGap
            val cellRight = cellLeft + dayWidth - cellGap * 2
            val cellBottom = cellTop + 96f - cellGap * 2
            val cellRect = RectF(cellLeft, cellTop, cellRight, cellBottom)

            val hasRecord = summary.lastBristolByDay.containsKey(day)
            val isToday = today.year == yearMonth.year &&
                today.monthValue == yearMonth.monthValue &&
                today.dayOfMonth == day

            // A recorded day keeps the green style even if it is today; only a today without
            // records gets yellow.
            when {
                hasRecord -> {
                    cellPaint.color = softGreenLight
                    canvas.drawRoundRect(cellRect, 18f, 18f, cellPaint)
                    numPaint.color = softGreen
                    numPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                }
                isToday -> {
                    cellPaint.color = warmYellow
                    canvas.drawRoundRect(cellRect, 18f, 18f, cellPaint)
                    numPaint.color = coffee
                    numPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                }
                else -> {
                    numPaint.color = lightBrown
                    numPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                }
            }

            val numStr = day.toString()
            // Recorded days lift the number 4px to make room for the emoji drawn 12px above the
            // cell bottom.
            val numY = if (hasRecord) cellTop + 40f else cellTop + 44f
            canvas.drawText(numStr, cellRect.centerX() - numPaint.measureText(numStr) / 2f, numY, numPaint)

            if (hasRecord) {
                // The ?: 4 fallback is used only if the key exists with a null value.
                val bristolInt = summary.lastBristolByDay[day] ?: 4
                val emoji = BristolType.fromInt(bristolInt).emoji
                canvas.drawText(
                    emoji,
                    cellRect.centerX() - emojiPaint.measureText(emoji) / 2f,
                    cellRect.bottom - 12f,
                    emojiPaint,
                )
            }
        }

        val summaryCard = RectF(margin, summaryBoxTop, WIDTH - margin, summaryBoxBottom)
        val summaryCardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardColor
            setShadowLayer(10f, 0f, 3f, 0x14000000)
        }
        canvas.drawRoundRect(summaryCard, 28f, 28f, summaryCardPaint)

        // Title baseline sits at the card top plus padding, minus the negative ascent.
        var summaryY = summaryBoxTop + contentPadV - summaryTitleMetrics.ascent
        canvas.drawText(res.getString(R.string.month_image_summary_title), margin + contentPadH, summaryY, summaryTitlePaint)
        // The body starts where boxHeight reserved it: below the title's line height plus 28px.
        summaryY = summaryBoxTop + contentPadV + summaryTitleLineHeight + 28f

        val layoutTextX = margin + contentPadH
        plainLayout?.let { layout ->
            canvas.save()
            canvas.translate(layoutTextX, summaryY)
            layout.draw(canvas)
            canvas.restore()
            // Advances by the 52px gap only when an AI layout follows, as the height reservation
            // did.
            summaryY += layout.height + (if (aiLayout != null) summaryBodyGap else 0f)
        }
        aiLayout?.let { layout ->
            val insightRect = RectF(
                layoutTextX - 22f,
                summaryY - 26f,
                layoutTextX + contentTextWidth + 22f,
                summaryY + layout.height + 26f,
            )
            val insightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = aiInsightTint }
            canvas.drawRoundRect(insightRect, 22f, 22f, insightPaint)
            canvas.save()
            canvas.translate(layoutTextX, summaryY)
            layout.draw(canvas)
            canvas.restore()
        }

        canvas.drawText(footerText, margin + contentPadH, footerBaseline, footerPaint)

        return bitmap
    }

    /**
     * Splits at the first occurrence of the header; with no header, the whole text becomes the
     * plain part and the AI part is empty. For "stats\n\nHeader\n• a", the result is ("stats",
     * "Header\n• a").
     */
    private fun splitSummaryBody(raw: String, aiSectionHeader: String): Pair<String, String> {
        val idx = raw.indexOf(aiSectionHeader)
        if (idx < 0) return raw.trimEnd() to ""
        return raw.substring(0, idx).trimEnd() to raw.substring(idx).trimStart()
    }

    /**
     * Bolds the header and tints it light brown, only when the block begins with the header text;
     * blocks produced by splitSummaryBody do.
     */
    private fun buildAiSectionSpanned(aiBlock: String, aiSectionHeader: String): SpannableString {
        val sp = SpannableString(aiBlock)
        if (aiBlock.startsWith(aiSectionHeader)) {
            sp.setSpan(StyleSpan(Typeface.BOLD), 0, aiSectionHeader.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(
                ForegroundColorSpan(lightBrown),
                0,
                aiSectionHeader.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return sp
    }

    /**
     * With zero check-ins, only the no-records line is written, so no AI section can appear.
     * Otherwise it writes four stat lines and, if snippets exist, a blank line, the AI header and
     * one bullet per snippet. generate later cuts the text at that same header string.
     */
    private fun buildSummaryLayoutText(res: Resources, s: ShareMonthSummary): String = buildString {
        if (s.totalCheckins == 0) {
            appendLine(res.getString(R.string.month_image_no_records))
        } else {
            appendLine(res.getString(R.string.month_image_stat_line1, s.totalCheckins, s.distinctDays))
            // At 60 seconds and up, the average is shown as minutes and seconds; 125 s becomes 2
            // and 5.
            val avgStr = if (s.avgDurationSec >= 60) {
                res.getString(R.string.share_plain_avg_min_sec, s.avgDurationSec / 60, s.avgDurationSec % 60)
            } else {
                res.getString(R.string.share_plain_avg_sec, s.avgDurationSec)
            }
            appendLine(res.getString(R.string.month_image_stat_avg, avgStr))
            appendLine(res.getString(R.string.month_image_stat_common, s.mostCommonBristolLabel))
            appendLine(res.getString(R.string.month_image_stat_sources, s.manualCount, s.nfcCount, s.widgetCount))

            if (s.aiSnippets.isNotEmpty()) {
                appendLine()
                appendLine(res.getString(R.string.month_image_ai_header))
                s.aiSnippets.forEach { snippet ->
                    appendLine(res.getString(R.string.month_image_bullet, snippet))
                }
            }
        }
    }
}
