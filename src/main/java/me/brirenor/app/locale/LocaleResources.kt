package me.brirenor.app.locale

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate

/**
 * Build a configuration context carrying the app locale, or return this context when no app locale is set.
 */
fun Context.withAppLocaleResources(): Context {
    val appLocales = AppCompatDelegate.getApplicationLocales()
    if (appLocales.isEmpty) return this
    // If the unwrapped list is not a platform LocaleList, this context is returned unchanged.
    val locale = appLocales.unwrap() as? LocaleList ?: return this
    return withLocales(locale)
}

/**
 * Build a configuration context for a stored language tag: "zh" or "en", else the system's own
 * locales, whatever app locale is applied at the moment.
 */
fun Context.withLanguageResources(tag: String?): Context = withLocales(
    when (tag) {
        AppLocaleHelper.TAG_ZH, AppLocaleHelper.TAG_EN -> LocaleList.forLanguageTags(tag)
        else -> Resources.getSystem().configuration.locales
    },
)

private fun Context.withLocales(locales: LocaleList): Context {
    // Copies the current configuration so only the locales differ.
    val config = Configuration(resources.configuration)
    config.setLocales(locales)
    return createConfigurationContext(config)
}
