package com.pelraria.hybriddash.analytics

import com.pelraria.hybriddash.logging.TripReportEntity

// ── Mapper ───────────────────────────────────────────────────────────────────

fun TripReport.toEntity(sessionId: Long, generatedAtMillis: Long): TripReportEntity {
    // Copies every report field unchanged and adds the session id and generation time, so any new
    // TripReport field must also be added here and in TripReportEntity.
    return TripReportEntity(
        sessionId = sessionId,
        generatedAtMillis = generatedAtMillis,
        distanceKm = distanceKm,
        durationSeconds = durationSeconds,
        vMedia = vMedia,
        vMax = vMax,
        tipoPercorso = tipoPercorso,
        evTimePct = evTimePct,
        evDistPct = evDistPct,
        maxRpm = maxRpm,
        coolantStart = coolantStart,
        coolantEnd = coolantEnd,
        coolantMax = coolantMax,
        socMin = socMin,
        socMax = socMax,
        socStart = socStart,
        socEnd = socEnd,
        deltaSoc = deltaSoc,
        kmPerL = kmPerL,
        fuelLiters = fuelLiters,
        v12End = v12End,
        warning12v = warning12v,
    )
}
