/*
 * Exercises the OBD layer without hardware. It covers the AT initialisation through the command
 * whitelist, the whitelist's refusals, and the polling scheduler against the synthetic vehicle
 * with an injected clock. It also covers the synthetic drive cycle's charging phases, replay of
 * recorded responses and ISO-TP frame assembly. Time moves only when a test assigns to its clock
 * variable, so rates and simulated states are exact.
 */
package com.pelraria.hybriddash.obd

import com.pelraria.hybriddash.obd.replay.ReplayEntry
import com.pelraria.hybriddash.obd.replay.ReplayTransport
import com.pelraria.hybriddash.obd.scheduler.PollPriority
import com.pelraria.hybriddash.obd.scheduler.PollTarget
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.obd.synthetic.DrivingCycleSimulator
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ObdLayerTest {

    @Test
    fun initializerRunsTheAtSequenceThroughTheWhitelistedChannel() = runTest {
        val sent = mutableListOf<String>()
        // The lambda plays the adapter and the whitelist wraps it, so sent records only commands
        // that passed the check.
        val channel = WhitelistedRawChannel { command, _ ->
            sent += command
            when (command) {
                "ATZ" -> ObdResponse.Ok(" ELM327 v2.3 ")
                "STDI" -> ObdResponse.Ok("STN2255 v5.6")
                else -> ObdResponse.Ok("OK")
            }
        }
        // The initializer takes the channel's send function, so every command it sends goes
        // through the whitelist.
        val result = ObdInitializer(channel::send).initialize()
        // The reset comes first and the ST device query comes last. In between are echo, linefeeds
        // and spaces off, headers on, protocol 6, CAN auto-formatting and adaptive timing.
        assertEquals(listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH1", "ATSP6", "ATCAF1", "ATAT1", "STDI"), sent)
        // The reset reply, trimmed, becomes the firmware version. The STDI reply becomes the
        // device description and turns on the ST path.
        assertEquals(ObdInitResult(stSupported = true, firmwareVersion = "ELM327 v2.3", deviceDescription = "STN2255 v5.6"), result)

        // A plain ELM327 answers "?" to STDI: no ST path. A failed reset stops the sequence.
        val plain = ObdInitializer { command, _ -> if (command == "STDI") ObdResponse.Ok("?") else ObdResponse.Ok("OK") }
        assertFalse(plain.initialize().stSupported)
        // Every command times out, so ATZ gets no answer and initialize throws instead of
        // returning.
        val dead = ObdInitializer { _, _ -> ObdResponse.Timeout }
        try {
            dead.initialize()
            fail("a reset without answer must abort the initialisation")
        } catch (expected: ObdInitializationException) {
        }
    }

    @Test
    fun whitelistRefusesWriteAndSecurityServicesBeforeSending() = runTest {
        val sent = mutableListOf<String>()
        val channel = WhitelistedRawChannel { command, _ -> sent += command; ObdResponse.Ok("OK") }
        // The cases are UDS write-by-identifier (2E), security access (27) and routine control
        // (31), an AT command with a NUL character, and the empty string. Each must throw before
        // the inner lambda runs.
        for (command in listOf("2E100401", "2701", "3101FF00", "ATMA\u0000", "")) {
            try {
                channel.send(command, 100)
                fail("$command must be refused")
            } catch (expected: DisallowedCommandException) {
            }
        }
        assertTrue(sent.isEmpty())
        assertTrue(ObdCommandWhitelist.isAllowed("010C"))
        // The spaced form of an AT command is accepted as well.
        assertTrue(ObdCommandWhitelist.isAllowed("AT SH 7E0"))
    }

    @Test
    fun schedulerPollsTheSyntheticVehicleAndReportsItsDiagnostics() = runTest {
        // now is read through both clock lambdas, so assigning it moves the simulated vehicle and
        // the scheduler together.
        var now = 1_000_000L
        val transport = SyntheticTransport(clock = { now })
        transport.connect()
        // The simulated drive moves 30 s past the connection before the first poll.
        now += 30_000
        val scheduler = PollingScheduler(
            transport = transport,
            targets = listOf(
                PollTarget(StandardPid.ENGINE_RPM, PollPriority.FAST),
                PollTarget(StandardPid.VEHICLE_SPEED, PollPriority.FAST),
            ),
            clock = { now },
        )
        val first = scheduler.pollCycle()
        // The state is read right after the poll with the clock unchanged, so the decoded replies
        // must equal it exactly, speed after rounding.
        val state = transport.currentSimulatedState()
        val rpm = (first.responses.getValue(StandardPid.ENGINE_RPM) as ObdResponse.Ok).raw
        val speed = (first.responses.getValue(StandardPid.VEHICLE_SPEED) as ObdResponse.Ok).raw
        assertEquals(state.engineRpm, StandardPid.decodeRpm(rpm))
        assertEquals(Math.round(state.speedKmh).toInt(), StandardPid.decodeSpeedKmh(speed))
        assertEquals(setOf(StandardPid.ENGINE_RPM, StandardPid.VEHICLE_SPEED), first.freshCommands)
        // One cycle gives no interval, so there is no rate yet.
        assertEquals(null, scheduler.diagnostics.value.measuredHz)

        now += 250
        scheduler.pollCycle()
        val diagnostics = scheduler.diagnostics.value
        // Two cycles 250 ms apart give 1000 / 250 = 4 Hz.
        assertEquals(4.0, diagnostics.measuredHz!!, 0.001)
        assertFalse(diagnostics.isDegraded)
        assertTrue(diagnostics.quarantinedCommands.isEmpty())
    }

    @Test
    fun theSimulatedPackChargesInRegenAndOnTheHighwayAndNotOnTheEvLaunch() {
        val cycle = DrivingCycleSimulator(seed = 42)
        // Ticks are tenths of a second: tick 1000 is 100.0 s, so 1000..1299 covers 100.0 to 129.9
        // s.
        val states = { ticks: IntRange -> ticks.map { cycle.stateAt(it / 10.0) } }
        // Regen (100-130 s) and the highway run (150-230 s) raise the pack's charge at every tick.
        assertTrue((states(1000..1299) + states(1500..2299)).all { it.batteryPowerKw < 0 && it.isCharging })
        // The first 30 s never charge.
        assertTrue(states(0..299).none { it.isCharging })
    }

    @Test
    fun replayAnswersFromRecordedEntriesInOrder() = runTest {
        // The entries are listed out of time order. The "7E2:010D" key ties that reply to the 7E2
        // header that ATSH7E2 sets below.
        val transport = ReplayTransport(
            listOf(
                ReplayEntry(2_000, "010D", "7E8 03 41 0D 32"),
                ReplayEntry(1_000, "010D", "7E8 03 41 0D 28"),
                ReplayEntry(1_000, "7E2:010D", "NO DATA"),
            ),
            initialSpeedMultiplier = 1_000.0,
            loop = false,
        )
        transport.connect()
        // The 1_000 entry answers first and the 2_000 one next, so replies follow timestamps, not
        // list order.
        assertEquals(40, StandardPid.decodeSpeedKmh((transport.sendCommand("010D") as ObdResponse.Ok).raw))
        assertEquals(50, StandardPid.decodeSpeedKmh((transport.sendCommand("010D") as ObdResponse.Ok).raw))
        // With loop off, both 010D entries are spent, so a third request gets NoData.
        assertEquals(ObdResponse.NoData, transport.sendCommand("010D"))
        transport.sendCommand("ATSH7E2")
        assertEquals(ObdResponse.NoData, transport.sendCommand("010D"))
        // A command with no recorded entry also answers NoData.
        assertEquals(ObdResponse.NoData, transport.sendCommand("0104"))
    }

    @Test
    fun isoTpAssemblesMultiFrameResponsesAndSpotsNegativeOnes() {
        val payload = (0 until 12).map { 0x62 + it }
        // Twelve bytes do not fit a single CAN frame, so the encoder splits them and the assembler
        // joins them back under the 7EA header.
        val encoded = IsoTpFrameEncoder.encode("7EA", payload)
        assertEquals(FrameAssemblyResult.Complete(payload), IsoTpFrameAssembler.assemble(encoded, "7EA"))
        // The first frame (10 08, length 8) carries six bytes and consecutive frame 21 carries the
        // last two. The padding zeros and the trailing ">" prompt are dropped.
        assertEquals(
            FrameAssemblyResult.Complete(listOf(0x61, 0x85, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06)),
            IsoTpFrameAssembler.assemble("7EA 10 08 61 85 01 02 03 04\n7EA 21 05 06 00 00 00 00 00\n>"),
        )
        // The first frame alone declares 8 bytes but holds only 6, so the result is Incomplete.
        assertTrue(IsoTpFrameAssembler.assemble("7EA 10 08 61 85 01 02 03 04") is FrameAssemblyResult.Incomplete)
        // 7F as the first payload byte marks a UDS negative response; 62 is a positive reply to
        // service 22.
        assertTrue(IsoTpFrameAssembler.isNegativeResponse("7EA 03 7F 22 31"))
        assertFalse(IsoTpFrameAssembler.isNegativeResponse("7EA 04 62 10 04 0A"))
        // Text that is not a frame comes back as Incomplete carrying the raw text.
        assertEquals(FrameAssemblyResult.Incomplete("NO DATA"), IsoTpFrameAssembler.assemble("NO DATA"))
    }
}
