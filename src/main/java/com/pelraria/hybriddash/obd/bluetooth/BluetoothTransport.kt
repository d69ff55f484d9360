package com.pelraria.hybriddash.obd.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.pelraria.hybriddash.obd.BaseObdTransport
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdCommandWhitelist
import com.pelraria.hybriddash.obd.ObdInitializer
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.PassiveMonitorCapable
import com.pelraria.hybriddash.obd.WhitelistedRawChannel
import com.pelraria.hybriddash.obd.scheduler.StCapableTransport
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Transport OBD su Bluetooth Classic (SPP/RFCOMM).
 *
 * Connessione al MAC configurato, sequenza di init tramite canale in whitelist,
 * invio comandi con timeout.
 *
 * - I read sono dispatch in background con timeout reale (le InputStream
 *   Bluetooth non hanno un timeout di read): una read "appesa" su una
 *   socket morta non blocca mai il caller.
 * - Reconnect automatico con backoff esponenziale asincrono (1→30 s); il ramo
 *   "disconnessione volontaria" cancella il job di reconnect prima di chiudere.
 * - Dopo troppi timeout di fila (vedi [ConsecutiveTimeoutTracker]) si presume
 *   una disconnessione silenziosa del Bluetooth: la connessione viene scartata
 *   esplicitamente e si riconnette (backoff incluso).
 */
