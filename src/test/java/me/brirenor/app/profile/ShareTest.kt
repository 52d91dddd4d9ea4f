/*
 * Opens the share page from the profile tab and checks both share buttons. The image share must
 * start a chooser that wraps an ACTION_SEND, carrying a stream uri from the app's file provider
 * and non-blank text. The text-only share must wrap a text/plain send with that same text. Back
 * then returns to the profile.
 */
package me.brirenor.app.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule(order = 1) val appState = AppStateRule(privacyAccepted = true)
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun shareRowShowsPreviewAndSendsImageOrTextThroughChooser() {
        compose.waitForText("Home")
        compose.onNodeWithContentDescription("Me").performClick()
        compose.waitForText("Share")
        compose.onNodeWithText("Share").performScrollTo().performClick()
        // The preview renders asynchronously, so the test waits for it before sharing.
        compose.waitUntil(10000) {
            compose.onAllNodesWithContentDescription("Monthly summary preview").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Share image and summary").performScrollTo().performClick()
        // Takes the next started intent off Robolectric's queue, so each share is read right after
        // its click.
        val image = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, image.action)
        // The chooser carries the real send intent in EXTRA_INTENT.
        val send = image.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the file provider's authority.
        assertEquals("me.brirenor.app.fileprovider", stream.authority)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.isNotBlank())

        compose.onNodeWithText("Share text only").performScrollTo().performClick()
        val plain = shadowOf(compose.activity).nextStartedActivity
        val plainSend = plain.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", plainSend.type)
        // The text-only share carries the same summary text as the image share.
        assertEquals(text, plainSend.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Total check-ins")
    }
}
