/*
 * Renders all check-ins of one day into a single tall 1080 px wide bitmap: a title, a header
 * block, then one rounded card per record with its meta text, an optional tinted AI block and an
 * optional photo. Work happens in two passes. First each record is measured, which also decodes
 * and scales its photo. The heights are summed to size the bitmap, and then every card is drawn
 * using the same offsets and paints. The measure and draw steps must therefore stay in step line
 * by line, or cards overlap or leave gaps. The photos decoded while measuring are drawn and then
 * recycled while drawing.
 */
package me.brirenor.app.share

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.time.LocalDate
import kotlin.math.roundToInt
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.data.model.CheckinSource
import me.brirenor.app.data.model.resolveSource

/**
 * 当天打卡（可多条）整张分享图：浅底、标题、各条打卡明细与 AI 分析 + 每条照片（若有）。
 */
object TodayCheckinShareImageGenerator {

    /**
     * Fixed output width; every horizontal measure is derived from it and the padding constants
     * below.
     */
    private const val WIDTH = 1080
    private const val pad = 52f
    private const val cardPad = 36f
    private const val gapBetweenCards = 28f
    private const val cardCorner = 28f

    /**
     * These ARGB literals exceed the Int range, so they are Long values that are converted to the
     * signed Int colour form.
     */
    private val bgColor = 0xFFFFF9F0.toInt()
    private val cardColor = 0xFFFFFFFF.toInt()
    private val coffee = 0xFF5D4037.toInt()
    private val lightBrown = 0xFF8D6E63.toInt()
    /** 单条 AI 分析区的底色 */
    private val aiInsightTint = 0xFFFFF3D6.toInt()

    /** 纵向长图上单张照片过长时做等比上限（原图仍不改文件）。 */
    private const val maxPhotoHeightPx = 1200

    /**
     * @param records 打卡记录；只取日期等于 [dateIso]（为空时取第一条记录的日期）的那些，按创建时间排序
     */
    fun generate(
        context: Context,
        res: Resources,
        dateIso: String,
        records: List<CheckinRecord>,
        streak: Int?,
        nickname: String?,
    ): Bitmap {
        // A trimmed empty dateIso falls back to the first record's non-blank date. If there is
        // none, error throws IllegalStateException.
        val day = dateIso.trim().ifEmpty { records.firstOrNull()?.date?.takeIf { it.isNotBlank() } }
            ?: error("no date")
        // Parsing expects the ISO form, for example 2024-05-03, and throws DateTimeParseException
        // otherwise.
        val d = LocalDate.parse(day)
        // Matching is exact string equality, so a record dated "2024-5-3" would not match
        // "2024-05-03".
        val list = records.filter { it.date == day }.sortedBy { it.createdAt }
        // Throws IllegalArgumentException when no record has that date. Later code relies on the
        // list being non-empty.
        require(list.isNotEmpty()) { "no records" }

        val headerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 44f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val subTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightBrown
            textSize = 32f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val cardTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 46f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = coffee
            textSize = 42f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val cardSubPhotoLabelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightBrown
            textSize = 34f
        }

        // Text width inside a card: 1080 - 2*52 - 2*36 = 904. The 400 floor is not reached with
        // these constants.
        val innerW = (WIDTH - 2 * pad - 2 * cardPad).toInt().coerceAtLeast(400)
        val filesDir = context.filesDir

        // A null or blank nickname falls back to the default nickname string.
        val nameForCard = nickname?.trim().orEmpty().ifBlank { res.getString(R.string.default_nickname) }
        // The streak line appears only for a positive streak, and the count line only for two or
        // more records. trimEnd drops the last newline so the layout has no empty trailing line.
        val headerBody = buildString {
            append(res.getString(R.string.share_today_title, d.monthValue, d.dayOfMonth)).append('\n')
            append(res.getString(R.string.share_plain_nickname, nameForCard)).append('\n')
            if (streak != null && streak > 0) {
                append(res.getString(R.string.share_today_streak, streak)).append('\n')
            }
            if (list.size > 1) {
                append(res.getString(R.string.share_today_count, list.size)).append('\n')
            }
        }.trimEnd()

