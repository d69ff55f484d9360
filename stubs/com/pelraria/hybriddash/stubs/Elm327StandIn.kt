package com.pelraria.hybriddash.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelraria.hybriddash.obd.DisallowedCommandException
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.bluetooth.BluetoothTransport
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.obd.synthetic.SyntheticVehicleState
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stand-in for the ELM327 OBD-II adapter that the app reaches over Bluetooth (SPP/RFCOMM), for
 * Robolectric tests. It answers on the socket that Robolectric's Bluetooth shadows hand to
 * [BluetoothTransport] (the shadow socket's piped streams), one RFCOMM connection after another.
 *
 * It speaks the ELM327 text protocol: commands ended by CR, replies ended by the `>` prompt, echo,
 * linefeeds, spaces and headers as ATE/ATL/ATS/ATH set them, the reset banner (ATZ/ATWS/ATI),
 * ATRV, ATSH, ATCRA/ATAR receive filter, and `?` for what it doesn't know. An adapter built with
 * [stDeviceDescription] also answers the ST commands (STDI, STPX...) as the ST-capable ones do;
 * a plain one answers `?`. Every OBD request goes to the project's own [SyntheticTransport], whose
 * DrivingCycleSimulator computes the car's answers; its frames are then shown as the settings ask.
 * ATMA lists, until any byte arrives, the broadcast frames that this stand-in puts on its bus,
 * built from the same simulated state: 0B4 speed (km/h x100), 1C4 engine rpm, 3CB SoC (% x2).
 *
 * Wiring in a test: grant BLUETOOTH_CONNECT (ShadowApplication.grantPermissions), then
 * `val elm = Elm327StandIn.pairedWith(context)`, point the app at it as the settings page does
 * (`TransportPreferences(context).bluetoothMacAddress = elm.device.address`), take the transport
 * from ObdTransportFactory, and `elm.close()` at the end.
 */
class Elm327StandIn(
    val device: BluetoothDevice,
    private val vehicle: SyntheticTransport = SyntheticTransport(),
    private val stDeviceDescription: String? = null,
) : Closeable {

    /** False: the adapter keeps reading what it's sent but answers nothing (a hung adapter). */
    @Volatile var answering = true

    @Volatile private var closed = false
    private val thread = Thread(::acceptConnections, "Elm327StandIn").apply { isDaemon = true }

    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var protocol = "0"
    private var receiveFilter: String? = null

    private val eol get() = if (linefeeds) "\r\n" else "\r"

    fun start(): Elm327StandIn {
        runBlocking { vehicle.connect() }
        thread.start()
        return this
    }

    override fun close() {
        closed = true
        thread.interrupt()
        thread.join(JOIN_MILLIS)
    }

    private fun acceptConnections() {
        while (!closed) {
            // The shadows hand every caller the same socket until reset: the one the app's next
            // connect gets. Without BLUETOOTH_CONNECT the phone can't reach the adapter yet.
            val socket = try {
                device.createRfcommSocketToServiceRecord(BluetoothTransport.SPP_UUID)
            } catch (e: SecurityException) {
                try { Thread.sleep(PERMISSION_RETRY_MILLIS) } catch (e: InterruptedException) { return }
                continue
            }
            val shadow = shadowOf(socket)
            serve(shadow.outputStreamSink, shadow.inputStreamFeeder)
        }
    }

    /** One RFCOMM connection, until the phone closes its end. */
    private fun serve(fromPhone: InputStream, toPhone: OutputStream) {
        try {
            var c = fromPhone.read()
            // The phone holds this socket now: the next connection gets a socket of its own.
            ShadowBluetoothDevice.reset()
            val line = StringBuilder()
            while (c != -1) {
                when (val ch = c.toChar()) {
                    '\r' -> {
                        execute(line.toString().trim(), fromPhone, toPhone)
                        line.clear()
                    }
                    '\n', '\u0000' -> Unit
                    else -> line.append(ch)
                }
                c = fromPhone.read()
            }
        } catch (e: IOException) {
            // The phone closed the link (or the stand-in is closing).
        } catch (e: InterruptedException) {
            // The stand-in is closing.
        } finally {
            runCatching { toPhone.close() }
        }
    }

    private fun execute(command: String, fromPhone: InputStream, toPhone: OutputStream) {
        if (!answering) return
        val echoed = if (echo) "$command\r" else ""
        val compact = command.uppercase().replace(" ", "")
        if (compact == "ATMA") {
            toPhone.write(echoed.toByteArray(Charsets.US_ASCII))
            monitor(fromPhone, toPhone)
            return
        }
        val reply = answer(command.uppercase(), compact)
        val text = echoed + reply.joinToString("") { it + eol } + eol + ">"
        toPhone.write(text.toByteArray(Charsets.US_ASCII))
        toPhone.flush()
    }

    private fun answer(upper: String, compact: String): List<String> = when {
        compact == "ATZ" || compact == "ATWS" -> { reset(); listOf("", "", FIRMWARE_BANNER) }
        compact == "ATD" -> { reset(); listOf("OK") }
        compact == "ATI" -> listOf(FIRMWARE_BANNER)
        compact == "ATRV" -> listOf(String.format(Locale.ROOT, "%.1fV", state().controlModuleVoltage))
        compact == "ATDPN" -> listOf(if (protocol == "0") "A6" else protocol)
        compact == "ATAR" -> { receiveFilter = null; listOf("OK") }
        // The argument is stored unchecked. A bare ATCRA leaves an empty filter that matches no
        // frame, whereas a real ELM327 takes ATCRA with no address as a reset, like ATAR.
        compact.startsWith("ATCRA") -> { receiveFilter = compact.removePrefix("ATCRA"); listOf("OK") }
        compact.startsWith("ATSH") -> {
            runBlocking { vehicle.sendCommand("ATSH ${compact.removePrefix("ATSH")}") }
            listOf("OK")
        }
        // Any argument is stored. A real ELM327 answers `?` to a protocol number it does not have.
        compact.startsWith("ATSP") -> { protocol = compact.removePrefix("ATSP"); listOf("OK") }
        compact.length == 4 && compact[3] in "01" && compact.take(3) in SWITCHES -> {
            val on = compact[3] == '1'
            when (compact.take(3)) {
                "ATE" -> echo = on
                "ATL" -> linefeeds = on
                "ATS" -> spaces = on
                "ATH" -> headers = on
            }
            listOf("OK")
        }
        ACCEPTED_AT_PREFIXES.any { compact.startsWith(it) } -> listOf("OK")
        compact.startsWith("ST") -> when {
            stDeviceDescription == null -> listOf("?")
            compact == "STDI" -> listOf(stDeviceDescription)
            compact.startsWith("STPX") -> busRequest(upper)
            else -> listOf("OK")
        }
        HEX.matches(compact) -> busRequest(compact)
        else -> listOf("?")
    }

    /** The request goes on the simulated car's bus; its frames are shown as the settings ask. */
    private fun busRequest(request: String): List<String> {
        val response = try {
            runBlocking { vehicle.sendCommand(request) }
        } catch (e: DisallowedCommandException) {
            return listOf("?")
        }
        val frames = (response as? ObdResponse.Ok)?.raw?.lines().orEmpty()
            .filter { receiveFilter == null || it.substringBefore(' ') == receiveFilter }
            .map { show(it.split(' ')) }
        return frames.ifEmpty { listOf("NO DATA") }
    }

    /** Lists the bus frames until any byte arrives from the phone. */
    private fun monitor(fromPhone: InputStream, toPhone: OutputStream) {
        var tick = 0
        while (fromPhone.available() == 0) {
            val (id, data) = broadcastFrames(state())[tick++ % BROADCAST_IDS]
            if (receiveFilter == null || receiveFilter == id) {
                val frame = listOf(id) + data.map { "%02X".format(it) }
                toPhone.write((show(frame) + eol).toByteArray(Charsets.US_ASCII))
                toPhone.flush()
            }
            Thread.sleep(FRAME_INTERVAL_MILLIS)
        }
        fromPhone.read()
        toPhone.write(("STOPPED$eol$eol>").toByteArray(Charsets.US_ASCII))
        toPhone.flush()
    }

    private fun broadcastFrames(s: SyntheticVehicleState): List<Pair<String, List<Int>>> = listOf(
        "0B4" to word((s.speedKmh * 100).roundToInt()) + List(6) { 0 },
        "1C4" to word(s.engineRpm) + List(6) { 0 },
        "3CB" to listOf((s.socPercent * 2).roundToInt().coerceIn(0, 255)) + List(7) { 0 },
    )

    private fun word(value: Int): List<Int> {
        val v = value.coerceIn(0, 0xFFFF)
        return listOf(v shr 8, v and 0xFF)
    }

    /** A frame ("7E8 03 41 0D 32") as ATH and ATS have it shown. */
    private fun show(frame: List<String>): String =
        (if (headers) frame else frame.drop(1)).joinToString(if (spaces) " " else "")

    private fun state() = vehicle.currentSimulatedState()

    private fun reset() {
        echo = true
        linefeeds = false
        spaces = true
        headers = false
        protocol = "0"
        receiveFilter = null
        runBlocking { vehicle.sendCommand("ATSH 7DF") }
    }

    companion object {
        const val FIRMWARE_BANNER = "ELM327 v1.5"
        private const val DEFAULT_ADDRESS = "00:1D:A5:68:98:8B"

        private val SWITCHES = setOf("ATE", "ATL", "ATS", "ATH")
        private val ACCEPTED_AT_PREFIXES = listOf("ATCAF", "ATAT", "ATFCSH", "ATFCSD", "ATFCSM", "ATCF", "ATCM", "ATSI")
        private val HEX = Regex("^[0-9A-F]+$")
        private const val BROADCAST_IDS = 3
        private const val FRAME_INTERVAL_MILLIS = 10L
        private const val PERMISSION_RETRY_MILLIS = 100L
        private const val JOIN_MILLIS = 2_000L

        /**
         * Pairs a stand-in with the phone's Bluetooth as a user does (Bluetooth on, the adapter
         * bonded; the platform asks BLUETOOTH_CONNECT for its sockets, as from Android 12) and
         * switches it on.
         */
        fun pairedWith(
            context: Context,
            vehicle: SyntheticTransport = SyntheticTransport(),
            stDeviceDescription: String? = null,
        ): Elm327StandIn {
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(DEFAULT_ADDRESS)
            shadowOf(device).apply {
                setName("OBDII")
                setBondState(BluetoothDevice.BOND_BONDED)
                setShouldThrowSecurityExceptions(true)
            }
            shadowOf(adapter).setBondedDevices(setOf(device))
            return Elm327StandIn(device, vehicle, stDeviceDescription).start()
        }
    }
}
