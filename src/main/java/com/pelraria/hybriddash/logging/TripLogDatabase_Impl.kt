package com.pelraria.hybriddash.logging

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TripLogDatabase_Impl : TripLogDatabase() {
  private val _logDao: Lazy<LogDao> = lazy {
    LogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "53eddedd345cab5a651c82cc78e9cbbe", "d6fff43b750ec123ea5f3cbb6b4fb501") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `endedAtMillis` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `timestampMillis` INTEGER NOT NULL, `command` TEXT NOT NULL, `response` TEXT NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_samples_sessionId` ON `samples` (`sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `generatedAtMillis` INTEGER NOT NULL, `distanceKm` REAL NOT NULL, `durationSeconds` INTEGER NOT NULL, `vMedia` REAL NOT NULL, `vMax` INTEGER NOT NULL, `tipoPercorso` TEXT NOT NULL, `evTimePct` REAL NOT NULL, `evDistPct` REAL NOT NULL, `maxRpm` INTEGER NOT NULL, `coolantStart` INTEGER, `coolantEnd` INTEGER, `coolantMax` INTEGER, `socMin` REAL, `socMax` REAL, `socStart` REAL, `socEnd` REAL, `deltaSoc` REAL, `kmPerL` REAL, `fuelLiters` REAL NOT NULL, `v12End` REAL, `warning12v` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trip_reports_sessionId` ON `trip_reports` (`sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '53eddedd345cab5a651c82cc78e9cbbe')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `samples`")
        connection.execSQL("DROP TABLE IF EXISTS `trip_reports`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSessions.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, 1))
        _columnsSessions.put("endedAtMillis", TableInfo.Column("endedAtMillis", "INTEGER", false, 0, null, 1))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(com.pelraria.hybriddash.logging.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """

              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSamples.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0, null, 1))
        _columnsSamples.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, 1))
        _columnsSamples.put("command", TableInfo.Column("command", "TEXT", true, 0, null, 1))
        _columnsSamples.put("response", TableInfo.Column("response", "TEXT", true, 0, null, 1))
        val _foreignKeysSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSamples.add(TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSamples.add(TableInfo.Index("index_samples_sessionId", false, listOf("sessionId"), listOf("ASC")))
        val _infoSamples: TableInfo = TableInfo("samples", _columnsSamples, _foreignKeysSamples, _indicesSamples)
        val _existingSamples: TableInfo = read(connection, "samples")
        if (!_infoSamples.equals(_existingSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |samples(com.pelraria.hybriddash.logging.SampleEntity).
              | Expected:
              |""".trimMargin() + _infoSamples + """

              | Found:
              |""".trimMargin() + _existingSamples)
        }
        val _columnsTripReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTripReports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTripReports.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0, null, 1))
        _columnsTripReports.put("generatedAtMillis", TableInfo.Column("generatedAtMillis", "INTEGER", true, 0, null, 1))
        _columnsTripReports.put("distanceKm", TableInfo.Column("distanceKm", "REAL", true, 0, null, 1))
        _columnsTripReports.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, 1))
        _columnsTripReports.put("vMedia", TableInfo.Column("vMedia", "REAL", true, 0, null, 1))
        _columnsTripReports.put("vMax", TableInfo.Column("vMax", "INTEGER", true, 0, null, 1))
        _columnsTripReports.put("tipoPercorso", TableInfo.Column("tipoPercorso", "TEXT", true, 0, null, 1))
        _columnsTripReports.put("evTimePct", TableInfo.Column("evTimePct", "REAL", true, 0, null, 1))
        _columnsTripReports.put("evDistPct", TableInfo.Column("evDistPct", "REAL", true, 0, null, 1))
        _columnsTripReports.put("maxRpm", TableInfo.Column("maxRpm", "INTEGER", true, 0, null, 1))
        _columnsTripReports.put("coolantStart", TableInfo.Column("coolantStart", "INTEGER", false, 0, null, 1))
        _columnsTripReports.put("coolantEnd", TableInfo.Column("coolantEnd", "INTEGER", false, 0, null, 1))
        _columnsTripReports.put("coolantMax", TableInfo.Column("coolantMax", "INTEGER", false, 0, null, 1))
        _columnsTripReports.put("socMin", TableInfo.Column("socMin", "REAL", false, 0, null, 1))
        _columnsTripReports.put("socMax", TableInfo.Column("socMax", "REAL", false, 0, null, 1))
        _columnsTripReports.put("socStart", TableInfo.Column("socStart", "REAL", false, 0, null, 1))
        _columnsTripReports.put("socEnd", TableInfo.Column("socEnd", "REAL", false, 0, null, 1))
        _columnsTripReports.put("deltaSoc", TableInfo.Column("deltaSoc", "REAL", false, 0, null, 1))
        _columnsTripReports.put("kmPerL", TableInfo.Column("kmPerL", "REAL", false, 0, null, 1))
        _columnsTripReports.put("fuelLiters", TableInfo.Column("fuelLiters", "REAL", true, 0, null, 1))
        _columnsTripReports.put("v12End", TableInfo.Column("v12End", "REAL", false, 0, null, 1))
        _columnsTripReports.put("warning12v", TableInfo.Column("warning12v", "INTEGER", true, 0, null, 1))
        val _foreignKeysTripReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTripReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTripReports.add(TableInfo.Index("index_trip_reports_sessionId", false, listOf("sessionId"), listOf("ASC")))
        val _infoTripReports: TableInfo = TableInfo("trip_reports", _columnsTripReports, _foreignKeysTripReports, _indicesTripReports)
        val _existingTripReports: TableInfo = read(connection, "trip_reports")
        if (!_infoTripReports.equals(_existingTripReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trip_reports(com.pelraria.hybriddash.logging.TripReportEntity).
              | Expected:
              |""".trimMargin() + _infoTripReports + """

              | Found:
              |""".trimMargin() + _existingTripReports)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "samples", "trip_reports")
  }

  public override fun clearAllTables() {
    super.performClear(true, "sessions", "samples", "trip_reports")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LogDao::class, LogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun logDao(): LogDao = _logDao.value
}