        val headerLayout = StaticLayout.Builder.obtain(headerBody, 0, headerBody.length, subTitlePaint, innerW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(8f, 1.25f)
            .setIncludePad(true)
            .build()

        // drawText takes a baseline. The ascent is negative, so pad - ascent puts the top of the
        // title glyphs near pad.
        val headerBaseY = pad - headerPaint.fontMetrics.ascent
        val contentTop = headerBaseY + headerPaint.fontMetrics.descent + 24f
        val headerH = headerLayout.height + 8f

        val measured = list.mapIndexed { i, r ->
            measureRecordCard(
                res,
                r,
                i,
                innerW,
                filesDir,
                cardTitlePaint,
                bodyPaint,
                cardSubPhotoLabelPaint,
                maxPhotoHeightPx,
            )
        }
        // The fold adds a gap after every card, and the trailing one is subtracted. For heights
        // 500, 600 and 700 this gives 1800 + 3*28 - 28 = 1856.
        val cardsHeight = measured.fold(0f) { acc, m -> acc + m.height + gapBetweenCards } - gapBetweenCards
        // The same top offset, contentTop + headerH + 32, is where the draw loop starts.
        val heightPx = (contentTop + headerH + 32f + cardsHeight + pad).roundToInt()

        // The height never goes below 1400 px. Short content leaves plain background under the
        // last card.
        val bmp = Bitmap.createBitmap(WIDTH, heightPx.coerceAtLeast(1400), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(bgColor)
        canvas.drawText(res.getString(R.string.month_image_title), pad, headerBaseY, headerPaint)
        canvas.save()
        // The header text is shifted by pad + cardPad so it lines up with the text inside the
        // cards.
        canvas.translate(pad + cardPad, contentTop)
        headerLayout.draw(canvas)
        canvas.restore()

        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cardColor
            setShadowLayer(10f, 0f, 3f, 0x14000000)
        }
        val aiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = aiInsightTint }

        // This must equal the offset used in heightPx, or the last card is clipped or followed by
        // empty space.
        var y = contentTop + headerH + 32f
        list.forEachIndexed { i, r ->
            val m = measured[i]
            val cardH = m.height
            val photoBmp = m.photo
            val left = pad
            val right = WIDTH - pad
            canvas.drawRoundRect(RectF(left, y, right, y + cardH), cardCorner, cardCorner, cardPaint)

            val ix = left + cardPad
            var iy = y + cardPad
            // The title, meta and AI layouts are rebuilt with the same strings, paints and width
            // as in measureRecordCard, so their heights equal the measured ones.
            val topIdxLabel = res.getString(R.string.share_today_record_index, i + 1, r.time)
            val topIdxLayout = StaticLayout.Builder.obtain(topIdxLabel, 0, topIdxLabel.length, cardTitlePaint, innerW)
                .setIncludePad(true)
                .build()
            canvas.save()
            canvas.translate(ix, iy)
            topIdxLayout.draw(canvas)
            canvas.restore()
            // The 20, 16 and 12 px gaps here mirror the values added in measureRecordCard.
            iy += topIdxLayout.height + 20f

            val metaText = buildMetaText(res, r)
            val metaLayout = StaticLayout.Builder.obtain(metaText, 0, metaText.length, bodyPaint, innerW)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(10f, 1.28f)
                .setIncludePad(true)
                .build()
            canvas.save()
            canvas.translate(ix, iy)
            metaLayout.draw(canvas)
            canvas.restore()
            iy += metaLayout.height + 16f

            // Blank analysis is skipped here and in measureRecordCard alike, so neither pass
            // reserves space for it.
            val analysis = r.aiAnalysis?.trim()?.takeIf { it.isNotEmpty() }
            if (analysis != null) {
                val aiBlock = res.getString(R.string.share_today_analysis, analysis)
                // The measure pass omits setAlignment. The builder's default is ALIGN_NORMAL, so
                // wrapping and height are the same.
                val aiLayout = StaticLayout.Builder.obtain(aiBlock, 0, aiBlock.length, bodyPaint, innerW)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(10f, 1.32f)
                    .setIncludePad(true)
                    .build()
                val aiPadH = 18f
                val aiPadV = 22f
                // The tint box reaches aiPadH past the text sideways (18 is less than cardPad, so
                // it stays inside the card) and aiPadV above and below it; the box starts at iy, below
                // the meta text. The advance below counts 2*aiPadV, the same as the measurement.
                canvas.drawRoundRect(
                    RectF(ix - aiPadH, iy, ix + innerW + aiPadH, iy + aiLayout.height + 2 * aiPadV),
                    20f,
                    20f,
                    aiPaint,
                )
                canvas.save()
                canvas.translate(ix, iy + aiPadV)
                aiLayout.draw(canvas)
                canvas.restore()
                iy += aiLayout.height + 2 * aiPadV + 12f
            }

            if (photoBmp != null) {
                val photoModuleLabel = res.getString(R.string.photo_of_day)
                // The baseline at iy - ascent puts the caption's top at iy. The advance below is
                // descent - ascent, the same value the measure pass adds.
                canvas.drawText(
                    photoModuleLabel,
                    ix,
                    iy - cardSubPhotoLabelPaint.fontMetrics.ascent,
                    cardSubPhotoLabelPaint,
                )
                iy += cardSubPhotoLabelPaint.fontMetrics.descent - cardSubPhotoLabelPaint.fontMetrics.ascent + 12f
                val ph = photoBmp.height
                // The destination rect equals the bitmap's own size, so no further scaling
                // happens. Photos narrower than innerW stay left-aligned.
                canvas.drawBitmap(
                    photoBmp,
                    null,
                    RectF(ix, iy, ix + photoBmp.width, iy + ph),
                    null,
                )
                iy += ph + 16f
                // After this the CardMeasure photo is unusable, so the measured list cannot be
                // drawn a second time.
                if (!photoBmp.isRecycled) photoBmp.recycle()
            }

            // This advance matches the per-card height plus gap summed in cardsHeight.
            y += cardH + gapBetweenCards
        }

