/*
 * Starts with no stored consent and walks the first-run screen: open the full privacy policy, go
 * back, then agree. After agreeing, the home tab shows, the welcome text is gone, and
 * UserRepository reports the acceptance as stored. AppStateRule runs before the compose rule, so
 * the activity launches into that fresh state.
 */
package me.brirenor.app.profile

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule(order = 1) val appState = AppStateRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun policyOpensAndReturnsThenAgreeShowsHomeAndIsStored() {
        compose.waitForText("Welcome to Poop Diary")
        compose.onNodeWithText("Read the full privacy policy").performClick()
        // The policy page is recognised by its effective-date line.
        compose.waitForText("Effective date: 1 December 2026")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Welcome to Poop Diary")
        compose.onNodeWithText("Agree").performClick()
        compose.waitForText("Home")
        compose.onNodeWithText("Welcome to Poop Diary").assertDoesNotExist()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Reads straight from the repository, so the check covers persistence and not only the
        // screen.
        assertTrue(runBlocking { UserRepository(context).privacyPolicyAccepted.first() })
    }
}
