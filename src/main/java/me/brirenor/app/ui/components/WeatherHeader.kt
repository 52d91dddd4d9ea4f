/*
 * Builds the home header and the location-permission flow behind its weather refresh.
 * rememberLocationWeatherRefresh returns one stable lambda. That lambda either refreshes right
 * away or launches the system permission request. The request result then calls either the refresh
 * callback or the denied callback, which comes from LocalOnHeaderWeatherDenied. Each WeatherTheme
 * maps to a gradient and a text colour. For the CUSTOM theme, a base64 image is decoded off the
 * main thread and drawn over the gradient under a darkening scrim, and all text turns white.
 */
package me.brirenor.app.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.brirenor.app.R
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.model.headerSecondaryDecorEmoji
import me.brirenor.app.data.model.shortLabelRes
import me.brirenor.app.ui.theme.Coffee
import me.brirenor.app.ui.theme.HeaderSkyBottom
import me.brirenor.app.ui.theme.HeaderSkyMid
import me.brirenor.app.ui.theme.HeaderSkyTop
import me.brirenor.app.ui.theme.WarmOrange

/**
 * What a refused location permission does. [WeatherHeader]'s signature has only the refresh
 * callback, so the screen that hosts it provides this (the home screen: the view model's
 * applyHeaderWeatherDenied). The default does nothing.
 */
val LocalOnHeaderWeatherDenied = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Coarse and fine location are always requested together, and the code treats either grant as
 * enough.
 */
private val LocationPermissions = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

/**
 * This returns true when at least one of the two permissions is already granted. In that case the
 * refresh runs without showing a prompt.
 */
internal fun hasLocationPermission(context: Context): Boolean = LocationPermissions.any {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
}

/**
 * A weather refresh that asks for location first: with coarse or fine location already granted it
 * calls [onRefresh] at once; otherwise it asks, then calls [onRefresh] when either is granted and
 * [onDenied] when both are refused.
 */
@Composable
fun rememberLocationWeatherRefresh(onRefresh: () -> Unit, onDenied: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // rememberUpdatedState lets the launcher callback, which is registered once, always call the
    // newest onRefresh and onDenied, even after recomposition passes in new lambdas.
    val refresh by rememberUpdatedState(onRefresh)
    val denied by rememberUpdatedState(onDenied)
    // If the request is dismissed without an answer, the grants map can be empty; any on an empty
    // map is false, so that case counts as denied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) refresh() else denied()
    }
    // The result is remembered on the context and the launcher, so callers get the same lambda
    // across recompositions. Permission is checked again on every tap, not cached.
    return remember(context, launcher) {
        { if (hasLocationPermission(context)) refresh() else launcher.launch(LocationPermissions) }
    }
}

/** Top and bottom colours of each theme's header sky. */
fun WeatherTheme.headerColors(): List<Color> = when (this) {
    // Each sunny-through-winter theme uses a two-stop gradient from top to bottom.
    WeatherTheme.SUNNY -> listOf(Color(0xFFFFD56B), Color(0xFFFFF2D1))
    WeatherTheme.CLOUDY -> listOf(HeaderSkyTop, HeaderSkyMid, HeaderSkyBottom)
    WeatherTheme.RAINY -> listOf(Color(0xFF8FA8BF), Color(0xFFD7E1EA))
    WeatherTheme.NIGHT -> listOf(Color(0xFF2C3E66), Color(0xFF6B7BA8))
    WeatherTheme.SPRING -> listOf(Color(0xFFFFC6D9), Color(0xFFE8F8E0))
    WeatherTheme.SUMMER -> listOf(Color(0xFF7FD6FF), Color(0xFFFFF1B8))
    WeatherTheme.AUTUMN -> listOf(Color(0xFFF4B183), Color(0xFFFFE8CC))
    WeatherTheme.WINTER -> listOf(Color(0xFFCFE3F5), Color(0xFFF4F9FF))
    // CUSTOM uses the same three-stop sky as CLOUDY. It shows while the custom image is blank,
    // still decoding or undecodable.
    WeatherTheme.CUSTOM -> listOf(HeaderSkyTop, HeaderSkyMid, HeaderSkyBottom)
}

/** Text colour that reads on the theme's sky: light on the night sky, coffee elsewhere. */
fun WeatherTheme.headerContentColor(): Color = if (this == WeatherTheme.NIGHT) Color.White else Coffee

