/*
 * Shows a short toast with the widget privacy message from the quick tile service.
 */
package me.brirenor.app.widget

import android.widget.Toast
import me.brirenor.app.R

internal fun PoopQuickTileService.handleStartPrivacyToast() {
    Toast.makeText(this, getString(R.string.widget_toast_privacy), Toast.LENGTH_SHORT).show()
}
