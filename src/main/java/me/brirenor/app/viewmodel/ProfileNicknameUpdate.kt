/*
 * Saves a trimmed nickname through the user repository. When trimming leaves nothing, it saves the
 * default nickname string instead, which is resolved with the app's own locale resources.
 */
package me.brirenor.app.viewmodel

import android.app.Application
import me.brirenor.app.R
import me.brirenor.app.locale.withAppLocaleResources

internal suspend fun MainViewModel.updateProfileNicknameCoroutine(name: String) {
    val trimmed = name.trim()
    // Blank names fall back to the localized default nickname
    val finalName = trimmed.ifEmpty {
        getApplication<Application>()
            .withAppLocaleResources()
            .getString(R.string.default_nickname)
    }
    userRepo.updateNickname(finalName)
}
