package com.pelraria.hybriddash.obd.replay

import com.pelraria.hybriddash.obd.BaseObdTransport
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.ObdResponseCodec
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [ObdTransport] che “riproduce” una sessione registrata ([ReplayEntry]) invece di parlare con l'auto.
 *
 * Ogni `sendCommand` decodifica, in base al comando inviato, la prossima risposta registrata, facendo
 * trascorrere lo stesso tempo tra una risposta e la successiva che c'era nella sessione originale
 * (diviso per [speedMultiplier]). Se [loop] è attivo, la sessione torna all'inizio da sola quando
 * le risposte di un comando sono esaurite; altrimenti si risponde con NoData.
 */
class ReplayTransport(
    entries: List<ReplayEntry>,
    initialSpeedMultiplier: Double = 1.0,
    private val loop: Boolean = true,
) : BaseObdTransport() {

    /**
     * Each command's replies are sorted by time so the cursor walks them in recorded order, even
     * if the log interleaves commands.
     */
    private val byCommand = entries
        .groupBy { it.command }
        .mapValues { (_, list) -> list.sortedBy { it.timestampMillis } }

    private val cursors = mutableMapOf<String, Int>()
    private val lastReturnedTimestampMillis = mutableMapOf<String, Long>()

    /**
     * Moltiplicatore di velocità dal vivo: modificabile anche durante una riproduzione, a differenza
     * di un parametro del costruttore, che è bloccato per la vita dell'oggetto.
     */
    private val _speedMultiplier = MutableStateFlow(initialSpeedMultiplier)
    val speedMultiplier: StateFlow<Double> = _speedMultiplier.asStateFlow()

    fun setSpeedMultiplier(value: Double) {
        // Zero or negative values are rejected because the recorded gap is divided by this value.
        require(value > 0) { "il moltiplicatore di velocità deve essere positivo" }
        _speedMultiplier.value = value
    }

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private var currentHeader: String = "7DF"

    override suspend fun connect() {
        // Connecting resets the header, so a header set by ATSH does not carry over to a new
        // session.
        currentHeader = "7DF"
        _connectionState.value = ConnectionState.Connected
    }

    override suspend fun disconnect() {
        _connectionState.value = ConnectionState.Disconnected
    }

    override suspend fun sendCommandInternal(command: String): ObdResponse {
        val normalized = command.replace(" ", "").uppercase()
        if (normalized.startsWith("ATSH")) {
            currentHeader = normalized.removePrefix("ATSH")
            return ObdResponse.Ok("OK")
        }

        // Le richieste specifiche per modulo ("<header>:<comando>") hanno la precedenza sulle
        // registrazioni nude solo comando.
        val commandKey = "$currentHeader:$command"
        // Lookup uses the raw command, while the ATSH check above uses the normalized form, so
        // recorded keys must match the command's spacing and case exactly.
        val key = if (byCommand.containsKey(commandKey)) commandKey else command
        val queue = byCommand[key]
        if (queue.isNullOrEmpty()) return ObdResponse.NoData

        var cursor = cursors.getOrElse(key) { 0 }
        if (cursor >= queue.size) {
            if (!loop) return ObdResponse.NoData
            cursor = 0
            // Dropping the last timestamp on wrap means the first reply of a new loop comes back
            // with no wait, instead of using a negative gap to the previous loop's end.
            lastReturnedTimestampMillis.remove(key)
        }

        val entry = queue[cursor]
        // Timing is tracked per key, so the wait reflects the gap between two replies to the same
        // command, not to any command.
        val previousTimestamp = lastReturnedTimestampMillis[key]
        if (previousTimestamp != null) {
            val delta = entry.timestampMillis - previousTimestamp
            if (delta > 0) {
                // Example: a 500 ms gap at multiplier 2.0 becomes a 250 ms wait; results under 1
                // ms are truncated to 0 and skip the delay.
                val scaledDelay = (delta / _speedMultiplier.value).toLong()
                if (scaledDelay > 0) delay(scaledDelay)
            }
        }
        lastReturnedTimestampMillis[key] = entry.timestampMillis
        cursors[key] = cursor + 1

        return ObdResponseCodec.decode(entry.response)
    }
}
