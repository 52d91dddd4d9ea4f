package me.brirenor.app.locale

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLocaleHelper {
    /**
     * apply never matches TAG_SYSTEM directly; it takes the empty-list branch like any unknown
     * tag.
     */
    const val TAG_SYSTEM = "system"
    const val TAG_ZH = "zh"
    const val TAG_EN = "en"

    /**
     * Sets the app locale for the given tag; any other tag falls back to the system locale.
     */
    fun apply(tag: String) {
        // An empty locale list clears the app override, so the system locale applies.
        val list = when (tag) {
            TAG_ZH -> LocaleListCompat.forLanguageTags("zh")
            TAG_EN -> LocaleListCompat.forLanguageTags("en")
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        AppCompatDelegate.setApplicationLocales(list)
    }
}
