package me.brirenor.app.data.model

/** 打卡来源，与 [CheckinRecord.source] 字符串一致 */
enum class CheckinSource {
    /**
     * Stored by name, so renaming a constant makes existing rows resolve to MANUAL.
     */
    MANUAL,
    NFC,
    WIDGET,
    WIDGET_QUICK,
}
