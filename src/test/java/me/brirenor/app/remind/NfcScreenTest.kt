/*
 * Renders NfcScreen alone in the launched activity, bound to the activity's view model. It walks
 * one tag through pairing, editing, a duplicate scan and deletion. A scan means tapping Add,
 * waiting for the prompt, then calling onNfcTagDetected with a fixed id. Each step is checked
 * against the repository's stored tags, read through stored(), and against the latest toast.
 */
package me.brirenor.app.remind

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.NfcTagQuickAction
import me.brirenor.app.idleUntil
import me.brirenor.app.ui.screens.NfcScreen
import me.brirenor.app.ui.theme.BrirenorMeTheme
import me.brirenor.app.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcScreenTest {
    @get:Rule(order = 0) val appState = AppStateRule(privacyAccepted = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tagIsPairedFromAScanEditedRefusedAsDuplicateAndDeleted() {
        val activity = compose.activity
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // Replaces the activity's content with the screen alone, so no navigation is needed, while
        // it keeps the activity's view model.
        compose.runOnUiThread { activity.setContent { BrirenorMeTheme { NfcScreen(viewModel, onBack = {}) } } }
        // Reads the current stored tag list on each call.
        val stored = { runBlocking { viewModel.nfcRepo.nfcTags.first() } }
        fun scan() {
            compose.onNodeWithText("Add NFC tag").performClick()
            // Waits for the scanning prompt before delivering the id.
            compose.idleUntil { shown("Hold your phone near the tag…") }
            // What MainActivity does with an NFC intent's tag id.
            compose.runOnUiThread { viewModel.onNfcTagDetected("04A1B2") }
        }
        compose.idleUntil { shown("No NFC tags yet. Add one to check in with a tap.") }

        scan()
        compose.idleUntil { shown("Tag name") }
        // The name is entered with surrounding spaces, and the stored name is Bathroom, so it is
        // trimmed before saving.
        compose.onNodeWithText("Tag name").performTextReplacement("  Bathroom ")
        compose.onNodeWithText("End session and save").performClick()
        // End session and save followed by type 5 stores END_POOP_CHECKIN with 5 as the
        // end-session Bristol type.
        compose.onNodeWithText("5").performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.idleUntil { stored().isNotEmpty() }
        val tag = stored().single()
        assertEquals(listOf("04A1B2", "Bathroom"), listOf(tag.tagId, tag.name))
        assertEquals(NfcTagQuickAction.END_POOP_CHECKIN to 5, tag.quickAction to tag.endSessionBristolType)
        assertEquals("Tag added", ShadowToast.getTextOfLatestToast())
        compose.idleUntil { shown("Bathroom") }

        compose.onNodeWithContentDescription("Edit").performClick()
        // Commas and a semicolon in the name are stored unchanged.
        compose.onNode(hasSetTextAction()).performTextReplacement("Hall, upstairs; left")
        compose.onNodeWithText("Open check-in").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.idleUntil { stored().single().name == "Hall, upstairs; left" }
        // Editing keeps the original pairedAt.
        assertEquals(tag.pairedAt, stored().single().pairedAt)
        // Switching to Open check-in clears the end-session type to null.
        assertEquals(NfcTagQuickAction.OPEN_CHECKIN to null, stored().single().let { it.quickAction to it.endSessionBristolType })

        scan()
        // Scanning the same id again is refused with a toast, opens no name field, and leaves one
        // tag.
        compose.idleUntil { ShadowToast.getTextOfLatestToast() == "This tag is already paired" }
        assertEquals(false, shown("Tag name"))
        assertEquals(1, stored().size)

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete tag?").assertExists()
        // The confirm button in the dialog, whose exact text differs from the dialog title.
        compose.onNodeWithText("Delete").performClick()
        compose.idleUntil { stored().isEmpty() }
    }
}
