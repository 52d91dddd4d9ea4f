/*
 * Shows a short toast with the widget no-session message from the quick tile service.
 */
package me.brirenor.app.widget

import android.widget.Toast
import me.brirenor.app.R

internal fun PoopQuickTileService.handleStopNoSessionToast() {
    Toast.makeText(this, getString(R.string.widget_toast_no_session), Toast.LENGTH_SHORT).show()
}
