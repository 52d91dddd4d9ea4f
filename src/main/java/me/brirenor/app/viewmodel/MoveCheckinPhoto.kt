package me.brirenor.app.viewmodel

import android.app.Application
import java.io.File

/**
 * Copies [pendingPhoto] into the app's checkin_photos directory, stores the new relative path
 * for check-in [newId] and then deletes the temporary file.
 */
internal suspend fun MainViewModel.moveCheckinPhoto(
    pendingPhoto: String,
    newId: Long,
): Result<Unit> =
    runCatching {
        val src = File(pendingPhoto)
        // A missing pending file is skipped, and the call still returns success.
        if (src.exists()) {
            val relPath = "checkin_photos/$newId.jpg"
            val dest = File(getApplication<Application>().filesDir, relPath)
            dest.parentFile?.mkdirs()
            src.inputStream().use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
            checkinRepo.updateCheckinPhotoPath(newId, relPath)
            // The source is deleted only after the copy and path update succeed; any exception
            // ends up in the Result.
            src.delete()
        }
    }
