/*
 * Exercises the weather header and its theme selector on a launched activity with no records. It
 * first denies the location request the tab makes on start. It then picks the night theme,
 * switches to following live weather, and finally uploads a custom background through a faked
 * content picker. After each step it checks the view model's flows, the values UserRepository has
 * persisted, and the texts the header shows.
 */
package me.brirenor.app.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.MainActivity
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.repository.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 4: the header shows what the view model holds; the selector stores a theme, the follow switch and a custom background. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class WeatherHeaderTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Built on first use inside the test body, after the rule chain has set up app state.
     */
    private val users by lazy { UserRepository(ApplicationProvider.getApplicationContext<Context>()) }

    @get:Rule val rules = homeRules(compose)

    /**
     * Retries the whole set of assertions until every text is present at once, or five seconds
     * pass. runCatching turns a failed assert into false, so waitUntil keeps polling.
     */
    private fun headerShows(vararg texts: String) = compose.waitUntil(5_000) {
        runCatching { texts.forEach { compose.onNodeWithTag("weather_header").assert(hasAnyDescendant(hasText(it))) } }.isSuccess
    }

    @Test
    fun headerFollowsViewModelAndSelectorStoresChoices() {
        // The tab's first refresh asks for location; refusing shows the stored theme (sunny by default).
        compose.waitUntil(5_000) { shadowOf(compose.activity).lastRequestedPermission != null }
        val ask = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread {
            // Fills one PERMISSION_DENIED per requested permission, sized from the request, so the
            // arrays line up.
            compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        // The default sunny theme shows 26°C alongside the location-off note.
        headerShows("Location off", "26°C", "☀️")

        // Picking a theme stores it, turns following off, closes the selector; the header shows it.
        compose.onNodeWithContentDescription("Change header theme").performClick()
        // Choosing a preset writes both the theme and a follow flag of false to UserRepository.
        compose.onNodeWithTag("weather_theme_night").performClick()
        compose.waitUntil(5_000) { compose.viewModel.weatherTheme.value == WeatherTheme.NIGHT }
        // first() reads the stored value, so this checks persistence rather than view-model state
        // alone.
        assertEquals(WeatherTheme.NIGHT, runBlocking { users.weatherTheme.first() })
        assertEquals(false, runBlocking { users.weatherHeaderFollowsActual.first() })
        compose.waitUntil(5_000) { !compose.viewModel.showWeatherSelector.value }
        // The night theme shows 18°C with the moon. Location stays off from the earlier denial.
        headerShows("Location off", "18°C", "🌙")

        // Following live weather is stored and refreshes; without location the header says so.
        compose.onNodeWithContentDescription("Change header theme").performClick()
        // Turning follow on triggers a refresh, and with permission denied it ends in the
        // unavailable state.
        compose.onNodeWithTag("weather_follow_live").performClick()
        compose.waitUntil(5_000) { compose.viewModel.weatherHeaderFollowsActual.value }
        assertEquals(true, runBlocking { users.weatherHeaderFollowsActual.first() })
        headerShows("Location unavailable", "Turn on location and tap to retry")

        // The custom tile uploads a picture: stored as base64, theme custom, following off.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = Uri.parse("content://me.brirenor.test/bg.jpg")
        // The supplier builds a fresh stream on each open, so the app can read the uri more than
        // once.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        compose.onNodeWithTag("weather_theme_custom").performClick()
        val shadow = shadowOf(compose.activity)
        // Drains the started-for-result queue until the GET_CONTENT request, skipping other
        // launches. first() throws if the queue runs out without one.
        val pick = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Delivers the picked uri as the result on the UI thread.
        compose.runOnUiThread { shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // customBg holds the encoded picture, and blank means there is no custom background.
        compose.waitUntil(5_000) { compose.viewModel.customBg.value.isNotBlank() }
        assertTrue(runBlocking { users.customBg.first() }.isNotBlank())
        assertEquals(WeatherTheme.CUSTOM, runBlocking { users.weatherTheme.first() })
        assertEquals(false, runBlocking { users.weatherHeaderFollowsActual.first() })
    }
}
