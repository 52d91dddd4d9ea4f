/*
 * Lists the three behaviors an NFC tag can trigger, gives each a label resource, and parses a
 * stored name back into a value.
 */
package me.brirenor.app.data.model

import androidx.annotation.StringRes
import me.brirenor.app.R

/** NFC 贴纸碰触后的行为（存库为 name） */
enum class NfcTagQuickAction {
    /** 只打开打卡页，不改会话 */
    OPEN_CHECKIN,

    /** 开始会话后打开打卡 */
    START_POOP_SESSION,

    /** 结束进行中会话并保存为日常打卡 */
    END_POOP_CHECKIN,
    ;

    @StringRes
    fun labelRes(): Int = when (this) {
        OPEN_CHECKIN -> R.string.nfc_action_open_checkin
        START_POOP_SESSION -> R.string.nfc_action_start_session
        END_POOP_CHECKIN -> R.string.nfc_action_end_save
    }

    companion object {
        /**
         * Input is trimmed before the exact name match, so " END_POOP_CHECKIN " matches
         * END_POOP_CHECKIN, while null, blank or unknown text gives OPEN_CHECKIN.
         */
        fun fromStorage(raw: String?): NfcTagQuickAction =
            entries.find { it.name == raw?.trim().orEmpty() } ?: OPEN_CHECKIN
    }
}
