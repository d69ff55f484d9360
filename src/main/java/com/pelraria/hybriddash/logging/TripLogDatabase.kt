/*
 * Room database that keeps sessions, samples and trip reports in one file, reached through logDao.
 * create builds it from the application context, so a passed Activity is never held, and registers
 * the single migration that moves schema version 1 to version 2.
 */
package com.pelraria.hybriddash.logging

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [SessionEntity::class, SampleEntity::class, TripReportEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class TripLogDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao

    companion object {
        private const val DATABASE_NAME = "trip_log.db"

        /**
         * Version 2 only adds the trip_reports table, and existing sessions and samples rows are
         * left untouched. The columns and nullability written here must match what Room expects
         * for TripReportEntity, or its schema check fails when the database opens.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `trip_reports` (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `sessionId` INTEGER NOT NULL,
    `generatedAtMillis` INTEGER NOT NULL,
    `distanceKm` REAL NOT NULL,
    `durationSeconds` INTEGER NOT NULL,
    `vMedia` REAL NOT NULL,
    `vMax` INTEGER NOT NULL,
    `tipoPercorso` TEXT NOT NULL,
    `evTimePct` REAL NOT NULL,
    `evDistPct` REAL NOT NULL,
    `maxRpm` INTEGER NOT NULL,
    `coolantStart` INTEGER,
    `coolantEnd` INTEGER,
    `coolantMax` INTEGER,
    `socMin` REAL,
    `socMax` REAL,
    `socStart` REAL,
    `socEnd` REAL,
    `deltaSoc` REAL,
    `kmPerL` REAL,
    `fuelLiters` REAL NOT NULL,
    `v12End` REAL,
    `warning12v` INTEGER NOT NULL
)""",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_reports_sessionId` ON `trip_reports` (`sessionId`)")
            }
        }

        fun create(context: Context): TripLogDatabase =
            Room.databaseBuilder(context.applicationContext, TripLogDatabase::class.java, DATABASE_NAME)
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
