/*
 * Passes the Base64 avatar string to the user repository unchanged.
 */
package me.brirenor.app.viewmodel

internal suspend fun MainViewModel.updateProfileAvatarBase64Coroutine(b64: String) {
    userRepo.updateAvatarImageBase64(b64)
}
