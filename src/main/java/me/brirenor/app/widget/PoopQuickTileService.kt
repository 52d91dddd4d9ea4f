package me.brirenor.app.widget

import android.content.Context
import android.service.quicksettings.TileService

// STUB: replaced by the components work (issue 5).
class PoopQuickTileService : TileService() {
    companion object {
        fun requestListeningUpdate(context: Context) {
        }
    }
}
