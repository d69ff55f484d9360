/*
 * Builds the ordered lists of diagnostic probe targets used for discovery. Each target pairs an
 * ECU request id with its derived response id, a service ("01", "22" or "21") and a PID, DID or
 * block id. quick combines the fixed standard and UDS lists, two shift-position blocks on the HV
 * ECU, a block-00 liveness probe on extra ECUs, the curated blocks on eight ECUs and the cataloged
 * live blocks. fullSweep swaps the curated blocks for all 256 block ids, which already include the
 * shift-position and cataloged ids for those ECUs.
 */
package com.pelraria.hybriddash.core.discovery

import java.util.Locale

object ProbePlan {
    const val HV_ECU = "7E2"
    const val HV_BATTERY_ECU = "7E3"
    const val ENGINE_ECU = "7E0"
    const val DRIVE_MOTOR_ECU = "7E6"
    const val AUX_ECU = "7C4"
    const val MOTOR_GENERATOR_ECU = "724"
    const val BRAKE_ECU = "7B0"
    private const val UDS_HV_ECU = "7D2"
    private const val UDS_CELL_ECU = "747"

    // Response id is the request id plus 8 (hex); non-hex ids are returned unchanged
    fun responseIdOf(ecu: String): String =
        ecu.toIntOrNull(16)?.plus(8)?.toString(16)?.uppercase(Locale.ROOT) ?: ecu

    /**
     * Each pair becomes one service 01 request in both quick and fullSweep.
     */
    private val STANDARD_TARGETS: List<Pair<String, String>> = listOf(
        ENGINE_ECU to "0C",
        ENGINE_ECU to "0D",
        ENGINE_ECU to "05",
        ENGINE_ECU to "9D",
        HV_ECU to "5B",
        HV_ECU to "9A",
        HV_ECU to "A6",
        HV_BATTERY_ECU to "5B",
        HV_BATTERY_ECU to "9A",
        DRIVE_MOTOR_ECU to "9A",
    )

    /**
     * These two-byte ids are read with service 22; HV_ECU appears here alongside the private UDS
     * ECUs.
     */
    private val UDS_TARGETS: List<Pair<String, String>> = listOf(
        UDS_CELL_ECU to "7A76",
        UDS_CELL_ECU to "7A53",
        HV_ECU to "11B5",
        UDS_CELL_ECU to "182E",
        UDS_HV_ECU to "1F5B",
        UDS_HV_ECU to "1F9A",
        UDS_HV_ECU to "10A1",
        UDS_HV_ECU to "10A2",
        UDS_HV_ECU to "10B2",
        UDS_HV_ECU to "1814",
        UDS_HV_ECU to "5018",
        UDS_HV_ECU to "1829",
        UDS_HV_ECU to "182A",
        UDS_CELL_ECU to "1814",
    )

    /**
     * Each of these ECUs gets a single service 21 probe of LIVENESS_PROBE_BLOCK.
     */
    private val LIVENESS_CANDIDATE_ECUS: List<String> = listOf("7E1", "7E4", "7E5", "7E7", "7B1", "7B2", "7B3", "7D0")

    /**
     * Placed first in BLOCKS, so a full sweep reaches these ids before the rest.
     */
    private val CURATED_BLOCKS: List<String> = listOf("C3", "C4", "CE", "CF", "D0", "D3")

    private val CONFIRMED_LIVE_BLOCKS_7B0: List<String> = listOf(
        "00", "03", "04", "05", "06", "08", "0A", "0C", "0F", "1C", "1D", "1F",
        "20", "21", "3C", "3D", "3E", "3F", "40", "41", "42", "43", "46", "47", "48", "49",
        "58", "59", "5A", "5E", "5F", "60", "80", "A0", "A2", "A3", "A6", "A7",
        "B8", "BA", "BB", "BC", "BD", "BE", "BF", "C0", "E0", "E1", "E2",
        "F1", "F2", "F3", "F4", "F5", "F6", "F7",
    )

