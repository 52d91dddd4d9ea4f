/*
 * Shows a bottom sheet for choosing the header's weather theme and whether it follows the live
 * weather, and reads a picked picture into a size-bounded bitmap. The sheet keeps no state of its
 * own: the highlighted tile and the switch come from [current] and [followsActual], so a tap only
 * shows its effect once the caller passes the new values back in. Taps on ordinary tiles go
 * straight to [onPickTheme]. A tap on the custom tile goes through the system content picker,
 * which returns a Uri to [onCustomImage]. decodeScaledBitmap is a separate blocking helper that
 * turns such a Uri into a bitmap.
 */
package me.brirenor.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.brirenor.app.R
import me.brirenor.app.data.model.WeatherTheme
import me.brirenor.app.data.model.shortLabelRes
import me.brirenor.app.ui.components.decodeSampledBitmap
import me.brirenor.app.ui.components.headerColors
import me.brirenor.app.ui.components.headerContentColor
import me.brirenor.app.ui.theme.Coffee
import me.brirenor.app.ui.theme.LightBrown
import me.brirenor.app.ui.theme.SoftGreen
import me.brirenor.app.ui.theme.WarmOrange

/**
 * The header theme selector: the follow-live switch, then every theme as a tile. A theme tile
 * calls [onPickTheme]; the custom tile opens the gallery and hands the picked image to
 * [onCustomImage] instead, since picking the custom theme alone would leave it without a picture.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WeatherSelectorSheet(
    current: WeatherTheme,
    followsActual: Boolean,
    onPickTheme: (WeatherTheme) -> Unit,
    onCustomImage: (Uri) -> Unit,
    onFollowChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // GetContent yields null when the user leaves the picker without choosing, and the let then
    // skips the callback, so cancelling changes nothing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onCustomImage) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp).testTag("weather_selector")) {
            Text(stringResource(R.string.weather_sheet_title), color = Coffee, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // The whole row is the toggle, so tapping the text also flips it; onFollowChange
            // receives the negation of followsActual.
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(followsActual, role = Role.Switch, onValueChange = onFollowChange)
                    .testTag("weather_follow_live"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted text column takes all width the switch leaves, which pushes the
                // switch to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.weather_follow_live), color = Coffee, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.weather_follow_live_desc), color = LightBrown, fontSize = 12.sp)
                }
                Spacer(Modifier.width(12.dp))
                // A null onCheckedChange makes the Switch display only, so a tap is handled once
                // by the row and accessibility sees a single control.
                Switch(checked = followsActual, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = SoftGreen))
            }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.weather_theme), color = LightBrown, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Entries are laid out three to a row in declaration order; the last row holds the
            // remainder, for example seven entries give rows of 3, 3 and 1.
            WeatherTheme.entries.chunked(3).forEach { row ->
                Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { theme ->
                        ThemeTile(theme, selected = theme == current, Modifier.weight(1f)) {
                            // The custom theme is never passed to onPickTheme from here; it only
                            // becomes active through the image callback.
                            if (theme == WeatherTheme.CUSTOM) gallery.launch("image/*") else onPickTheme(theme)
                        }
                    }
                }
            }
            Text(
                stringResource(R.string.weather_custom_desc) + " · " + stringResource(R.string.weather_custom_upload_desc),
                color = LightBrown, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one theme as a rounded tile on the theme's own header gradient, with the label in the
 * theme's header content color so it stays readable on that gradient.
 */
@Composable
private fun ThemeTile(theme: WeatherTheme, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .aspectRatio(1.2f)
            .clip(shape)
            .background(Brush.verticalGradient(theme.headerColors()))
            .border(if (selected) 3.dp else 0.dp, if (selected) WarmOrange else Color.Transparent, shape)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .testTag("weather_theme_${theme.key}")
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(theme.emoji, fontSize = 24.sp)
        Text(stringResource(theme.shortLabelRes()), color = theme.headerContentColor(), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Reads the picked picture, sampled down so its longer side is at most [maxSide] pixels; null if it
 * cannot be read. Blocking: call it off the main thread.
 */
internal fun decodeScaledBitmap(context: Context, uri: Uri, maxSide: Int = 1280): Bitmap? = runCatching {
    // A null from the sampled decode leaves the function at once with null; because runCatching is
    // inline, this return exits decodeScaledBitmap itself, and anything thrown while opening or
    // decoding also ends as null.
    val bitmap = decodeSampledBitmap(maxSide) { context.contentResolver.openInputStream(uri) } ?: return null
    val longer = maxOf(bitmap.width, bitmap.height)
    // If sampling alone has met the bound, the bitmap is returned without a second scaling pass.
    if (longer <= maxSide) return bitmap
    // Example: a sample of 1500 by 1000 gives a scale of 1280 / 1500, about 0.853, and an output
    // of 1280 by 853.
    val scale = maxSide.toFloat() / longer
    // The floor of one pixel keeps very thin pictures valid, for example a height of 1 times 0.853
    // truncates to 0 and is raised to 1.
    Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
}.getOrNull()
