/*
 * Refreshes both widget providers and asks the quick tile for a listening update, passing the
 * application context to each.
 */
package me.brirenor.app.widget

import android.content.Context

object PoopWidgets {
    fun refreshAll(context: Context) {
        val app = context.applicationContext
        PoopCheckinWidgetProvider.updateAllWidgets(app)
        PoopQuick2x1WidgetProvider.updateAllWidgets(app)
        PoopQuickTileService.requestListeningUpdate(app)
    }
}
