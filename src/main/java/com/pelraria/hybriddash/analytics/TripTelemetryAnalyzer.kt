/*
 * Makes one pass over a session's time-ordered command/response log to build a TripReport, and
 * maps that report to a storage entity. Speed, RPM and fuel rate are held from earlier entries.
 * Each gap between consecutive timestamps is integrated into distance, electric-only distance and
 * time, and fuel used before the current entry is decoded. Coolant, voltage and the soc reading
 * keep their first, last, minimum or maximum values. At the end the totals become averages,
 * percentages and flags.
 */
package com.pelraria.hybriddash.analytics

import com.pelraria.hybriddash.logging.LogEntry
import com.pelraria.hybriddash.logging.TripReportEntity
import com.pelraria.hybriddash.obd.FrameAssemblyResult
import com.pelraria.hybriddash.obd.IsoTpFrameAssembler
import com.pelraria.hybriddash.obd.StandardPid

class TripTelemetryAnalyzer {

    /**
     * Returns null when the list is empty, spans less than a whole second, or has no entry with a
     * usable response.
     */
    fun analyze(entries: List<LogEntry>): TripReport? {
        if (entries.isEmpty()) return null

        val startTimeMillis = entries.first().timestampMillis
        val endTimeMillis = entries.last().timestampMillis
        // Integer division truncates, so 1999 ms gives 1 second and 900 ms gives 0, which returns
        // null just below.
        val durationSeconds = (endTimeMillis - startTimeMillis) / 1000

        if (durationSeconds <= 0) return null

        var distanceKm = 0.0
        var maxSpeed = 0
        var evDistanceKm = 0.0
        var evTimeMillis = 0L

        var maxRpm = 0
        var coolantStart: Int? = null
        var coolantEnd: Int? = null
        var coolantMax: Int? = null

        var socMin: Double? = null
        var socMax: Double? = null
        var socStart: Double? = null
        var socEnd: Double? = null

        var v12End: Double? = null

        var fuelLiters = 0.0
        var fuelRateLitersPerSec = 0.0 // Istantanea, aggiornata a ogni sample MAF propagata
        // Starting at the first timestamp makes the first loop step a zero gap, so nothing is
        // integrated before any value is known.
        var prevTimestampMillis = entries.first().timestampMillis
        // Speed starts at 0 and RPM at null, so time before the first samples adds no distance and
        // does not count as electric.
        var currentSpeed = 0
        var currentRpm: Int? = null

        var validSamplesCount = 0

        for (entry in entries) {
            val dtSeconds = (entry.timestampMillis - prevTimestampMillis) / 1000.0
            // Zero or negative gaps integrate nothing, but the previous timestamp still moves
            // forward to this entry.
            if (dtSeconds > 0) {
                // The gap uses the speed held from earlier entries because this entry is decoded
                // only afterwards. For example, 60 km/h over 30 s adds 60 × 30 / 3600 = 0.5 km.
                val distIncrement = currentSpeed * (dtSeconds / 3600.0)
                distanceKm += distIncrement

                if (currentSpeed > 0) {
                    // RPM == 0 e velocità > 0 → solo trazione elettrica
                    if (currentRpm != null && currentRpm == 0) evDistanceKm += distIncrement
                }

                // Electric time only needs RPM 0, so standing still with the engine off counts
                // here even though it adds no electric distance.
                if (currentRpm != null && currentRpm == 0) evTimeMillis += (entry.timestampMillis - prevTimestampMillis)

                // With a MAF of 14.7 g/s the held rate is 1/745 ≈ 0.00134 L/s, which comes to
                // about 0.04 L over a 30 s gap.
                fuelLiters += fuelRateLitersPerSec * dtSeconds
            }
            prevTimestampMillis = entry.timestampMillis

            val response = entry.response
            // Error responses are neither decoded nor counted, yet the gap before them was already
            // integrated above.
            if (response == "NO DATA" || response.startsWith("ERROR") || response == "TIMEOUT") {
                continue
            }

            // Counts every non-error response, including ones that match no branch or fail to
            // decode.
            validSamplesCount++
            val cmd = entry.command
            try {
                when {
                    // Commands match by suffix and the first matching branch wins. A decoder
                    // returning null leaves the held value unchanged.
                    cmd.endsWith(StandardPid.VEHICLE_SPEED) -> {
                        val speed = StandardPid.decodeSpeedKmh(response)
                        if (speed != null) {
                            currentSpeed = speed
                            if (speed > maxSpeed) maxSpeed = speed
                        }
                    }
                    cmd.endsWith(StandardPid.ENGINE_RPM) -> {
                        val rpm = StandardPid.decodeRpm(response)
                        if (rpm != null) {
                            currentRpm = rpm
                            if (rpm > maxRpm) maxRpm = rpm
                        }
                    }
                    cmd.endsWith(StandardPid.COOLANT_TEMP) -> {
                        val temp = StandardPid.decodeCoolantTempC(response)
                        if (temp != null) {
                            if (coolantStart == null) coolantStart = temp
                            coolantEnd = temp
                            if (coolantMax == null || temp > coolantMax) coolantMax = temp
                        }
                    }
                    cmd.endsWith(StandardPid.MAF_RATE) -> {
                        val maf = StandardPid.decodeMafGramsPerSec(response)
                        if (maf != null) {
                            // MAF[g/s] / AFR(14.7) / densità_benzina(745 g/L) = portata L/s
                            fuelRateLitersPerSec = maf / 14.7 / 745.0
                        }
                    }
                    cmd.endsWith(StandardPid.CONTROL_MODULE_VOLTAGE) -> {
                        val volts = StandardPid.decodeControlModuleVoltage(response)
                        if (volts != null) {
                            v12End = volts
                        }
                    }
                    cmd.endsWith("221F5B") || cmd.endsWith("1F5B") -> {
                        val frameResult = IsoTpFrameAssembler.assemble(response, "7DA")
                        if (frameResult is FrameAssemblyResult.Complete) {
                            val db = frameResult.dataBytes
                            // Searches for the marker 0x62 0x1F 0x5B and takes the next byte as
                            // the raw value. The bound keeps i + 3 inside the array, and only the
                            // first match is used.
                            for (i in 0 until db.size - 3) {
                                if (db[i] == 0x62 && db[i + 1] == 0x1F && db[i + 2] == 0x5B) {
                                    // The raw byte is scaled so that 255 gives about 100, and 128
                                    // gives about 50.2.
                                    val soc = db[i + 3].toDouble() * 0.39215686
                                    if (socStart == null) socStart = soc
                                    socEnd = soc
                                    if (socMin == null || soc < socMin) socMin = soc
                                    if (socMax == null || soc > socMax) socMax = soc
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignora errori di parsing
            }
        }

        // A session made up only of error responses gives no report, however long it lasted.
        if (validSamplesCount == 0) return null

        val durationHours = durationSeconds / 3600.0
        // For example, 10 km over 1200 s is 0.333 h, which gives 30 km/h and the road type Urbano.
        val avgSpeed = if (durationHours > 0) distanceKm / durationHours else 0.0

        // The bands are half-open, so exactly 35.0 km/h is Extraurbano and exactly 75.0 is
        // Autostrada.
        val roadType = when {
            avgSpeed < 35.0 -> "Urbano"
            avgSpeed < 75.0 -> "Extraurbano"
            else -> "Autostrada"
        }

        // Measured against the truncated duration, so 300 s at RPM 0 in a 1200 s trip gives 25.
        val evTimePct = (evTimeMillis / 1000.0) / durationSeconds * 100.0
        val evDistPct = if (distanceKm > 0.0) (evDistanceKm / distanceKm) * 100.0 else 0.0

        // Last reading minus first, so the value is negative when it fell during the trip and null
        // if it was never read.
        val deltaSoc = if (socStart != null && socEnd != null) socEnd - socStart else null
        // Below 0.001 L of fuel the figure stays null instead of becoming a huge ratio.
        val kmPerLiter: Double? = if (fuelLiters > 0.001) distanceKm / fuelLiters else null
        // Only the last voltage reading counts, so 12.1 V sets the warning and no reading leaves
        // it false.
        val warning12v = (v12End != null && v12End < 12.2)

        return TripReport(
            distanceKm = distanceKm,
            durationSeconds = durationSeconds,
            vMedia = avgSpeed,
            vMax = maxSpeed,
            tipoPercorso = roadType,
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
            kmPerL = kmPerLiter,
            fuelLiters = fuelLiters,
            v12End = v12End,
            warning12v = warning12v
        )
    }
}

// ── Mapper ───────────────────────────────────────────────────────────────────

fun TripReport.toEntity(sessionId: Long, generatedAtMillis: Long): TripReportEntity {
    // Copies each report field one to one and adds the session id and generation time, which the
    // report does not carry.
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
