/*
 * Turns the device's location into the header weather line. refreshForContext gets coordinates
 * from a recent cached fix or a one-shot location request. fetchOpenMeteo then queries the
 * Open-Meteo forecast endpoint, maps the current WMO weather code to a WeatherTheme and to emoji
 * plus a localized label, and reverse-geocodes a city name. The failure paths handled here (no
 * coordinates, HTTP status, empty body, parse or network errors) return a HeaderWeatherUi with a
 * dash placeholder temperature, localized error texts, isError set and a null theme, rather than
 * throwing. The only instance state is one OkHttpClient reused across calls.
 */
package me.brirenor.app.data.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.brirenor.app.R
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.locale.withAppLocaleResources
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Coarse mapping for the linked theme. Code 0 and codes 1–3 depend on isDay, while 45 and 48 give
 * CLOUDY. The ranges 51–67, 80–82 and 95–99 give RAINY, and 71–77, 85 and 86 give WINTER. Any
 * unlisted code gives SUNNY by day or NIGHT by night. For example, code 2 at night gives NIGHT,
 * but code 45 at night still gives CLOUDY.
 */
fun mapWmoCodeToWeatherTheme(code: Int, isDay: Boolean): WeatherTheme = when {
    code == 0 -> if (isDay) WeatherTheme.SUNNY else WeatherTheme.NIGHT
    code in 1..3 -> if (isDay) WeatherTheme.CLOUDY else WeatherTheme.NIGHT
    code == 45 || code == 48 -> WeatherTheme.CLOUDY
    code in 51..67 -> WeatherTheme.RAINY
    code in 71..77 -> WeatherTheme.WINTER
    code in 80..82 -> WeatherTheme.RAINY
    code == 85 || code == 86 -> WeatherTheme.WINTER
    code in 95..99 -> WeatherTheme.RAINY
    else -> if (isDay) WeatherTheme.SUNNY else WeatherTheme.NIGHT
}

/**
 * Picks the emoji pair and label for a code, reading labels from the given resources so they
 * follow whatever locale those resources carry. Only codes 0, 1 and 2 vary with isDay here.
 * Grouped codes share one entry, such as 45 and 48 both using the fog label. Codes outside the
 * listed set, such as 52 or 100, get the day or night fallback entry.
 */
