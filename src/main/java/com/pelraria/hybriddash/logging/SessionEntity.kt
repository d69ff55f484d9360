/*
 * A recording session row, where endedAtMillis stays null while the session is open.
 */
package com.pelraria.hybriddash.logging

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAtMillis: Long,
    val endedAtMillis: Long? = null,
)