        return bmp
    }

    /**
     * Builds the card height in draw order: cardPad, title + 20, meta + 16, optional AI + 2*22 +
     * 12, optional caption + 12 + photo + 16, and cardPad. For a 60 px title, 300 px meta, no AI
     * and no photo this gives 36+60+20+300+16+36 = 468. The decoded photo is returned so the draw
     * pass does not decode it again.
     */
    private fun measureRecordCard(
        res: Resources,
        r: CheckinRecord,
        index: Int,
        innerW: Int,
        filesDir: File,
        recordTitlePaint: TextPaint,
        bodyPaint: TextPaint,
        photoCaptionPaint: TextPaint,
        maxPhotoH: Int,
    ): CardMeasure {
        val topIdxLabel = res.getString(R.string.share_today_record_index, index + 1, r.time)
        val topIdxLayout = StaticLayout.Builder.obtain(topIdxLabel, 0, topIdxLabel.length, recordTitlePaint, innerW)
            .setIncludePad(true)
            .build()
        val metaText = buildMetaText(res, r)
        val metaLayout = StaticLayout.Builder.obtain(metaText, 0, metaText.length, bodyPaint, innerW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(10f, 1.28f)
            .setIncludePad(true)
            .build()
        var h = cardPad + topIdxLayout.height + 20f
        h += metaLayout.height + 16f

        val analysis = r.aiAnalysis?.trim()?.takeIf { it.isNotEmpty() }
        if (analysis != null) {
            val aiBlock = res.getString(R.string.share_today_analysis, analysis)
            val aiLayout = StaticLayout.Builder.obtain(aiBlock, 0, aiBlock.length, bodyPaint, innerW)
                .setLineSpacing(10f, 1.32f)
                .setIncludePad(true)
                .build()
            val aiPadV = 22f
            h += aiLayout.height + 2 * aiPadV + 12f
        }

        val pathRel = r.photoPath
        var photoBmp: Bitmap? = null
        // The photo path is relative to filesDir. A null, blank or unloadable path adds no caption
        // or photo height.
        if (!pathRel.isNullOrBlank()) {
            photoBmp = loadPhotoForShare(filesDir, pathRel, innerW, maxPhotoH)
            if (photoBmp != null) {
                h += photoCaptionPaint.fontMetrics.descent - photoCaptionPaint.fontMetrics.ascent
                h += 12f
                h += photoBmp.height
                h += 16f
            }
        }
        h += cardPad
        return CardMeasure(h, photoBmp)
    }

    /**
     * Shared by both passes so the meta text, and thus its wrapped height, is identical. It has
     * four lines: source, duration, Bristol type and note.
     */
    private fun buildMetaText(res: Resources, r: CheckinRecord): String = buildString {
        append(res.getString(R.string.share_today_source, sourceLabel(res, r.resolveSource()))).append('\n')
        append(res.getString(R.string.duration_label, formatDuration(res, r.duration))).append('\n')
        val t = BristolType.fromInt(r.bristolType)
        append(
            res.getString(
                R.string.type_label_full,
                t.emoji,
                t.type,
                res.getString(t.lineRes),
            ),
        ).append('\n')
        // A null or blank note shows the "none" string.
        val note = r.note?.trim()?.takeIf { it.isNotEmpty() } ?: res.getString(R.string.note_none)
        append(res.getString(R.string.note_label, note)).append('\n')
    }.trimEnd()

    /**
     * Used as an expression with no else branch, so a new CheckinSource constant fails to compile
     * until it is mapped here.
     */
    private fun sourceLabel(res: Resources, src: CheckinSource): String = when (src) {
        CheckinSource.MANUAL -> res.getString(R.string.source_manual)
        CheckinSource.NFC -> res.getString(R.string.source_nfc)
        CheckinSource.WIDGET -> res.getString(R.string.source_widget)
        CheckinSource.WIDGET_QUICK -> res.getString(R.string.source_widget_quick)
    }

    /**
     * 125 seconds gives m=2, s=5 and the minute-second format. 45 seconds gives m=0 and the
     * seconds-only format with 45.
     */
    private fun formatDuration(res: Resources, seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return if (m > 0) {
            res.getString(R.string.duration_format_min_sec, m, s)
        } else {
            res.getString(R.string.duration_format_sec, s)
        }
    }

    /**
     * Reads only the image bounds first. It then picks a power-of-two sample size until both sides
     * are within twice the limits, and finally scales exactly to fit. For a 4000x3000 image with
     * targetW 904 and maxH 1200, the scale goes 1→2→4 and gives 1000x750, which is then
     * width-capped to 904x678.
     */
    private fun loadPhotoForShare(filesDir: File, rel: String, targetW: Int, maxH: Int): Bitmap? {
        val f = File(filesDir, rel)
        // A missing path or a directory yields no photo.
        if (!f.exists() || !f.isFile) return null
        // Any exception from decoding or scaling becomes null through getOrNull, and the card then
        // has no photo.
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            val ow = bounds.outWidth
            val oh = bounds.outHeight
            // Non-positive bounds mean the file could not be read as an image. This return exits
            // loadPhotoForShare directly because runCatching is inline.
            if (ow <= 0 || oh <= 0) return null
            var scale = 1
            while (ow / scale > targetW * 2 || oh / scale > maxH * 2) {
                scale *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = scale }
            // A null full decode also yields no photo.
            var b = BitmapFactory.decodeFile(f.absolutePath, opts) ?: return null
            var w = b.width
            var h = b.height
            // The width cap keeps the aspect ratio. coerceAtLeast(1) prevents a zero height for
            // extremely wide images.
            if (w > targetW) {
                val nw = targetW
                val nh = (h * (nw.toFloat() / w)).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(b, nw, nh, true)
                // createScaledBitmap can hand back the same instance, so the source is recycled
                // only when a new bitmap was made.
                if (scaled != b) b.recycle()
                b = scaled
                w = b.width
                h = b.height
            }
            // Applied after the width cap. For 900x3000, sampling by 2 gives 450x1500, and this
            // step makes it 360x1200.
            if (h > maxH) {
                val nh = maxH
                val nw = (w * (nh.toFloat() / h)).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(b, nw, nh, true)
                if (scaled != b) b.recycle()
                b = scaled
            }
            b
        }.getOrNull()
    }

    /**
     * Holds a card's measured height and its already scaled photo, or null when the card has no
     * photo.
     */
    private data class CardMeasure(val height: Float, val photo: Bitmap?)
}
