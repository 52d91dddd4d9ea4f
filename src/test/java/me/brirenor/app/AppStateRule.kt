package me.brirenor.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.data.local.BrirenorMeDatabase
import me.brirenor.app.overlay.PoopTimerActionBridge
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric gives every test a fresh application and data folder, but the app's process-wide
 * singletons (the Room database, the preferences DataStore, the lifecycle library's view-model
 * factory that keeps the first Application, and FileProvider's cached folder roots) would still
 * point at the last test's. This rule drops them before and after each test. With [privacyAccepted] it also
 * stores the privacy consent first, as agreeing on the consent screen does; order it before a rule
 * that launches an activity.
 */
class AppStateRule(private val privacyAccepted: Boolean = false) : ExternalResource() {
    override fun before() {
        reset()
        if (privacyAccepted) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            runBlocking { UserRepository(context).setPrivacyPolicyAccepted(true) }
        }
    }

    override fun after() = reset()

    private fun reset() {
        // Dropped but not closed: a query that the last test's view model started may still be
        // running on it, and a closed pool fails it as an uncaught exception in the next test.
        BrirenorMeDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val owner = Class.forName("me.brirenor.app.data.BrirenorPreferencesDataStoreKt")
        val delegate = owner.getDeclaredField("brirenorPreferencesDataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        PoopTimerActionBridge.toggleTimerFromNotification = null
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/** Polls [done] while running the main looper, for work the app does on background threads. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/** Waits until a node shows [text], whole or, with [substring], as a part. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 5000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], idling the main looper each round, where the view model's coroutines resume. */
fun ComposeTestRule.idleUntil(condition: () -> Boolean) = waitUntil(5000) { waitForIdle(); condition() }
