/*
 * Sends share intents through the system chooser. shareBitmapWithText writes the bitmap as a PNG
 * under the cache directory and exposes it through a FileProvider content URI. It sends that
 * image, the plain text, and a read grant in one ACTION_SEND. sharePlainText sends text only.
 */
package me.brirenor.app.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import me.brirenor.app.R
import me.brirenor.app.locale.withAppLocaleResources

object ShareIntentHelper {

    fun shareBitmapWithText(
        context: Context,
        bitmap: Bitmap,
        plainText: String,
        chooserTitle: String = context.applicationContext.withAppLocaleResources()
            .getString(R.string.share_month_launch_chooser),
    ) {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The timestamp gives each share its own file; files accumulate in cache/share.
        val file = File(dir, "lashime_share_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, plainText)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting the URI as clip data lets the read grant carry over to the app picked from
            // the chooser.
            clipData = ClipData.newUri(context.contentResolver, "Image", uri)
        }

        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    fun sharePlainText(context: Context, text: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
