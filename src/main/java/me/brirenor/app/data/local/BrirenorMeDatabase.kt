/*
 * Room database holding the check-in records table at schema version 3, opened through a
 * double-checked singleton that upgrades older files with both migrations.
 */
package me.brirenor.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import me.brirenor.app.data.model.CheckinRecord

@Database(
    entities = [CheckinRecord::class],
    version = 3,
    exportSchema = false,
)
abstract class BrirenorMeDatabase : RoomDatabase() {
    abstract fun checkinDao(): CheckinDao

    companion object {
        @Volatile private var INSTANCE: BrirenorMeDatabase? = null

        fun getInstance(context: Context): BrirenorMeDatabase =
            INSTANCE ?: synchronized(this) {
                // Re-reading INSTANCE inside the lock stops two threads that both saw null from
                // building two databases. The application context keeps no screen alive.
                INSTANCE
                    ?: Room.databaseBuilder(
                        context.applicationContext,
                        BrirenorMeDatabase::class.java,
                        "lashisme.db",
                    ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { INSTANCE = it }
            }
    }
}
