@file:JvmName("AppLocaleHelperKt")

package me.brirenor.app.locale

import android.content.Context
import android.content.res.Configuration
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
    // Copies the current configuration so only the locales differ.
    val config = Configuration(resources.configuration)
    config.setLocales(locale)
    return createConfigurationContext(config)
}