class BluetoothTransport(
    private val bluetoothAdapter: BluetoothAdapter,
    private val macAddress: String,
    private val messages: BluetoothTransportMessages = BluetoothTransportMessages(),
) : BaseObdTransport(), StCapableTransport, PassiveMonitorCapable {

    /**
     * With SupervisorJob, one failed read or reconnect child does not cancel the other coroutines
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    @Volatile private var intentionalDisconnect = false
    @Volatile private var connecting = false
    private var reconnectJob: Job? = null

    private val timeoutTracker = ConsecutiveTimeoutTracker()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /** Supporto dei comandi ST nella sessione corrente. */
    private val _stSupported = MutableStateFlow(false)
    override val stSupported: StateFlow<Boolean> = _stSupported.asStateFlow()

    override fun reportStFailure() {
        // This stays false until the next full init sets it again from the initializer's result.
        _stSupported.value = false // ST disattivato per il resto della sessione
    }

    private val _firmwareVersion = MutableStateFlow<String?>(null)
    val firmwareVersion: StateFlow<String?> = _firmwareVersion.asStateFlow()

    private val _deviceDescription = MutableStateFlow<String?>(null)
    val deviceDescription: StateFlow<String?> = _deviceDescription.asStateFlow()

    @Volatile private var initializations = 0

    /** Quante init complete in questa istanza (contano anche le riconnessioni automatiche). */
    override val initializationCount: Int
        get() = initializations

    override suspend fun connect() {
        // Cleared first so that scheduleReconnect below is not suppressed by an earlier
        // disconnect().
        intentionalDisconnect = false
        reconnectJob?.cancel()
        reconnectJob = null
        if (!attemptConnection()) scheduleReconnect()
    }

    override suspend fun disconnect() {
        // Il flag va impostato PRIMA di chiudere la socket: così un eventuale
        // handleConnectionLost() non avvia una riconnessione.
        intentionalDisconnect = true
        reconnectJob?.cancel()
        reconnectJob = null
        closeQuietly()
        _connectionState.value = ConnectionState.Disconnected
    }

    override suspend fun sendCommandInternal(command: String): ObdResponse {
        // Commands are refused while Connecting, so init traffic alone uses the channel during
        // connection.
        if (_connectionState.value != ConnectionState.Connected) {
            return ObdResponse.Error("trasporto non connesso")
        }
        return try {
            writeAndRead(command, DEFAULT_TIMEOUT_MILLIS)
        } catch (e: IOException) {
            // An IOException means the stream is unusable. The connection is dropped and
            // reconnected, and the caller still gets an Error response.
            handleConnectionLost()
            ObdResponse.Error(e.message ?: "errore di comunicazione")
        }
    }

    override suspend fun passiveMonitor(
        durationMillis: Long,
        receiveFilterId: String?,
        onFrame: (timestampMs: Long, line: String) -> Unit,
    ) {
        // Il comando di monitor deve essere in whitelist.
        ObdCommandWhitelist.check(MONITOR_ALL_COMMAND)
        // Returns silently when not connected; no frames are delivered.
        if (_connectionState.value != ConnectionState.Connected) return
        val out = output ?: return
        val inp = input ?: return

        // Imposta (o azzera) il filtro di ricezione CAN…
        if (receiveFilterId == null) writeAndRead(CLEAR_FILTER_COMMAND, DEFAULT_TIMEOUT_MILLIS)
        else writeAndRead("$CAN_RECEIVE_ADDRESS_COMMAND $receiveFilterId", DEFAULT_TIMEOUT_MILLIS)

        // …poi il dongle emette i frame per tutta la durata.
        withContext(Dispatchers.IO) {
            // Cleanup garantito in NonCancellable: un carattere interrompe il
            // monitor, poi si attende il prompt prima di riusare il canale.
            suspend fun cleanup() {
                runCatching {
                    out.write(byteArrayOf(' '.code.toByte())) // un carattere qualsiasi interrompe ATMA
                    out.flush()
                }
                runCatching {
                    // Deferred dedicato: un drain che resta appeso non lega MAI
                    // il caller oltre il budget (come readWithRealTimeout).
                    val resync = scope.async(Dispatchers.IO) { readUntilPrompt(inp) }
                    // The drain is given at most this long. It is then cancelled whether or not
                    // the prompt arrived.
                    withTimeoutOrNull(PASSIVE_RESYNC_TIMEOUT_MILLIS) { resync.await() }
                    resync.cancel()
                }
            }
            out.write("$MONITOR_ALL_COMMAND\r".toByteArray(Charsets.US_ASCII))
            out.flush()
            val splitter = PassiveFrameSplitter()
            val buf = ByteArray(1)
            val tEnd = System.currentTimeMillis() + durationMillis
            try {
                // The loop polls available() instead of calling a blocking read. This lets the
                // wall-clock deadline and cancellation be honoured even when no frames arrive.
                loop@ while (System.currentTimeMillis() < tEnd) {
                    // This is the cancellation check while bytes keep arriving, since delay() is
                    // then never reached.
                    coroutineContext.ensureActive()
                    if (inp.available() > 0) {
                        val n = inp.read(buf)
                        if (n == -1) break@loop // EOF: connessione chiusa
                        // Each byte maps to one char, matching the single-byte ASCII the dongle
                        // sends. The splitter returns a line only when one is complete.
                        splitter.feed(buf[0].toInt().toChar())?.let { line ->
                            onFrame(System.currentTimeMillis(), line)
                        }
                    } else {
                        delay(PASSIVE_POLL_INTERVAL_MILLIS)
                    }
                }
            } finally {
                // NonCancellable lets the stop byte and prompt drain run even when the caller was
                // cancelled. Otherwise the next command would read leftover monitor output.
                withContext(NonCancellable) { cleanup() }
            }
        }
    }

    private suspend fun attemptConnection(): Boolean {
        connecting = true
        try {
            _connectionState.value = ConnectionState.Connecting
            try {
                var createdSocket: BluetoothSocket? = null
                // createdSocket is kept outside the block so the timeout branch can still close a
                // socket that never reached the socket field.
                val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) {
                    withContext(Dispatchers.IO) {
                        bluetoothAdapter.cancelDiscovery() // slot radio per il connect
                        val s = bluetoothAdapter.getRemoteDevice(macAddress)
                            .createRfcommSocketToServiceRecord(SPP_UUID)
                        createdSocket = s
                        s.connect() // bloccante
                        socket = s
                        input = s.inputStream
                        output = s.outputStream
                    }
                }
                if (connected == null) {
                    // Timeout: chiude la socket eventualmente creata.
                    runCatching { createdSocket?.close() }
                    closeQuietly()
                    _connectionState.value = ConnectionState.Error(messages.connectTimeout)
                    return false
                }
                // Init tramite canale in whitelist; vale anche per la
                // riconnessione automatica.
                val whitelisted = WhitelistedRawChannel { cmd, to -> writeAndRead(cmd, to) }
                // Init goes through the whitelisted channel even on automatic reconnects. A
                // timeout here re-enters onCommandTimeout while connecting is true.
                val result = ObdInitializer(whitelisted::send).initialize()
                _stSupported.value = result.stSupported
                _firmwareVersion.value = result.firmwareVersion
                _deviceDescription.value = result.deviceDescription
                // Counted only after init completes, so failed or timed-out attempts never
                // increase initializationCount.
                initializations++
                _connectionState.value = ConnectionState.Connected
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: SecurityException) {
                closeQuietly()
                _connectionState.value = ConnectionState.Error(messages.permissionMissing)
                return false
            } catch (e: Exception) {
                closeQuietly()
                _connectionState.value = ConnectionState.Error(e.message ?: messages.connectFailed)
                return false
            }
        } finally {
            connecting = false
        }
    }

    /** Perdita connessione: Error (mai Disconnected spontaneo) + reconnect. */
    private fun handleConnectionLost() {
        closeQuietly()
        // closeQuietly runs even on this path, so resources are released whether or not a
        // reconnect follows.
        if (intentionalDisconnect) return // eco di un disconnect() appena chiamato
        _connectionState.value = ConnectionState.Error(messages.connectionLost)
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (intentionalDisconnect) return
        // Only one reconnect loop is kept. A new schedule replaces any earlier one.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            var delayMs = INITIAL_BACKOFF_MILLIS
            // The delay grows 1 s, 2 s, 4 s, 8 s, 16 s, then stays at 30 s until an attempt
            // succeeds or disconnect() sets the flag.
            while (isActive && !intentionalDisconnect) {
                delay(delayMs)
                // Checked again after the delay, because disconnect() may have run while this
                // coroutine was sleeping.
                if (intentionalDisconnect) return@launch
                if (attemptConnection()) return@launch
                delayMs = (delayMs * 2).coerceAtMost(MAX_BACKOFF_MILLIS)
            }
        }
    }

    private suspend fun writeAndRead(command: String, timeoutMillis: Long): ObdResponse {
        val out = output ?: return ObdResponse.Error("trasporto non connesso")
        val inp = input ?: return ObdResponse.Error("trasporto non connesso")
        return withContext(Dispatchers.IO) {
            out.write("$command\r".toByteArray(Charsets.US_ASCII))
            out.flush()
            // Once written, the reply is read to the prompt (or the exchange times out) even if the
            // caller is cancelled, so it never stays in the stream for the next command.
            withContext(NonCancellable) { readWithRealTimeout(inp, timeoutMillis) }
        }
    }

    /**
     * Lettura con timeout REALE. Il read della stream gira su dispatcher IO in
     * un Deferred; `await()` ha timeout. Su timeout il Deferred viene
     * cancellato e il timeout viene conteggiato dal tracker.
     */
    private suspend fun readWithRealTimeout(inp: InputStream, timeoutMillis: Long): ObdResponse {
        // The read runs in the transport's own scope, not the caller's, so a read blocked on a
        // dead socket holds only this Deferred. The caller is freed when the timeout fires.
        val deferred = scope.async(Dispatchers.IO) { readUntilPrompt(inp) }
        return try {
            val raw = withTimeout(timeoutMillis) { deferred.await() }
            timeoutTracker.onSuccess()
            interpretRawResponse(raw)
        } catch (e: TimeoutCancellationException) {
            // Cancelling does not unblock a read already inside the stream. That read stays
            // pending until the socket is closed or a byte arrives.
            deferred.cancel() // best-effort: il read nativo non è interrompibile
            onCommandTimeout()
            ObdResponse.Timeout
        }
    }

    private suspend fun onCommandTimeout() {
        // The tracker decides whether this timeout completes a run of consecutive timeouts. Any
        // successful read resets that run through onSuccess.
        if (timeoutTracker.onTimeout()) {
            // Troppi timeout di fila: scarta la connessione esplicitamente → backoff + reconnect.
            handleConnectionLost()
            return
        }
        // Timeout isolato: riconnessione immediata, se non già in corso.
        if (connecting) return
        closeQuietly()
        // The same attempt-then-backoff path as connect(), so a failed immediate retry still ends
        // in the scheduled reconnect loop.
        if (!attemptConnection()) scheduleReconnect()
    }

    /** Drena l'InputStream fino al prompt `>`, eco del comando compreso. */
    private fun readUntilPrompt(input: InputStream): String {
        val sb = StringBuilder()
        val buf = ByteArray(1)
        // Reads one byte at a time so nothing past the prompt is consumed and left missing for the
        // next command.
        while (input.read(buf) != -1) {
            val c = buf[0].toInt().toChar()
            if (c == PROMPT_CHAR) return sb.toString()
            if (c != '\u0000') sb.append(c) // i NUL vengono scartati
        }
        // End of stream before a prompt is reported as IOException, which sendCommandInternal
        // treats as a lost connection.
        throw IOException("connessione chiusa dal dongle")
    }

    private fun interpretRawResponse(raw: String): ObdResponse {
        // Carriage returns become newlines, so multi-line replies keep their line breaks once
        // trimmed.
        val text = raw.replace("\r", "\n").trim()
        // An empty reply, for example only whitespace before the prompt, is treated as NoData
        // rather than Ok.
        if (text.isEmpty()) return ObdResponse.NoData
        val upper = text.uppercase()
        return when {
            "NO DATA" in upper -> ObdResponse.NoData
            "CAN ERROR" in upper || "BUS ERROR" in upper -> ObdResponse.Error(text)
            "UNABLE TO CONNECT" in upper -> ObdResponse.Error(text)
            // Only a reply that is exactly "?" counts as unrecognised. A "?" inside longer text
            // falls through to Ok.
            upper == "?" -> ObdResponse.Error("comando non riconosciuto dal dongle")
            else -> ObdResponse.Ok(text)
        }
    }

    private fun closeQuietly() {
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        // Fields are nulled so that writeAndRead and passiveMonitor see "not connected" instead of
        // using closed streams.
        input = null
        output = null
        socket = null
    }

    companion object {
        /**
         * This is the standard Serial Port Profile service UUID used for RFCOMM to serial dongles.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val CONNECT_TIMEOUT_MILLIS = 10_000L
        private const val DEFAULT_TIMEOUT_MILLIS = 1_500L
        private const val INITIAL_BACKOFF_MILLIS = 1_000L
        private const val MAX_BACKOFF_MILLIS = 30_000L
        private const val PROMPT_CHAR = '>'

        const val MONITOR_ALL_COMMAND = "ATMA"
        private const val CAN_RECEIVE_ADDRESS_COMMAND = "ATCRA"
        private const val CLEAR_FILTER_COMMAND = "ATAR"
        private const val PASSIVE_POLL_INTERVAL_MILLIS = 20L
        private const val PASSIVE_RESYNC_TIMEOUT_MILLIS = 2_000L
    }
}
