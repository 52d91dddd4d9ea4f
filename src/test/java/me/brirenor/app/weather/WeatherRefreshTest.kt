/*
 * Runs MainViewModel's header weather refresh against a local MockWebServer under Robolectric and
 * checks the labels shown and the weather theme stored. Before each test the forecast address is
 * pointed at the server through a system property. The device position comes from the shadow
 * LocationManager and the city from a shadow Geocoder, while answer sets the server's reply. Each
 * refresh stores the follow flag, builds a fresh view model, waits for loading to end and reads
 * back the stored theme, so the theme carries over between refreshes within one test.
 */
package me.brirenor.app.weather

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.brirenor.app.AppStateRule
import me.brirenor.app.R
import me.brirenor.app.waitFor
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.repository.UserRepository
import me.brirenor.app.data.weather.HeaderWeatherUi
import me.brirenor.app.data.weather.WeatherRepository
import me.brirenor.app.viewmodel.MainViewModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Job 4's refresh against okhttp's MockWebServer, the stand-in for the Open-Meteo forecast. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WeatherRefreshTest.ShanghaiGeocoder::class])
class WeatherRefreshTest {
    /** Every Geocoder the app makes answers one address (Robolectric's own answers per instance). */
    @Implements(Geocoder::class)
    class ShanghaiGeocoder {
        /**
         * Geocoder.isPresent is static, so its replacement sits in the companion with JvmStatic;
         * it always reports a geocoder as available.
         */
        companion object {
            @JvmStatic @Implementation
            fun isPresent() = true
        }

        /**
         * Only the listener form of getFromLocation is replaced; it answers at once with a single
         * Shanghai address, whatever the coordinates.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int, listener: Geocoder.GeocodeListener) {
            listener.onGeocode(mutableListOf(Address(Locale.ENGLISH).apply { locality = "Shanghai" }))
        }
    }

    @get:Rule val appState = AppStateRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before
    fun startForecastStandIn() {
        server.start()
        // server.url needs the server already started, because start is what picks the port.
        System.setProperty(WeatherRepository.FORECAST_URL_PROPERTY, server.url("/v1/forecast").toString())
    }

    @After
    fun stopForecastStandIn() {
        System.clearProperty(WeatherRepository.FORECAST_URL_PROPERTY)
        server.shutdown()
    }

    private fun answer(code: Int, body: String) {
        // Every request gets the same reply until answer is called again, so one call covers all
        // the refreshes that follow.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
        }
    }

    private fun placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix at 31.23, 121.47, stamped with the current time; the latitude shows up again
        // in the request query checked later.
        shadowOf(lm).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.23
                longitude = 121.47
                time = System.currentTimeMillis()
            },
        )
    }

    /** Runs DataStore work off the main thread while the main looper keeps running the app's. */
    private fun <T> stored(block: suspend UserRepository.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { UserRepository(app).block() }
        waitFor("preferences") { job.isCompleted }
        // await only runs after the job has completed, so runBlocking returns at once and rethrows
        // any failure of block.
        return runBlocking { job.await() }
    }

    /** Refreshes through the view model as the home header does; the header and stored theme. */
    private fun refresh(followLive: Boolean): Pair<HeaderWeatherUi, WeatherTheme> {
        // The follow flag is stored before the view model is built, so it is in place for this
        // refresh.
        stored { setWeatherHeaderFollowsActual(followLive) }
        val vm = MainViewModel(app)
        vm.refreshHeaderWeather()
        waitFor("weather") { !vm.headerWeather.value.isLoading }
        // The linked theme is written after the header shows the result.
        repeat(10) { waitFor("theme") { true }; Thread.sleep(20) }
        return vm.headerWeather.value to stored { weatherTheme.first() }
    }

    @Test
    fun refreshShowsTheForecastAndStoresTheLinkedThemeOnlyWhenFollowing() {
        placeDevice()
        answer(200, """{"current":{"temperature_2m":21.6,"weather_code":61,"is_day":1}}""")
        // 21.6 rounds to 22 in the label, and weather code 61 gives the rain label and the RAINY
        // theme.
        val (ui, theme) = refresh(followLive = true)
        assertEquals("22°C", ui.temperatureLabel)
        assertEquals("Shanghai", ui.cityLabel)
        assertEquals(app.getString(R.string.weather_wmo_rain), ui.conditionLabel)
        assertEquals("\uD83C\uDF27\uFE0F", ui.conditionEmoji)
        assertEquals(WeatherTheme.RAINY, theme)
        assertTrue(server.takeRequest().path!!.contains("latitude=31.23"))

        stored { setWeatherTheme(WeatherTheme.SUNNY) }
        // With following off, the stored SUNNY stays even though the server still reports rain.
        assertEquals(WeatherTheme.SUNNY, refresh(followLive = false).second)

        answer(200, """{"current":{"temperature_2m":-2,"weather_code":85,"is_day":1}}""")
        assertEquals(WeatherTheme.WINTER, refresh(followLive = true).second)
    }

    @Test
    fun httpErrorMissingDataAndNoPermissionEachShowTheirLabels() {
        // No location permission has been granted yet, so the refresh ends in the no-location
        // labels.
        val (noPermission, _) = refresh(followLive = true)
        assertEquals(app.getString(R.string.weather_err_no_loc_city), noPermission.cityLabel)
        assertEquals(app.getString(R.string.weather_err_no_loc_cond), noPermission.conditionLabel)

        placeDevice()
        answer(500, "")
        val (http, theme) = refresh(followLive = true)
        assertEquals(app.getString(R.string.weather_err_http_city), http.cityLabel)
        assertEquals(app.getString(R.string.weather_err_http_cond), http.conditionLabel)
        assertTrue(http.isError)
        // A failed fetch leaves the stored theme at SUNNY even with following on.
        assertEquals(WeatherTheme.SUNNY, theme)

        // A 200 reply without a current block gets the network labels, not the HTTP ones.
        answer(200, """{"hourly":{}}""")
        val (noCurrent, _) = refresh(followLive = true)
        assertEquals(app.getString(R.string.weather_err_network_city), noCurrent.cityLabel)
        assertEquals(app.getString(R.string.weather_err_network_cond), noCurrent.conditionLabel)
    }
}
