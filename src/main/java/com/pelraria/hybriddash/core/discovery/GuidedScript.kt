/*
 * Defines the three guided-discovery scripts (gear lever, simulated S1-S6 ratios and brake pedal)
 * as ordered lists of single-movement steps, then bundles each list into a NamedScript in ALL.
 * Each bundle adds a group of steps expected to return the same value, a default signal, a minimum
 * count of distinct values and an ECU filter. Each step carries an Italian fallback text plus a
 * localized string resource. Each script ends in the physical state it started from, and that
 * first and last step pair forms its sameValueGroups entry.
 */
package com.pelraria.hybriddash.core.discovery

import com.pelraria.hybriddash.core.R

/**
 * Gli script della scoperta guidata: leva del cambio, rapporti simulati S1-S6
 * e pedale del freno. Ogni passo chiede un solo movimento all'automobilista.
 */
object GuidedScript {

    /**
     * There are six steps and none overrides holdSeconds, so each is held for the default 5
     * seconds. The lever visits P, R, N, D and S, then returns to P; the two P steps need distinct
     * ids so ALL can pair them as equal.
     */
    val LEVER: List<GuidedStep> = listOf(
        GuidedStep(
            "p_iniziale",
            "Vettura in READY, freno a mano tirato. Leva in P e non toccare nulla.",
            instructionRes = R.string.guided_lever_p_start,
        ),
        GuidedStep(
            "r",
            "Tieni premuto il freno. Sposta la leva in R.",
            instructionRes = R.string.guided_lever_r,
        ),
        GuidedStep(
            "n",
            "Sposta la leva in N.",
            instructionRes = R.string.guided_lever_n,
        ),
        GuidedStep(
            "d",
            "Sposta la leva in D.",
            instructionRes = R.string.guided_lever_d,
        ),
        GuidedStep(
            "s",
            "Sposta la leva su S.",
            instructionRes = R.string.guided_lever_s,
        ),
        GuidedStep(
            "p_finale",
            "Riporta la leva in P.",
            instructionRes = R.string.guided_lever_p_end,
        ),
    )

    /**
     * There are seven steps covering six distinct ratios. S2 to S6 share one resource and differ
     * only in instructionArg, which fills the %1$s placeholder unchanged in every language. The
     * starting and final S1 steps use their own resources.
     */
    val S_RANGE: List<GuidedStep> = listOf(
        GuidedStep(
            "s1_iniziale",
            "Leva su S, rapporto S1. Vettura ferma, freno premuto.",
            instructionRes = R.string.guided_srange_s1_start,
        ),
        GuidedStep(
            "s2",
            "Passa a S2.",
            instructionRes = R.string.guided_srange_shift_to,
            instructionArg = "S2",
        ),
        GuidedStep(
            "s3",
            "Passa a S3.",
            instructionRes = R.string.guided_srange_shift_to,
            instructionArg = "S3",
        ),
        GuidedStep(
            "s4",
            "Passa a S4.",
            instructionRes = R.string.guided_srange_shift_to,
            instructionArg = "S4",
        ),
        GuidedStep(
            "s5",
            "Passa a S5.",
            instructionRes = R.string.guided_srange_shift_to,
            instructionArg = "S5",
        ),
        GuidedStep(
            "s6",
            "Passa a S6.",
            instructionRes = R.string.guided_srange_shift_to,
            instructionArg = "S6",
        ),
        GuidedStep(
            "s1_finale",
            "Torna a S1.",
            instructionRes = R.string.guided_srange_s1_end,
        ),
    )

    /**
     * Idle and released are paired as equal in ALL, so pressing is the only different state, which
     * matches minDistinctValues = 2 for this script.
     */
    val BRAKE: List<GuidedStep> = listOf(
        GuidedStep(
            "freno_libero",
            "Leva in P, piede lontano dai pedali.",
            instructionRes = R.string.guided_brake_idle,
        ),
        GuidedStep(
            "freno_premuto",
            "Premi il freno a fondo e tienilo premuto.",
            instructionRes = R.string.guided_brake_press,
        ),
        GuidedStep(
            "freno_rilasciato",
            "Rilascia il freno completamente.",
            instructionRes = R.string.guided_brake_release,
        ),
    )

    /** ECU in cui cercare la posizione della leva e il rapporto simulato. */
    private val LEVER_ECUS = setOf("7E2", "7B0")

    /**
     * Ids in sameValueGroups must be spelled exactly as in the step lists above. Lever and S-range
     * share LEVER_ECUS, while the brake search is limited to 7B0 alone. The value 4 asks for at
     * least four of the five lever positions, or four of the six ratios, to show up as distinct
     * values.
     */
    val ALL: List<NamedScript> = listOf(
        NamedScript(
            "leva del cambio",
            LEVER,
            sameValueGroups = listOf(setOf("p_iniziale", "p_finale")),
            defaultSignalId = "shift_position",
            defaultSignalLabel = "leva",
            minDistinctValues = 4,
            relevantEcus = LEVER_ECUS,
            nameRes = R.string.guided_script_lever,
        ),
        NamedScript(
            "rapporti simulati S1-S6",
            S_RANGE,
            sameValueGroups = listOf(setOf("s1_iniziale", "s1_finale")),
            defaultSignalId = "sequential_gear",
            defaultSignalLabel = "rapporto",
            minDistinctValues = 4,
            relevantEcus = LEVER_ECUS,
            nameRes = R.string.guided_script_srange,
        ),
        NamedScript(
            "pedale del freno",
            BRAKE,
            sameValueGroups = listOf(setOf("freno_libero", "freno_rilasciato")),
            defaultSignalId = "brake_pedal",
            defaultSignalLabel = "freno",
            minDistinctValues = 2,
            relevantEcus = setOf("7B0"),
            nameRes = R.string.guided_script_brake,
        ),
    )
}