    private val CONFIRMED_LIVE_BLOCKS_7C4: List<String> = listOf(
        "00", "20", "21", "22", "24", "25", "26", "2B", "2C", "3C", "3D", "40",
        "41", "42", "43", "44", "49", "4A", "4B", "4C", "53", "60", "61", "7C",
        "7E", "7F", "80", "81", "82", "83", "84", "85", "86", "89", "8C", "91",
        "92", "98", "9A", "A0", "B3", "C0", "D1", "D2", "D4", "E0", "E1", "E2",
    )

    private val SHIFT_POSITION_CANDIDATE_BLOCKS: List<String> = listOf("33", "02")

    /**
     * For example, 5 formats as "05" after padding. The filter stops the curated ids from
     * appearing twice, so the list holds 256 distinct entries.
     */
    private val BLOCKS: List<String> = CURATED_BLOCKS +
        (0..0xFF)
            .map { it.toString(16).uppercase(Locale.ROOT).padStart(2, '0') }
            .filter { it !in CURATED_BLOCKS }

    /**
     * With the current lists this gives 10 + 14 + 2 + 8 + 8×6 + 56 + 48 = 186 targets, in that
     * order.
     */
    fun quick(): List<ProbeTarget> {
        val targets = mutableListOf<ProbeTarget>()
        STANDARD_TARGETS.forEach { (ecu, pid) -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "01", pid)) }
        UDS_TARGETS.forEach { (ecu, did) -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "22", did)) }
        SHIFT_POSITION_CANDIDATE_BLOCKS.forEach { targets.add(ProbeTarget(HV_ECU, ProbePlan.responseIdOf(HV_ECU), "21", it)) }
        LIVENESS_CANDIDATE_ECUS.forEach { targets.add(ProbeTarget(it, ProbePlan.responseIdOf(it), "21", LIVENESS_PROBE_BLOCK)) }
        val blockEcus = listOf(HV_ECU, HV_BATTERY_ECU, ENGINE_ECU, DRIVE_MOTOR_ECU, MOTOR_GENERATOR_ECU, UDS_HV_ECU, BRAKE_ECU, AUX_ECU)
        blockEcus.forEach { ecu ->
            CURATED_BLOCKS.forEach { block -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "21", block)) }
        }
        // The cataloged brake and aux blocks are appended last, after every curated block.
        targets.addAll(catalogedLiveBlocks())
        return targets
    }

    fun catalogedLiveBlocks(): List<ProbeTarget> {
        val targets = mutableListOf<ProbeTarget>()
        CONFIRMED_LIVE_BLOCKS_7B0.forEach { block -> targets.add(ProbeTarget(BRAKE_ECU, ProbePlan.responseIdOf(BRAKE_ECU), "21", block)) }
        CONFIRMED_LIVE_BLOCKS_7C4.forEach { block -> targets.add(ProbeTarget(AUX_ECU, ProbePlan.responseIdOf(AUX_ECU), "21", block)) }
        return targets
    }

    /**
     * With the current lists this gives 10 + 14 + 8 + 8×256 = 2080 targets; the liveness probes
     * come before the block sweep.
     */
    fun fullSweep(): List<ProbeTarget> {
        val targets = mutableListOf<ProbeTarget>()
        STANDARD_TARGETS.forEach { (ecu, pid) -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "01", pid)) }
        UDS_TARGETS.forEach { (ecu, did) -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "22", did)) }
        LIVENESS_CANDIDATE_ECUS.forEach { targets.add(ProbeTarget(it, ProbePlan.responseIdOf(it), "21", LIVENESS_PROBE_BLOCK)) }
        listOf(HV_ECU, HV_BATTERY_ECU, ENGINE_ECU, DRIVE_MOTOR_ECU, MOTOR_GENERATOR_ECU, UDS_HV_ECU, BRAKE_ECU, AUX_ECU).forEach { ecu ->
            BLOCKS.forEach { block -> targets.add(ProbeTarget(ecu, ProbePlan.responseIdOf(ecu), "21", block)) }
        }
        return targets
    }

    /**
     * The default plan is the quick plan.
     */
    fun default(): List<ProbeTarget> = quick()

    /**
     * Block "00" is the block id sent by each liveness probe.
     */
    private const val LIVENESS_PROBE_BLOCK = "00"
}
