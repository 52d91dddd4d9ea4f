/*
 * Schema upgrades for the check-in table. Version 2 adds a non-null source column that defaults to
 * 'MANUAL' for existing rows, and version 3 adds a nullable photoPath.
 */
package me.brirenor.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE checkin_records ADD COLUMN source TEXT NOT NULL DEFAULT 'MANUAL'",
        )
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE checkin_records ADD COLUMN photoPath TEXT")
    }
}
