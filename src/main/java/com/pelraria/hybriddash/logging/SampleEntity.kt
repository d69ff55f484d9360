package com.pelraria.hybriddash.logging

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "samples",
    // Indicizza sessionId così le query by-session (getSamplesForSession) non
    // scansionano la tabella intera. SQLite non auto-indicizza la colonna di
    // una foreign key.
    indices = [Index(value = ["sessionId"])],
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * One command/response row that belongs to a session. sessionId must reference an existing
 * session, and deleting that session deletes this row. An id of 0 lets Room generate it.
 */
data class SampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val timestampMillis: Long,
    val command: String,
    val response: String,
)
