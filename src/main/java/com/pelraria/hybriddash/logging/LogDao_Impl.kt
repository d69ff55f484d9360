package com.pelraria.hybriddash.logging

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.Boolean
import kotlin.Int
import kotlin.Long
import kotlin.String
import kotlin.Suppress
import kotlin.Unit
import kotlin.collections.List
import kotlin.collections.MutableList
import kotlin.collections.mutableListOf
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LogDao_Impl(
  __db: RoomDatabase,
) : LogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>

  private val __insertAdapterOfSampleEntity: EntityInsertAdapter<SampleEntity>

  private val __insertAdapterOfTripReportEntity: EntityInsertAdapter<TripReportEntity>

  private val __updateAdapterOfSessionEntity: EntityDeleteOrUpdateAdapter<SessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sessions` (`id`,`startedAtMillis`,`endedAtMillis`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAtMillis)
        val _tmpEndedAtMillis: Long? = entity.endedAtMillis
        if (_tmpEndedAtMillis == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndedAtMillis)
        }
      }
    }
    this.__insertAdapterOfSampleEntity = object : EntityInsertAdapter<SampleEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `samples` (`id`,`sessionId`,`timestampMillis`,`command`,`response`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sessionId)
        statement.bindLong(3, entity.timestampMillis)
        statement.bindText(4, entity.command)
        statement.bindText(5, entity.response)
      }
    }
    this.__insertAdapterOfTripReportEntity = object : EntityInsertAdapter<TripReportEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `trip_reports` (`id`,`sessionId`,`generatedAtMillis`,`distanceKm`,`durationSeconds`,`vMedia`,`vMax`,`tipoPercorso`,`evTimePct`,`evDistPct`,`maxRpm`,`coolantStart`,`coolantEnd`,`coolantMax`,`socMin`,`socMax`,`socStart`,`socEnd`,`deltaSoc`,`kmPerL`,`fuelLiters`,`v12End`,`warning12v`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TripReportEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sessionId)
        statement.bindLong(3, entity.generatedAtMillis)
        statement.bindDouble(4, entity.distanceKm)
        statement.bindLong(5, entity.durationSeconds)
        statement.bindDouble(6, entity.vMedia)
        statement.bindLong(7, entity.vMax.toLong())
        statement.bindText(8, entity.tipoPercorso)
        statement.bindDouble(9, entity.evTimePct)
        statement.bindDouble(10, entity.evDistPct)
        statement.bindLong(11, entity.maxRpm.toLong())
        val _tmpCoolantStart: Int? = entity.coolantStart
        if (_tmpCoolantStart == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCoolantStart.toLong())
        }
        val _tmpCoolantEnd: Int? = entity.coolantEnd
        if (_tmpCoolantEnd == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpCoolantEnd.toLong())
        }
        val _tmpCoolantMax: Int? = entity.coolantMax
        if (_tmpCoolantMax == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpCoolantMax.toLong())
        }
        val _tmpSocMin: Double? = entity.socMin
        if (_tmpSocMin == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpSocMin)
        }
        val _tmpSocMax: Double? = entity.socMax
        if (_tmpSocMax == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpSocMax)
        }
        val _tmpSocStart: Double? = entity.socStart
        if (_tmpSocStart == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpSocStart)
        }
        val _tmpSocEnd: Double? = entity.socEnd
        if (_tmpSocEnd == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpSocEnd)
        }
        val _tmpDeltaSoc: Double? = entity.deltaSoc
        if (_tmpDeltaSoc == null) {
          statement.bindNull(19)
        } else {
          statement.bindDouble(19, _tmpDeltaSoc)
        }
        val _tmpKmPerL: Double? = entity.kmPerL
        if (_tmpKmPerL == null) {
          statement.bindNull(20)
        } else {
          statement.bindDouble(20, _tmpKmPerL)
        }
        statement.bindDouble(21, entity.fuelLiters)
        val _tmpV12End: Double? = entity.v12End
        if (_tmpV12End == null) {
          statement.bindNull(22)
        } else {
          statement.bindDouble(22, _tmpV12End)
        }
        val _tmp: Int = if (entity.warning12v) 1 else 0
        statement.bindLong(23, _tmp.toLong())
      }
    }
    this.__updateAdapterOfSessionEntity = object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `sessions` SET `id` = ?,`startedAtMillis` = ?,`endedAtMillis` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startedAtMillis)
        val _tmpEndedAtMillis: Long? = entity.endedAtMillis
        if (_tmpEndedAtMillis == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndedAtMillis)
        }
        statement.bindLong(4, entity.id)
      }
    }
  }

  public override suspend fun insertSession(session: SessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSessionEntity.insertAndReturnId(_connection, session)
    _result
  }

  public override suspend fun insertSamples(samples: List<SampleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSampleEntity.insert(_connection, samples)
  }

  public override suspend fun insertTripReport(report: TripReportEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTripReportEntity.insertAndReturnId(_connection, report)
    _result
  }

  public override suspend fun updateSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionEntity.handle(_connection, session)
  }

  public override suspend fun getSamplesForSession(sessionId: Long): List<SampleEntity> {
    val _sql: String = "SELECT * FROM samples WHERE sessionId = ? ORDER BY timestampMillis, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfResponse: Int = getColumnIndexOrThrow(_stmt, "response")
        val _result: MutableList<SampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpResponse: String
          _tmpResponse = _stmt.getText(_columnIndexOfResponse)
          _item = SampleEntity(_tmpId,_tmpSessionId,_tmpTimestampMillis,_tmpCommand,_tmpResponse)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSessions(): List<SessionEntity> {
    val _sql: String = "SELECT * FROM sessions ORDER BY startedAtMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readSessionEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastSampleTimestamp(sessionId: Long): Long? {
    val _sql: String = "SELECT MAX(timestampMillis) FROM samples WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSession(sessionId: Long): SessionEntity? {
    val _sql: String = "SELECT * FROM sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: SessionEntity?
        if (_stmt.step()) {
          _result = __readSessionEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOpenSessions(): List<SessionEntity> {
    val _sql: String = "SELECT * FROM sessions WHERE endedAtMillis IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readSessionEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTripReports(): List<TripReportEntity> {
    val _sql: String = "SELECT * FROM trip_reports ORDER BY generatedAtMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TripReportEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTripReportEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSession(sessionId: Long) {
    val _sql: String = "DELETE FROM sessions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSessions() {
    val _sql: String = "DELETE FROM sessions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTripReport(id: Long) {
    val _sql: String = "DELETE FROM trip_reports WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllTripReports() {
    val _sql: String = "DELETE FROM trip_reports"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSessionsOlderThan(cutoffMillis: Long) {
    val _sql: String = "DELETE FROM sessions WHERE startedAtMillis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readSessionEntity(_stmt: SQLiteStatement): SessionEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
    val _columnIndexOfEndedAtMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtMillis")
    val _tmpEndedAtMillis: Long?
    if (_stmt.isNull(_columnIndexOfEndedAtMillis)) {
      _tmpEndedAtMillis = null
    } else {
      _tmpEndedAtMillis = _stmt.getLong(_columnIndexOfEndedAtMillis)
    }
    return SessionEntity(_stmt.getLong(_columnIndexOfId),_stmt.getLong(_columnIndexOfStartedAtMillis),_tmpEndedAtMillis)
  }

  private fun __readTripReportEntity(_stmt: SQLiteStatement): TripReportEntity {
    fun _int(name: String): Int? {
      val _index: Int = getColumnIndexOrThrow(_stmt, name)
      return if (_stmt.isNull(_index)) null else _stmt.getLong(_index).toInt()
    }
    fun _double(name: String): Double? {
      val _index: Int = getColumnIndexOrThrow(_stmt, name)
      return if (_stmt.isNull(_index)) null else _stmt.getDouble(_index)
    }
    fun _long(name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, name))
    val _tmpWarning12v: Boolean = _long("warning12v").toInt() != 0
    return TripReportEntity(
      id = _long("id"),
      sessionId = _long("sessionId"),
      generatedAtMillis = _long("generatedAtMillis"),
      distanceKm = _double("distanceKm")!!,
      durationSeconds = _long("durationSeconds"),
      vMedia = _double("vMedia")!!,
      vMax = _long("vMax").toInt(),
      tipoPercorso = _stmt.getText(getColumnIndexOrThrow(_stmt, "tipoPercorso")),
      evTimePct = _double("evTimePct")!!,
      evDistPct = _double("evDistPct")!!,
      maxRpm = _long("maxRpm").toInt(),
      coolantStart = _int("coolantStart"),
      coolantEnd = _int("coolantEnd"),
      coolantMax = _int("coolantMax"),
      socMin = _double("socMin"),
      socMax = _double("socMax"),
      socStart = _double("socStart"),
      socEnd = _double("socEnd"),
      deltaSoc = _double("deltaSoc"),
      kmPerL = _double("kmPerL"),
      fuelLiters = _double("fuelLiters")!!,
      v12End = _double("v12End"),
      warning12v = _tmpWarning12v,
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
