package me.brirenor.app.ui.screens

/** Which source to open once the photo privacy dialog is confirmed. */
internal enum class PendingPhotoPrivacyAction {
    /**
     * None stands for no pending action, beside the Camera and Gallery choices.
     */
    None,
    Camera,
    Gallery
}
