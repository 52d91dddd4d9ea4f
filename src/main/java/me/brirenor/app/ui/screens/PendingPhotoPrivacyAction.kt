package me.brirenor.app.ui.screens

private enum class PendingPhotoPrivacyAction {
    /**
     * None stands for no pending action, beside the Camera and Gallery choices.
     */
    None,
    Camera,
    Gallery
}
