/*
 * Defines the Room table row holding one trip summary tied to a session row, with per-trip
 * distance, timing, engine, coolant, charge, fuel and 12 V figures.
 */
package com.pelraria.hybriddash.logging

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The cascade deletes a report when its session row is deleted, and the unique index rejects a
 * second report for the same sessionId.
 */
@Entity(
    tableName = "trip_reports",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index(value = ["sessionId"], unique = true)]
)
/**
 * Leaving id at 0 lets Room assign the key on insert, and nullable columns are stored as SQL NULL.
 */
data class TripReportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val generatedAtMillis: Long,
    val distanceKm: Double,
    val durationSeconds: Long,
    val vMedia: Double,
    val vMax: Int,
    val tipoPercorso: String,
    val evTimePct: Double,
    val evDistPct: Double,
    val maxRpm: Int,
    val coolantStart: Int?,
    val coolantEnd: Int?,
    val coolantMax: Int?,
    val socMin: Double?,
    val socMax: Double?,
    val socStart: Double?,
    val socEnd: Double?,
    val deltaSoc: Double?,
    val kmPerL: Double?,
    val fuelLiters: Double,
    val v12End: Double?,
    val warning12v: Boolean,
)
