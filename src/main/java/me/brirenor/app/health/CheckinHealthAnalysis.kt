package me.brirenor.app.health

import android.content.res.Resources

import me.brirenor.app.R

/** 离线本地健康提示（无需联网）；核心逻辑按 Bristol 类型分段。 */
object CheckinHealthAnalysis {

    fun buildLocalAnalysis(
        resources: Resources,
        bristolType: Int,
        durationSec: Int,
    ): String {
        val core = bristolTip(resources, bristolType)
        val dur = durationTip(resources, durationSec)
        // The duration tip follows the Bristol tip after a blank line only when non-empty, so
        // durationSec 0 gives just the Bristol tip.
        return if (dur.isNotEmpty()) "$core\n\n$dur" else core
    }

    /**
     * Types 1–2 and 6–7 share one tip each; out-of-range values such as 0 or 8 get the default
     * tip.
     */
    private fun bristolTip(res: Resources, type: Int): String = when (type) {
        1, 2 -> res.getString(R.string.ai_analysis_hard)
        3 -> res.getString(R.string.ai_analysis_3)
        4 -> res.getString(R.string.ai_analysis_4)
        5 -> res.getString(R.string.ai_analysis_5)
        6, 7 -> res.getString(R.string.ai_analysis_soft)
        else -> res.getString(R.string.ai_analysis_default)
    }

    private fun durationTip(res: Resources, durationSec: Int): String {
        if (durationSec <= 0) return ""
        return when {
            // Bands are under 2 min, 2–10 min, 10–20 min, then 20 min and up; for example, 600 s
            // counts as somewhat long.
            durationSec < 120 -> res.getString(R.string.ai_duration_very_short)
            durationSec < 600 -> res.getString(R.string.ai_duration_comfortable)
            durationSec < 1200 -> res.getString(R.string.ai_duration_somewhat_long)
            else -> res.getString(R.string.ai_duration_very_long)
        }
    }
}