/** The stored custom background (base64 JPEG) decoded off the main thread; null while blank, loading or undecodable. */
@Composable
internal fun rememberCustomBackground(customBg: String): ImageBitmap? {
    // The produceState is keyed on the stored string, so changing the background restarts the
    // decode. The previous bitmap is kept until the new result arrives.
    val bitmap by produceState<ImageBitmap?>(null, customBg) {
        // A blank string skips the background work entirely. Decoding runs on Dispatchers.Default
        // because it is CPU work, not I/O.
        value = if (customBg.isBlank()) null else withContext(Dispatchers.Default) {
            // runCatching absorbs the exception Base64.decode throws on malformed input. Bytes
            // that are not an image make decodeByteArray return null, so both failures end as
            // null.
            runCatching {
                val bytes = Base64.decode(customBg, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    return bitmap
}

/**
 * Home header: the theme's sky (or the custom background image under a scrim), the place (a tap
 * refreshes the weather, asking for location first), the condition emoji, temperature and label,
 * a spinner while loading, the nickname and the streak. The palette button opens the selector.
 * An empty condition emoji (loading or an error) shows the theme's own emoji instead.
 */
@Composable
fun WeatherHeader(
    theme: WeatherTheme,
    customBg: String,
    temperatureLabel: String,
    cityLabel: String,
    conditionEmoji: String,
    conditionSecondaryEmoji: String?,
    conditionLabel: String,
    followsActual: Boolean,
    onRefreshWeather: () -> Unit,
    isLoading: Boolean,
    streak: Int,
    nickname: String,
    onOpenSelector: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the CUSTOM theme looks up an image; every other theme goes straight to its gradient.
    val image = if (theme == WeatherTheme.CUSTOM) rememberCustomBackground(customBg) else null
    // White is used over the image because the scrim drawn below darkens it. Without an image, the
    // theme chooses the colour: white at night, coffee otherwise.
    val content = if (image != null) Color.White else theme.headerContentColor()
    // The denied action is read from the composition local, so the screen that hosts the header
    // decides what a refused permission does.
    val refresh = rememberLocationWeatherRefresh(onRefreshWeather, LocalOnHeaderWeatherDenied.current)
    // The date is read on each composition, so the day label only updates when the header
    // recomposes.
    val today = LocalDate.now()

    // The gradient is always painted first. The custom image, when present, covers it, and while
    // the image loads the sky shows through.
    Box(
        modifier
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(Brush.verticalGradient(theme.headerColors()))
            .testTag("weather_header"),
    ) {
        // The scrim darkens the top and bottom more than the middle, so the white text stays
        // readable on any photo.
        if (image != null) {
            Image(image, contentDescription = null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Box(
                Modifier
                    .matchParentSize()
                    .background(Brush.verticalGradient(listOf(Color(0x66000000), Color(0x22000000), Color(0x77000000)))),
            )
        }
        Column(
            Modifier
                .statusBarsPadding()
                .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the place pill shrink to fit its text. The spacer
                // after it takes the remaining width, which keeps the palette button at the right
                // edge. A long city name ellipsizes instead of pushing the button out.
                Row(
                    Modifier
                        .weight(1f, fill = false)
                        .clip(RoundedCornerShape(50))
                        .background(content.copy(alpha = 0.12f))
                        .clickable(onClickLabel = stringResource(R.string.cd_weather_location_tap), onClick = refresh)
                        .testTag("weather_place")
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.LocationOn, contentDescription = null, Modifier.size(16.dp), tint = content)
                    Spacer(Modifier.width(4.dp))
                    Text(cityLabel, color = content, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A still hourglass rather than a spinner: an endless animation would keep the
                    // main looper busy for as long as the header waits (e.g. under Robolectric).
                    if (isLoading) Text(" ⏳", fontSize = 12.sp, modifier = Modifier.testTag("weather_loading"))
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onOpenSelector) {
                    Icon(Icons.Outlined.Palette, contentDescription = stringResource(R.string.cd_switch_theme), tint = content)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the condition emoji is empty, both the main and the secondary emoji come
                // from the theme. Otherwise both come from the condition, and a null secondary
                // hides the small emoji.
                val emoji = conditionEmoji.ifEmpty { theme.emoji }
                val secondary = if (conditionEmoji.isEmpty()) theme.headerSecondaryDecorEmoji() else conditionSecondaryEmoji
                Text(emoji, fontSize = 48.sp)
                // The bottom padding raises the small emoji so it sits beside the upper part of
                // the large one.
                if (secondary != null) Text(secondary, fontSize = 22.sp, modifier = Modifier.padding(bottom = 24.dp))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(temperatureLabel, color = content, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                    // An empty condition label falls back to the theme's short label, matching the
                    // emoji fallback above.
                    val label = conditionLabel.ifEmpty { stringResource(theme.shortLabelRes()) }
                    Text(label, color = content.copy(alpha = 0.85f), fontSize = 14.sp, maxLines = 2)
                }
            }
            Spacer(Modifier.height(14.dp))
            // The last segment reads as live weather when the theme follows actual conditions, and
            // as the theme's own label otherwise.
            Text(
                stringResource(R.string.home_today) + " · " + stringResource(R.string.header_month_day, today.monthValue, today.dayOfMonth) +
                    " · " + stringResource(if (followsActual) R.string.weather_follow_live else theme.shortLabelRes()),
                color = content.copy(alpha = 0.8f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(nickname, color = content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The streak number stands out in WarmOrange only on coffee-coloured text. On white
            // text, over the night sky or an image, it stays white.
            val streakColor = if (content == Coffee) WarmOrange else content
            Text(
                buildAnnotatedString {
                    // The sentence is built from three string resources, and only the number gets
                    // the larger bold span.
                    append(stringResource(R.string.home_streak) + " ")
                    withStyle(SpanStyle(color = streakColor, fontWeight = FontWeight.Bold, fontSize = 20.sp)) { append(streak.toString()) }
                    append(" " + stringResource(R.string.home_streak_middle) + " " + stringResource(R.string.home_streak_suffix))
                },
                color = content.copy(alpha = 0.9f),
                fontSize = 14.sp,
            )
        }
    }
}
