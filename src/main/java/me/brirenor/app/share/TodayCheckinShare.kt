/*
 * Builds a localized plain-text summary of one day's check-in records and shares it, with a
 * rendered card image attached when possible. share first resolves the day and checks for matching
 * records; if there are none, it shares an empty-state message at once. Otherwise a coroutine
 * builds the text, renders the image off the main thread and passes both to ShareIntentHelper,
 * falling back to text alone on any failure. sourceLabel and formatDuration supply the per-record
 * fields.
 */
package me.brirenor.app.share

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.CheckinSource
import me.brirenor.app.data.model.resolveSource
import me.brirenor.app.locale.withAppLocaleResources

object TodayCheckinShare {

    /**
     * Formats the [records] that fall on [dateIso]. If more than one shares the same
     * [CheckinRecord.date], each block is separated by a blank line for easy reading.
     */
    fun buildPlainText(
        res: Resources,
        dateIso: String,
        records: List<CheckinRecord>,
        streak: Int?,
        nickname: String? = null,
    ): String {
        // A blank date falls back to the first record's date; if that is missing or blank, the
        // lambda returns the empty message from the whole function.
        val dIso = dateIso.trim().ifEmpty {
            records.firstOrNull()?.date?.takeIf { it.isNotBlank() } ?: return res.getString(R.string.share_today_empty)
        }
        // An unparseable date yields the empty message instead of throwing; the parsed value only
        // supplies the month and day for the title.
        val date = try {
            LocalDate.parse(dIso)
        } catch (_: Throwable) {
            return res.getString(R.string.share_today_empty)
        }
        // Matching is by exact string, so a record whose date is written in a different form for
        // the same day is left out.
        val sameDay = records.filter { it.date == dIso }
        if (sameDay.isEmpty()) return res.getString(R.string.share_today_empty)
        // Sorting by createdAt makes numbering start at 1 for the earliest record.
        val sorted = sameDay.sortedBy { it.createdAt }
        val shareName = nickname?.trim()?.takeIf { it.isNotBlank() }
            ?: res.getString(R.string.default_nickname)
        return buildString {
            appendLine(res.getString(R.string.share_today_title, date.monthValue, date.dayOfMonth))
            appendLine(res.getString(R.string.share_plain_nickname, shareName))
            // A null or zero streak omits the streak line.
            if (streak != null && streak > 0) {
                appendLine(res.getString(R.string.share_today_streak, streak))
            }
            if (sorted.size > 1) {
                appendLine(res.getString(R.string.share_today_count, sorted.size))
            }
            appendLine()
            sorted.forEachIndexed { idx, r ->
                val n = idx + 1
                // The blank line separates blocks, so none is added before the first record.
                if (idx > 0) appendLine()
                appendLine(res.getString(R.string.share_today_record_index, n, r.time))
                appendLine(res.getString(R.string.share_today_source, sourceLabel(res, r.resolveSource())))
                appendLine(res.getString(R.string.duration_label, formatDuration(res, r.duration)))
                val type = BristolType.fromInt(r.bristolType)
                appendLine(res.getString(R.string.type_label_full, type.emoji, type.type, res.getString(type.lineRes)))
                // A whitespace-only note counts as absent and shows the placeholder.
                appendLine(res.getString(R.string.note_label, r.note?.trim()?.takeIf { it.isNotEmpty() } ?: res.getString(R.string.note_none)))
                r.aiAnalysis?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    appendLine(res.getString(R.string.share_today_analysis, it))
                }
                // The photo itself is never put into the text; only a hint line marks that one
                // exists.
                if (!r.photoPath.isNullOrBlank()) {
                    appendLine(res.getString(R.string.share_today_photo_hint))
                }
            }
            appendLine()
            appendLine(res.getString(R.string.share_plain_footer))
        }
    }

    /**
     * Renders a share card and sends it with the plain-text summary built from [buildPlainText];
     * falls back to sharing the text alone if that fails.
     */
    fun share(
        context: Context,
        scope: CoroutineScope,
        dateIso: String,
        records: List<CheckinRecord>,
        streak: Int?,
        nickname: String? = null,
    ) {
        val res = context.applicationContext.withAppLocaleResources().resources
        val afterTextLabel = res.getString(R.string.share_checkin_records_chooser)
        // This resolves the date the same way as buildPlainText but does not parse it, so an
        // unparseable date with matching records passes this check and the shared text becomes the
        // empty message.
        val dateTrim = dateIso.trim().ifEmpty { records.firstOrNull()?.date?.takeIf { it.isNotBlank() } }
        val sameDay = if (dateTrim != null) records.filter { it.date == dateTrim } else emptyList()
        if (sameDay.isEmpty()) {
            ShareIntentHelper.sharePlainText(context, res.getString(R.string.share_today_empty), afterTextLabel)
            return
        }
        scope.launch {
            val text = buildPlainText(res, dateIso, records, streak, nickname)
            var bitmap: Bitmap? = null
            try {
                // Image rendering runs on Dispatchers.Default, while sharing and the fallback run
                // on the scope's own dispatcher.
                bitmap = withContext(Dispatchers.Default) {
                    TodayCheckinShareImageGenerator.generate(context, res, dateIso, records, streak, nickname)
                }
                ShareIntentHelper.shareBitmapWithText(context, bitmap, text, afterTextLabel)
            } catch (_: Throwable) {
                ShareIntentHelper.sharePlainText(context, text, afterTextLabel)
            } finally {
                // The bitmap stays null if generation threw; otherwise it is recycled after the
                // share call returns, whether sharing succeeded or failed.
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }
    }

    private fun sourceLabel(res: Resources, src: CheckinSource): String = when (src) {
        CheckinSource.MANUAL -> res.getString(R.string.source_manual)
        CheckinSource.NFC -> res.getString(R.string.source_nfc)
        CheckinSource.WIDGET -> res.getString(R.string.source_widget)
        CheckinSource.WIDGET_QUICK -> res.getString(R.string.source_widget_quick)
    }

    /**
     * For example, 125 seconds gives m = 2 and s = 5 and uses the minutes-and-seconds format,
     * while 45 gives m = 0 and uses the seconds-only format.
     */
    internal fun formatDuration(res: Resources, seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return if (m > 0) {
            res.getString(R.string.duration_format_min_sec, m, s)
        } else {
            res.getString(R.string.duration_format_sec, s)
        }
    }
}
