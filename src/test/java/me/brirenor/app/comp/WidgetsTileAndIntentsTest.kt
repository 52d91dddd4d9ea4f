/*
 * Covers the ways to start or end a session from outside the app's screens: the check-in widget
 * and the quick 2x1 widget through broadcasts, the Quick Settings tile, and NFC tag intents
 * delivered to MainActivity. Activities and services are built by hand with Robolectric, so the
 * compose rule is empty and only observes whatever activity is running. Most effects happen
 * asynchronously, so state is polled with waitFor on CheckinActiveSessionStore, the stored
 * records, the latest toast or the launched intents. Privacy consent is given per test, and the
 * last test shows both entry points refusing without it.
 */
package me.brirenor.app.comp

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.widget.ViewFlipper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.waitFor
import me.brirenor.app.MainActivity
import me.brirenor.app.R
import me.brirenor.app.data.model.NfcTag
import me.brirenor.app.data.model.NfcTagQuickAction
import me.brirenor.app.data.repository.CheckinRepository
import me.brirenor.app.data.repository.NfcRepository
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.session.CheckinTimerController
import me.brirenor.app.viewmodel.MainViewModel
import me.brirenor.app.widget.PoopCheckinWidgetProvider
import me.brirenor.app.widget.PoopQuick2x1WidgetProvider
import me.brirenor.app.widget.PoopQuickTileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Jobs 13 to 15 and MainActivity's intents: the widgets, the Quick Settings tile and NFC tags. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTileAndIntentsTest {
    @get:Rule(order = 0) val appState = AppStateRule()
    /**
     * An empty compose rule attaches to activities that the tests create themselves.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()


    /**
     * Widgets, the tile and NFC actions only act once the privacy policy is accepted, as the last
     * test shows.
     */
    private fun acceptPrivacy() = runBlocking { UserRepository(app).setPrivacyPolicyAccepted(true) }

    /**
     * The intent names the provider class, so only that receiver gets it. The bristol extra
     * defaults to 0 for actions that need no type.
     */
    private fun broadcast(provider: Class<*>, action: String, bristol: Int = 0) {
        app.sendBroadcast(
            Intent(app, provider).setAction(action).putExtra(PoopCheckinWidgetProvider.EXTRA_BRISTOL, bristol),
        )
    }

    /**
     * Keeps only each stored record's source, which tells which entry point saved it.
     */
    private fun savedSources() = runBlocking { CheckinRepository(app).getAllCheckinsForBackup() }.map { it.source }

    /**
     * The check-in title appearing means MainActivity opened its sheet. The 10-second limit leaves
     * room for the activity's start-up work.
     */
    private fun waitForSheet() = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(app.getString(R.string.checkin_title)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) =
        waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun checkinWidgetLayoutsByWidthStartAndTypeButtonSave() {
        acceptPrivacy()
        val manager = AppWidgetManager.getInstance(app)
        val widgets = shadowOf(manager)
        // Binds a check-in widget with its starting layout; the returned id is used for the rest
        // of the test.
        val id = widgets.createWidget(PoopCheckinWidgetProvider::class.java, R.layout.widget_poop_checkin)
        val density = app.resources.displayMetrics.density
        // The type buttons are 23, 26 and 36 dp wide in the tall, compact and full layouts.
        for ((width, typeDp) in listOf(110 to 23, 200 to 26, 400 to 36)) {
            // Min and max width are set equal, so each pass asks for one exact width.
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            }
            manager.updateAppWidgetOptions(id, options)
            // The provider is called directly so it rebuilds the views for the new width before
            // they are read back.
            widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, options)
            val view = widgets.getViewFor(id)
            // requireViewById throws if a view is absent, so every layout must have the start
            // button, the chronometer and the first type button.
            for (viewId in intArrayOf(R.id.widget_btn_start, R.id.widget_chronometer, R.id.widget_type_1)) {
                view.requireViewById<View>(viewId)
            }
            // Layout widths are in pixels, dp times density truncated to an int; for example, 23
            // dp at density 1.5 gives 34.
            assertEquals((typeDp * density).toInt(), view.requireViewById<View>(R.id.widget_type_7).layoutParams.width)
        }

        broadcast(PoopCheckinWidgetProvider::class.java, PoopCheckinWidgetProvider.ACTION_START)
        // The broadcast is handled asynchronously, so the session state is polled.
        waitFor("session start") { CheckinActiveSessionStore.isRunning(app) }
        waitFor("chronometer shown") {
            // Child 1 of the flipper means the running chronometer has replaced the start button.
            widgets.getViewFor(id).requireViewById<ViewFlipper>(R.id.widget_start_flipper).displayedChild == 1
        }

        broadcast(PoopCheckinWidgetProvider::class.java, PoopCheckinWidgetProvider.ACTION_FINISH, bristol = 4)
        // 10 for the record, 2 for type 4 and 2 for the tip.
        waitForToast(app.getString(R.string.widget_toast_saved, 14))
        val record = runBlocking { CheckinRepository(app).getAllCheckinsForBackup() }.single()
        // The finish broadcast saves one record with source WIDGET and the type taken from the
        // extra.
        assertEquals("WIDGET" to 4, record.source to record.bristolType)
        assertEquals(14, runBlocking { UserRepository(app).userProfile.first() }.totalPoints)
        // Saving also ends the session.
        assertFalse(CheckinActiveSessionStore.isRunning(app))

        // A second finish finds no session to save and only shows a toast.
        broadcast(PoopCheckinWidgetProvider::class.java, PoopCheckinWidgetProvider.ACTION_FINISH, bristol = 4)
        waitForToast(app.getString(R.string.widget_toast_no_session))
    }

    @Test
    fun quickWidgetStopOpensTheCheckinSheetWithTheDuration() {
        acceptPrivacy()
        broadcast(PoopQuick2x1WidgetProvider::class.java, PoopQuick2x1WidgetProvider.ACTION_START)
        waitFor("session start") { CheckinActiveSessionStore.isRunning(app) }
        // Advancing the clock 42 seconds makes the session's duration exactly 42.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42))
        broadcast(PoopQuick2x1WidgetProvider::class.java, PoopQuick2x1WidgetProvider.ACTION_STOP)
        var opened: Intent? = null
        // The activity start is recorded asynchronously, and the loop keeps the first intent it
        // finds.
        waitFor("MainActivity started") { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(MainActivity::class.java.name, opened!!.component?.className)
        assertTrue(opened!!.getBooleanExtra(MainActivity.EXTRA_FROM_QUICK_WIDGET_STOP, false))
        assertEquals(42, opened!!.getIntExtra(MainActivity.EXTRA_QUICK_WIDGET_DURATION_SEC, 0))
        // The session has already ended when the activity is asked to open; the duration travels
        // in the intent instead.
        assertFalse(CheckinActiveSessionStore.isRunning(app))

        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        waitForSheet()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // The sheet takes its duration from the intent extra, since no session is running any
        // more.
        assertEquals(42, viewModel.duration.value)
        viewModel.completeCheckin()
        // The saved record is the only one in the store, and its source is WIDGET_QUICK.
        waitFor("record saved") { savedSources() == listOf("WIDGET_QUICK") }
    }

    @Test
    fun nfcIntentOpensCheckinForAnUnknownTagAndRunsAKnownTagsAction() {
        acceptPrivacy()
        val tag = NfcTag(tagId = "0A1B", name = "Door", quickAction = NfcTagQuickAction.START_POOP_SESSION)
        runBlocking { NfcRepository(app).addNfcTag(tag) }
        // Builds a discovered-tag intent aimed at MainActivity that carries the given tag id
        // bytes.
        fun tagIntent(vararg id: Byte) = Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .setClass(app, MainActivity::class.java)
            .putExtra(NfcAdapter.EXTRA_ID, id)

        // The bytes 0x01 and 0x02 match no stored tag, so the activity opens the check-in sheet
        // and starts nothing.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tagIntent(0x01, 0x02)).setup()
        waitForSheet()
        assertFalse(CheckinActiveSessionStore.isRunning(app))
        // A second intent to the running activity goes through newIntent. These bytes identify the
        // stored tag, and its quick action starts the session.
        controller.newIntent(tagIntent(0x0A, 0x1B))
        waitFor("session start") { CheckinActiveSessionStore.isRunning(app) }
        // The activity's view model also sees the timer running.
        assertTrue(ViewModelProvider(controller.get())[MainViewModel::class.java].isTimerRunning.value)
    }

    @Test
    fun tileStartsThenEndsTheSession() {
        acceptPrivacy()
        val tile = Robolectric.buildService(PoopQuickTileService::class.java).create().get()
        // Stands in for the system UI, which starts the PendingIntent the tile hands it.
        val qsService = Class.forName("android.service.quicksettings.IQSService")
        // The proxy implements the hidden system interface and returns null for every call. Only
        // startActivity has an effect: it sends the PendingIntent passed as its second argument.
        val systemUi = Proxy.newProxyInstance(qsService.classLoader, arrayOf(qsService)) { _, method, args ->
            if (method.name == "startActivity") (args[1] as PendingIntent).send()
            null
        }
        // Reflection puts the proxy into TileService's private mService field, so the tile's calls
        // to the system reach it.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, systemUi)
        // Listening refreshes the tile from the session state; with no session yet, it shows
        // inactive with the start label.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.qs_tile_start_brirenor), tile.qsTile.label)

        // With no session running, a tap starts one and flips the tile to active with the end
        // label.
        tile.onClick()
        waitFor("session start") { CheckinActiveSessionStore.isRunning(app) }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.qs_tile_end_brirenor), tile.qsTile.label)

        // Ended elsewhere while the tile still shows "end": the tap only answers a toast.
        CheckinTimerController.endRunningSessionForQuickStop(app)
        // The tap finds no session, shows the no-session toast and resets the tile to inactive.
        tile.onClick()
        waitForToast(app.getString(R.string.widget_toast_no_session))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The next tap counts as a start again.
        tile.onClick()
        waitFor("session restart") { CheckinActiveSessionStore.isRunning(app) }

        // Ending a running session from the tile opens MainActivity for the quick-stop flow,
        // through the PendingIntent the proxy sends.
        tile.onClick()
        waitFor("session end") { !CheckinActiveSessionStore.isRunning(app) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_FROM_QUICK_WIDGET_STOP, false))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun widgetAndTileAnswerPrivacyToastBeforeConsent() {
        // This test skips acceptPrivacy, so consent is still missing.
        val privacy = app.getString(R.string.widget_toast_privacy)
        broadcast(PoopCheckinWidgetProvider::class.java, PoopCheckinWidgetProvider.ACTION_START)
        waitForToast(privacy)
        val tile = Robolectric.buildService(PoopQuickTileService::class.java).create().get()
        tile.onClick()
        // Both toasts carry the same text, so waiting for a count of 2 is what separates the
        // tile's toast from the widget's.
        waitFor("tile toast") { ShadowToast.shownToastCount() == 2 }
        assertEquals(privacy, ShadowToast.getTextOfLatestToast())
        // Neither entry point started a session.
        assertFalse(CheckinActiveSessionStore.isRunning(app))
    }
}
