/*
 * Renders the check-in timer row and loads the photo thumbnail shown inside it. The caller owns
 * all state. TimerCard only displays the duration in seconds, the running flag and the optional
 * photo path, and reports taps through its callbacks. When a path is present, CapturePreview
 * decodes that file on the IO dispatcher through decodeSampledBitmap. That function opens the
 * stream twice: once to read the picture's size, then again to decode it at a smaller power-of-two
 * scale.
 */
package me.brirenor.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.brirenor.app.R
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.ui.theme.warmYellow

/** Seconds as mm:ss; the two-hour cap shows as 120:00. */
internal fun formatTimerDuration(seconds: Int): String =
    "%02d:%02d".format(seconds / 60, seconds % 60)

/**
 * Timer of the check-in sheet: the time (a tap opens the duration dialog), the camera control with
 * the pending photo's preview when [capturePreview] holds its path, and start / pause.
 */
@Composable
fun TimerCard(
    duration: Int,
    isTimerRunning: Boolean,
    onToggleTimer: () -> Unit,
    onDurationClick: () -> Unit,
    onRequestCamera: () -> Unit,
    capturePreview: String?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.checkin_duration),
                    fontSize = 13.sp,
                    color = lightBrown,
                )
                // The clip comes before clickable, so the tap ripple stays inside the rounded
                // corners of the time text.
                Text(
                    text = formatTimerDuration(duration),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onDurationClick),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    color = coffee,
                )
            }
            // The thumbnail only appears once a photo is pending. Both it and the camera button
            // call onRequestCamera, so tapping either one takes a new photo.
            if (capturePreview != null) {
                CapturePreview(path = capturePreview, onClick = onRequestCamera)
            }
            IconButton(onClick = onRequestCamera) {
                Icon(
                    imageVector = Icons.Filled.PhotoCamera,
                    contentDescription = stringResource(R.string.take_photo),
                    tint = lightBrown,
                )
            }
            // One circular button handles both start and pause. While the timer runs, it shows
            // pause on warmYellow with coffee-coloured content; otherwise it shows play on
            // softGreen with white content.
            Surface(
                onClick = onToggleTimer,
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = if (isTimerRunning) warmYellow else softGreen,
                contentColor = if (isTimerRunning) coffee else Color.White,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (isTimerRunning) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(
                            if (isTimerRunning) R.string.cd_pause else R.string.cd_play_start,
                        ),
                        modifier = Modifier.size(32.dp),
                    )
                }
            }
        }
    }
}

/** Thumbnail of the pending photo, decoded off the main thread; a tap takes another photo. */
@Composable
private fun CapturePreview(path: String, onClick: () -> Unit) {
    // The path is the produceState key, so a new path cancels any decode still running and starts
    // a fresh one. Until the decode finishes, the value stays null and the box below is empty.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, path) {
        // A file that cannot be read leaves the box empty, as decodeFile would by returning null.
        value = withContext(Dispatchers.IO) {
            // The 256-pixel floor is larger than the 48 dp box on common screen densities, so the
            // image is cropped down rather than stretched up.
            runCatching { decodeSampledBitmap(256) { File(path).inputStream() }?.asImageBitmap() }.getOrNull()
        }
    }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(lightBrown.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
    ) {
        // Nothing is drawn over the tinted background until a bitmap exists, so a failed decode
        // leaves the tint showing.
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = stringResource(R.string.cd_checkin_photo_preview),
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Decodes the picture that [open] reads, sampled down by powers of two while its longer side stays
 * at least [maxSide] pixels, rather than at the camera's full resolution. Blocking.
 */
internal fun decodeSampledBitmap(maxSide: Int, open: () -> InputStream?): Bitmap? {
    // With inJustDecodeBounds set, the first pass only fills in outWidth and outHeight; it does
    // not allocate any pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The first stream is used up by the bounds pass. That is why open is called again below to
    // get a fresh stream for the real decode.
    open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The loop keeps doubling the sample while the next halving would still leave the longer side
    // at or above maxSide. For a 4000×3000 picture and maxSide 256, the checks are 2000, 1000 and
    // 500, which all pass, so sample reaches 8; the next check, 250, fails. The result is decoded
    // at 500×375. If the bounds pass read nothing, the sizes are not positive, so the loop never
    // runs and sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // This returns null when open gives no stream or when BitmapFactory cannot decode the data.
    return open()?.use { BitmapFactory.decodeStream(it, null, options) }
}