fun wmoCodeToConditionDisplay(
    resources: Resources,
    code: Int,
    isDay: Boolean,
): WmoConditionDisplay = when (code) {
    0 -> if (isDay) {
        WmoConditionDisplay("\u2600\uFE0F", null, resources.getString(R.string.weather_wmo_clear_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", "\u2728", resources.getString(R.string.weather_wmo_clear_night))
    }
    1 -> if (isDay) {
        WmoConditionDisplay("\uD83C\uDF24\uFE0F", null, resources.getString(R.string.weather_wmo_mostly_clear_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", "\u2601\uFE0F", resources.getString(R.string.weather_wmo_mostly_clear_night))
    }
    2 -> if (isDay) {
        WmoConditionDisplay("\u26C5", null, resources.getString(R.string.weather_wmo_partly_cloudy_day))
    } else {
        WmoConditionDisplay("\u2601\uFE0F", "\uD83C\uDF19", resources.getString(R.string.weather_wmo_partly_cloudy_night))
    }
    3 -> WmoConditionDisplay("\u2601\uFE0F", null, resources.getString(R.string.weather_wmo_overcast))
    45, 48 -> WmoConditionDisplay("\uD83C\uDF2B\uFE0F", null, resources.getString(R.string.weather_wmo_fog))
    51, 53, 55 -> WmoConditionDisplay("\uD83C\uDF26\uFE0F", "\uD83D\uDCA7", resources.getString(R.string.weather_wmo_drizzle))
    61, 63, 65 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", null, resources.getString(R.string.weather_wmo_rain))
    56, 57 -> WmoConditionDisplay("\uD83C\uDF28\uFE0F", null, resources.getString(R.string.weather_wmo_freezing_rain_light))
    66, 67 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", "\u2744\uFE0F", resources.getString(R.string.weather_wmo_freezing_rain_heavy))
    71, 73, 75, 77 -> WmoConditionDisplay("\u2744\uFE0F", null, resources.getString(R.string.weather_wmo_snow))
    80, 81, 82 -> WmoConditionDisplay("\uD83C\uDF27\uFE0F", "\u2614", resources.getString(R.string.weather_wmo_rain_showers))
    85, 86 -> WmoConditionDisplay("\uD83C\uDF28\uFE0F", null, resources.getString(R.string.weather_wmo_snow_showers))
    95 -> WmoConditionDisplay("\u26C8\uFE0F", null, resources.getString(R.string.weather_wmo_thunderstorm))
    96, 99 -> WmoConditionDisplay("\u26C8\uFE0F", "\uD83E\uDDCA", resources.getString(R.string.weather_wmo_thunderstorm_hail))
    else -> if (isDay) {
        WmoConditionDisplay("\uD83C\uDF24\uFE0F", null, resources.getString(R.string.weather_wmo_fallback_day))
    } else {
        WmoConditionDisplay("\uD83C\uDF19", null, resources.getString(R.string.weather_wmo_fallback_night))
    }
}

class WeatherRepository {
    companion object {
        /**
         * The query string is appended directly in fetchOpenMeteo, so this base must carry no
         * query of its own.
         */
        const val FORECAST_URL = "https://api.open-meteo.com/v1/forecast"

        /** System property that points the forecast at another server, such as a local stand-in. */
        const val FORECAST_URL_PROPERTY = "me.brirenor.app.forecastUrl"
    }

    /**
     * These limits bound how long the blocking execute in fetchOpenMeteo can hang. A timeout
     * surfaces as an exception caught there and reported as a network error.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The whole refresh runs on Dispatchers.IO because the HTTP call and the pre-Android 13
     * geocoder path block the calling thread.
     */
    suspend fun refreshForContext(context: Context): WeatherRefreshResult = withContext(Dispatchers.IO) {
        // Strings and the geocoder locale come from the context returned by
        // withAppLocaleResources, while permission checks and the location service use the
        // caller's context.
        val resCtx = context.applicationContext.withAppLocaleResources()
        // Null coordinates, from missing permission or no usable fix, return an error header and
        // no theme without any network call.
        val coords = resolveCoordinates(context) ?: return@withContext WeatherRefreshResult(
            HeaderWeatherUi(
                resCtx.getString(R.string.dash_placeholder),
                resCtx.getString(R.string.weather_err_no_loc_city),
                "",
                null,
                resCtx.getString(R.string.weather_err_no_loc_cond),
                false,
                true,
            ),
            null,
        )
        // first is latitude and second is longitude, as built in resolveCoordinates.
        fetchOpenMeteo(coords.first, coords.second, resCtx)
    }

    /**
     * Does blocking network I/O on the calling thread, so it must be called off the main thread,
     * as refreshForContext does. It takes raw coordinates and a localized context, so it needs no
     * location access of its own.
     */
    internal suspend fun fetchOpenMeteo(
        latitude: Double,
        longitude: Double,
        resCtx: Context,
    ): WeatherRefreshResult {
        val res = resCtx.resources
        try {
            val base = System.getProperty(FORECAST_URL_PROPERTY) ?: FORECAST_URL
            // Coordinates use Double's default formatting: 31.23 and 121.47 give
            // latitude=31.23&longitude=121.47. The current block requests only the temperature,
            // weather code and day flag read below.
            val url =
                "$base?latitude=$latitude&longitude=$longitude&current=temperature_2m,weather_code,is_day"
            val req = Request.Builder().url(url).build()
            // use closes the response on every exit, including the early returns inside the block.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return WeatherRefreshResult(
                        HeaderWeatherUi(
                            resCtx.getString(R.string.dash_placeholder),
                            resCtx.getString(R.string.weather_err_http_city),
                            "",
                            null,
                            resCtx.getString(R.string.weather_err_http_cond),
                            false,
                            true,
                        ),
                        null,
                    )
                }
                // A missing body yields the no-data texts; otherwise the whole body is read into
                // memory as one string.
                val body = resp.body?.string() ?: return WeatherRefreshResult(
                    HeaderWeatherUi(
                        resCtx.getString(R.string.dash_placeholder),
                        resCtx.getString(R.string.weather_err_no_data_city),
                        "",
                        null,
                        resCtx.getString(R.string.weather_err_no_data_cond),
                        false,
                        true,
                    ),
                    null,
                )
                // getJSONObject, getDouble and getInt throw if the current block or those fields
                // are missing, and the outer catch turns that into the network error result.
                val root = JSONObject(body)
                val current = root.getJSONObject("current")
                val temperature = current.getDouble("temperature_2m")
                val code = current.getInt("weather_code")
                // A missing is_day counts as day; any non-zero value is day and only 0 is night.
                val isDay = current.optInt("is_day", 1) != 0
                val theme = mapWmoCodeToWeatherTheme(code, isDay)
                val conditionDisplay = wmoCodeToConditionDisplay(res, code, isDay)
                // Reverse geocoding runs only after a successful parse, and its failures fall back
                // to the local city label inside resolveCityName instead of failing the whole
                // result.
                val cityName = resolveCityName(resCtx, latitude, longitude)
                // Temperature is rounded to the nearest whole degree, so 21.6 gives 22°C and -0.4
                // gives 0°C. The theme comes from the same code and day flag as the labels.
                return WeatherRefreshResult(
                    HeaderWeatherUi(
                        "${temperature.roundToInt()}°C",
                        cityName,
                        conditionDisplay.primaryEmoji,
                        conditionDisplay.secondaryEmoji,
                        conditionDisplay.shortLabel,
                        false,
                        false,
                    ),
                    theme,
                )
            }
        } catch (_: Exception) {
            // Every exception from the request, parsing or response handling lands here and is
            // shown as a network error, whatever its actual cause.
            return WeatherRefreshResult(
                HeaderWeatherUi(
                    resCtx.getString(R.string.dash_placeholder),
                    resCtx.getString(R.string.weather_err_network_city),
                    "",
                    null,
                    resCtx.getString(R.string.weather_err_network_cond),
                    false,
                    true,
                ),
                null,
            )
        }
    }

    /**
     * Returns a display name for the coordinates. It falls back to the localized local-city label
     * when no geocoder is present, the lookup fails or no usable address comes back.
     */
    private suspend fun resolveCityName(localizedContext: Context, lat: Double, lon: Double): String {
        val res = localizedContext.resources
        val fallback = res.getString(R.string.weather_city_local)
        if (!Geocoder.isPresent()) return fallback
        val locales = localizedContext.resources.configuration.locales
        // The geocoder uses the first locale of the localized configuration, so place names match
        // the app language; the system default is used only when that list is empty.
        val locale =
            if (locales.size() > 0) {
                locales[0]
            } else {
                Locale.getDefault()
            }
        val geocoder = Geocoder(localizedContext, locale)
        try {
            // Android 13 and later use the asynchronous listener API bridged into a suspension.
            // Older versions call the deprecated synchronous method, which blocks the current
            // thread.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Up to five addresses are requested; pickCity reads the first one.
                suspendCancellableCoroutine { cont ->
                    geocoder.getFromLocation(
                        lat,
                        lon,
                        5,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                // The isActive check skips resuming a continuation that is already
                                // cancelled or completed.
                                if (!cont.isActive) return
                                cont.resume(pickCity(res, addresses))
                            }

                            // A geocoder error resolves to the fallback label instead of throwing.
                            override fun onError(errorMessage: String?) {
                                if (!cont.isActive) return
                                cont.resume(fallback)
                            }
                        },
                    )
                }
            } else {
                // A null result from the legacy call is treated as no addresses, which pickCity
                // maps to the fallback label.
                @Suppress("DEPRECATION")
                pickCity(res, geocoder.getFromLocation(lat, lon, 5) ?: emptyList())
            }
        } catch (_: Exception) {
            // Covers exceptions from constructing the Geocoder and from the lookup calls, such as
            // I/O failures of the legacy method.
            return fallback
        }
    }

    /**
     * Prefers locality, then subLocality, then adminArea of the first address, treating blank
     * strings as absent. For example, an address with a blank locality and no subLocality but an
     * adminArea gives the adminArea. An empty list, or an address lacking all three, gives the
     * local-city label.
     */
    internal fun pickCity(resources: Resources, addresses: List<Address>): String {
        val address = addresses.firstOrNull() ?: return resources.getString(R.string.weather_city_local)
        val locality = address.locality?.takeIf { it.isNotBlank() }
        if (locality != null) return locality
        return address.subLocality?.takeIf { it.isNotBlank() }
            ?: address.adminArea?.takeIf { it.isNotBlank() }
            ?: resources.getString(R.string.weather_city_local)
    }

    /** Prefer a cached fix under 30 min old, then request a one-shot update, falling back to the older cached fix. */
    internal suspend fun resolveCoordinates(context: Context): Pair<Double, Double>? {
        val coarse =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val fine =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either coarse or fine permission is enough; with neither, the method returns null
        // without touching the location service.
        if (!coarse && !fine) {
            return null
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        // Last-known fixes from the network, GPS and passive providers are compared, and the
        // newest by timestamp wins; disabled providers are skipped.
        for (name in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            // Exceptions are handled per provider, such as a permission error for a provider the
            // granted permission does not cover, so the remaining providers are still tried.
            try {
                if (!lm.isProviderEnabled(name)) continue
                @Suppress("DEPRECATION")
                val loc = lm.getLastKnownLocation(name) ?: continue
                // A fix at exactly 0,0 is discarded as unusable.
                if (loc.latitude == 0.0 && loc.longitude == 0.0) continue
                if (best == null || loc.time > best.time) best = loc
            } catch (_: Exception) {
                // ignore broken provider
            }
        }
        best?.let { loc ->
            val age = System.currentTimeMillis() - loc.time
            // 30 * 60 * 1000 is 1,800,000 ms. A 10-minute-old fix (600,000 ms) is used directly. A
            // 45-minute-old fix, or one timestamped in the future (negative age), moves on to a
            // fresh request.
            if (age in 0 until 30 * 60 * 1000L) {
                return loc.latitude to loc.longitude
            }
        }
        // A fresh one-shot fix wins over the stale cache. The older cached fix is used only if the
        // request returns null, from no enabled provider, a timeout or a request error. Null is
        // returned when there was no cached fix either.
        requestSingleLocationUpdate(lm)?.let { return it }
        return best?.let { it.latitude to it.longitude }
    }

    /**
     * The passive provider is not used here. Network is preferred over GPS, and with neither
     * enabled the method returns null at once.
     */
    private suspend fun requestSingleLocationUpdate(lm: LocationManager): Pair<Double, Double>? {
        val provider =
            when {
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> return null
            }
        // After 18 seconds without a fix, the timeout cancels the suspension, the cancellation
        // handler removes the listener, and null is returned.
        return withTimeoutOrNull(18_000L) {
            suspendCancellableCoroutine<Pair<Double, Double>?> { cont ->
                val listener =
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Updates are removed on the first fix so only one result is
                            // delivered, even though the listener was registered for repeated
                            // updates.
                            lm.removeUpdates(this)
                            if (cont.isActive) cont.resume(location.latitude to location.longitude)
                        }

                        // These callbacks do nothing, so provider changes do not end the wait;
                        // only a fix, a request error or the timeout does.
                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                        @Deprecated("Deprecated in Java")
                        override fun onProviderEnabled(provider: String) {}

                        @Deprecated("Deprecated in Java")
                        override fun onProviderDisabled(provider: String) {}
                    }
                try {
                    // Callbacks run on the main looper, so a fix arrives even when this coroutine
                    // is on an IO thread without a looper. A 1000 ms interval with zero minimum
                    // distance accepts the first reported position.
                    lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
                    // The cancellation handler is registered only after a successful request, so a
                    // failed request leaves no listener to remove.
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                } catch (_: Exception) {
                    // A request failure, such as a missing permission for the chosen provider,
                    // resumes with null so the caller falls back to the cached fix.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }
}
