package com.pelraria.hybriddash.core

/**
 * Scoperta gruppi di segnali HV: le letture dello stesso tipo (es. celle
 * batteria) dichiarano una chiave di gruppo comune, cosi' da poterle
 * raggruppare dinamicamente senza conoscere ogni PID in anticipo.
 */
object HvSignalGroups {
    /** Chiave di gruppo per le celle HV. */
    const val HV_CELLS = "hv_cells"

    /**
     * Raggruppa solo le letture che dichiarano un gruppo, preservando
     * l'ordine in cui ogni gruppo compare per la prima volta nell'input.
     */
    fun summarize(readings: Collection<PidSignalReading>): List<Summary> =
        readings
            .filter { it.group != null }
            .groupBy { it.group!! }
            .map { (group, members) ->
                Summary(group = group, unit = members.first().unit, decimals = members.first().decimals, readings = members)
            }

    /**
     * Unit and decimals are taken from the first member only, and the other members are not
     * checked against them.
     */
    data class Summary(val group: String, val unit: String, val decimals: Int, val readings: List<PidSignalReading>) {
        val total: Int get() = readings.size
        /**
         * Null values are dropped, so present can be lower than total, and min and max are null
         * when no member has a value.
         */
        private val values = readings.mapNotNull { it.value }
        val present: Int get() = values.size
        val min: Double? get() = values.minOrNull()
        val max: Double? get() = values.maxOrNull()
        /**
         * Needs two present values: 3.9 and 4.1 give about 0.2, while a single value gives null.
         */
        val spread: Double? get() = if (values.size >= 2) values.max() - values.min() else null
        val verified: Boolean get() = readings.all { it.verified }
    }
}
