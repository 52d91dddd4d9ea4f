/*
 * Builds an NfcTag from user input, normalising it first, and saves the tag through the NFC
 * repository.
 */
package me.brirenor.app.viewmodel

import android.app.Application
import me.brirenor.app.R
import me.brirenor.app.data.model.NfcTag
import me.brirenor.app.data.model.NfcTagQuickAction
import me.brirenor.app.locale.withAppLocaleResources

/** Adds a tag with trimmed id and name; the Bristol type is kept only for valid END_POOP_CHECKIN tags. */
internal suspend fun MainViewModel.insertNfcTag(
    endSessionBristolType: Int?,
    tagId: String,
    name: String,
    quickAction: NfcTagQuickAction,
) {
    // Out-of-range types such as 0 or 8 become null.
    val safeBristol =
        endSessionBristolType?.takeIf { it in 1..7 }
    nfcRepo.addNfcTag(
        NfcTag(
            tagId = tagId.trim(),
            name =
                name.trim().ifEmpty {
                    // A blank or whitespace-only name falls back to the unnamed-tag string, read
                    // from resources in the app's chosen locale.
                    getApplication<Application>().withAppLocaleResources().getString(R.string.unnamed_tag)
                },
            quickAction = quickAction,
            endSessionBristolType =
                safeBristol.takeIf { quickAction == NfcTagQuickAction.END_POOP_CHECKIN },
        ),
    )
}
