package me.brirenor.app

import androidx.room.RoomDatabase
import me.brirenor.app.data.local.BrirenorMeDatabase
import me.brirenor.app.overlay.PoopTimerActionBridge
import org.junit.rules.ExternalResource

/**
 * Robolectric gives every test a fresh application and data folder, but the app's process-wide
 * singletons (the Room database and the preferences DataStore) would still point at the last
 * test's files. This rule drops them before and after each test.
 */
class AppStateRule : ExternalResource() {
    override fun before() = reset()

    override fun after() = reset()

    private fun reset() {
        val db = BrirenorMeDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (db.get(null) as RoomDatabase?)?.close()
        db.set(null, null)
        val owner = Class.forName("me.brirenor.app.data.BrirenorPreferencesDataStoreKtKt")
        val delegate = owner.getDeclaredField("brirenorPreferencesDataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        PoopTimerActionBridge.toggleTimerFromNotification = null
    }
}
