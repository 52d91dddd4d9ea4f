/*
 * Switches the app language from English to simplified Chinese and back, going through Me,
 * Settings and Language. openLanguage takes the three labels as arguments because they change with
 * the language. Each switch is checked by the tab label, the default nickname in the header, and
 * the language code the view model holds.
 */
package me.brirenor.app.profile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.locale.AppLocaleHelper
import me.brirenor.app.viewmodel.MainViewModel
import me.brirenor.app.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule(order = 1) val appState = AppStateRule(privacyAccepted = true)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Puts the locale back to the system setting, so a language chosen here is not left applied
     * after the test.
     */
    @After fun resetLocale() = AppLocaleHelper.apply("system")

    /**
     * Each label must appear before it is clicked, so every step waits for its text first.
     */
    private fun openLanguage(me: String, settings: String, language: String) {
        compose.onNodeWithContentDescription(me).performClick()
        compose.waitForText(settings)
        compose.onNodeWithText(settings).performScrollTo().performClick()
        compose.waitForText(language)
        compose.onNodeWithText(language).performClick()
    }

    @Test
    fun chineseAndEnglishSwitchTheTexts() {
        compose.waitForText("Home")
        openLanguage("Me", "Settings", "Language")
        compose.onNodeWithText("简体中文").performClick()
        compose.waitForText("首页")
        // No nickname is stored, so the header shows the default of the language just chosen.
        compose.waitForText("健康伙伴")
        // Reads the view model held in the activity's store.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Chinese is held as the code zh and English as en.
        assertEquals("zh", vm.appLanguage.value)
        openLanguage("我的", "设置", "语言")
        compose.onNodeWithText("English").performClick()
        compose.waitForText("Home")
        compose.waitForText("Health buddy")
        assertEquals("en", vm.appLanguage.value)
    }
}
