/*
 * Shows a share screen for the current month's summary, with a rendered image preview, the
 * plain-text summary, and two ways to send it. The summary comes from the view model's
 * shareMonthSummary flow. It is turned into text and into a bitmap, both from the same resources
 * obtained through withAppLocaleResources. The bitmap is built off the main thread, and the image
 * share button stays disabled until a bitmap exists. The text-only button uses a standard
 * ACTION_SEND chooser and does not depend on the bitmap.
 */
package me.brirenor.app.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.brirenor.app.R
import me.brirenor.app.locale.withAppLocaleResources
import me.brirenor.app.share.ShareIntentHelper
import me.brirenor.app.share.buildSharePlainText
import me.brirenor.app.ui.theme.cream
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel

@Composable
fun ShareScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back and the toolbar icon both call the same callback, so both leave the screen the
    // same way.
    BackHandler(onBack = onNavigateBack)
    val context = LocalContext.current
    val previewData by viewModel.shareMonthSummary.collectAsState()
    // Keyed on context, so these resources are fetched once per context rather than on every
    // recomposition. The summary text and the bitmap both use them, so they stay in the same
    // language.
    val previewResources = remember(context) {
        context.applicationContext.withAppLocaleResources().resources
    }
    // This is recomputed only when the summary data or the resources change.
    val summaryText = remember(previewData, previewResources) {
        previewData.buildSharePlainText(previewResources)
    }
    // Starts true so the image share button is disabled until the first bitmap has been produced.
    var isGeneratingPreview by remember { mutableStateOf(true) }
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // When either key changes, the running build is cancelled and a new one starts, so the preview
    // always matches the latest summary.
    LaunchedEffect(previewData, previewResources) {
        isGeneratingPreview = true
        // Rendering runs on the Default dispatcher to keep the UI thread free. The result is
        // assigned back in the effect's own context.
        previewBitmap = withContext(Dispatchers.Default) {
            buildPreviewBitmap(previewResources, previewData)
        }
        // If the effect is cancelled before this line, the next launch sets the flag to true
        // again, so it is never left stale.
        isGeneratingPreview = false
    }

    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(
            title = { ShareScreenTitle() },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    ShareBackIcon()
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = cream),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.share_intro_body),
                color = lightBrown,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                // Receives both flags so it can show a loading state before a bitmap exists.
                ShareCardContent(
                    isGeneratingPreview = isGeneratingPreview,
                    previewBitmap = previewBitmap,
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                // Shows the exact text that either share button sends.
                ShareCardText(summaryText)
            }

            // Sends the rendered bitmap together with the summary text. The null check in onClick
            // repeats the enabled condition, so a click never passes a null bitmap.
            Button(
                onClick = {
                    previewBitmap?.let { bitmap ->
                        ShareIntentHelper.shareBitmapWithText(context, bitmap, summaryText)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isGeneratingPreview && previewBitmap != null,
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(containerColor = softGreen),
            ) {
                ShareButtonContent()
            }

            // Text-only share works while the preview is still generating, because it needs only
            // summaryText.
            OutlinedButton(
                onClick = {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, summaryText)
                    }
                    val chooser = Intent.createChooser(
                        sendIntent,
                        context.applicationContext.withAppLocaleResources().getString(R.string.share_chooser_text),
                    )
                    context.startActivity(chooser)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = MaterialTheme.shapes.large,
            ) {
                ShareOutlinedButtonContent()
            }

            Text(
                text = stringResource(R.string.share_footer_note),
                color = lightBrown.copy(alpha = 0.75f),
                fontSize = 12.sp,
            )
        }
    }
}
