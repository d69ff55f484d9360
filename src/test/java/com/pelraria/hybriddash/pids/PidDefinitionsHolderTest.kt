/*
 * Checks PidDefinitionsHolder under Robolectric, where the application's files directory and the
 * chr2021.json asset are real. Holders built on the same application share the saved file
 * pids/chr2021.json. A second holder therefore stands in for a restart and must read back what the
 * first one wrote. The tests cover seeding from the shipped asset, refusing broken imports without
 * touching saved state, and migrating an old saved file against the asset. The last test sends
 * each shipped request to SyntheticTransport and decodes the replies with HvSignalReader and
 * PidSignalDecoder.
 */
package com.pelraria.hybriddash.pids

import android.app.Application
import com.pelraria.hybriddash.core.HvSignalReader
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PidDefinitionsHolderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The holder's persisted file. Tests read it with their own PidDefinitionRepository to see
     * what was actually written, and one test writes an old file here before any holder exists.
     */
    private val savedFile = File(app.filesDir, "pids/chr2021.json")

    @Test
    fun shippedDefinitionsAreSeededSavedExportedAndReimported() {
        val holder = PidDefinitionsHolder(app)
        val shipped = holder.definitions.value
        // Constructing the holder is enough to write the shipped definitions out, so reading the
        // file directly gives the same value.
        assertEquals(PidLoadResult.Success(shipped), PidDefinitionRepository(PidDefinitionStore(savedFile)).load())

        // The single() below requires the first shipped request to have exactly one signal; only
        // that signal's label changes and the rest of the list is kept.
        val first = shipped.requests.first()
        val edited = shipped.copy(
            requests = listOf(first.copy(signals = listOf(first.signals.single().copy(label = "SoC")))) +
                shipped.requests.drop(1),
        )
        assertEquals(PidLoadResult.Success(edited), holder.saveDefinitions(edited))
        val exported = holder.exportCurrentAsJson()

        // A restart keeps the saved edit; the export imports back to the same definitions.
        val restarted = PidDefinitionsHolder(app)
        assertEquals(edited, restarted.definitions.value)
        assertEquals(PidLoadResult.Success(edited), restarted.importAndSave(exported))
    }

    @Test
    fun brokenImportsAreRefusedWithTheirErrors() {
        val holder = PidDefinitionsHolder(app)
        val before = holder.definitions.value
        val exported = holder.exportCurrentAsJson()

        // Renaming the vehicle key makes the JSON fail to deserialize, so the result is
        // ParseFailed rather than ValidationFailed.
        assertTrue(holder.importAndSave(exported.replaceFirst("\"vehicle\"", "\"veicolo\"")) is PidLoadResult.ParseFailed)
        // Service 2E still parses but fails validation, giving one error that names the request id
        // and the rejected value.
        val refused = holder.importAndSave(exported.replaceFirst("\"service\": \"22\"", "\"service\": \"2E\""))
        val errors = (refused as PidLoadResult.ValidationFailed).errors
        assertEquals(1, errors.size)
        assertTrue(errors.single().startsWith("service di 'hv_soc_7d2': '2E'"))
        assertEquals(before, holder.definitions.value)
        assertEquals(before, PidDefinitionsHolder(app).definitions.value)
    }

    @Test
    fun savedDefinitionsAreMigratedAndMergedWithTheAsset() {
        val brake = PidSignalDefinition(
            "brake_master_cylinder_pressure", "freno", "bar", 0, 1, false, 1.0, 0.0, 0.0, 255.0, false,
        )
        // Old SoC signal: after migration only its label and verified flag may differ, and every
        // other value, 0.4 included, stays as written here.
        val soc = PidSignalDefinition("hv_soc_7d2", "vecchia", "%", 0, 1, false, 0.4, 0.0, 0.0, 100.0, false)
        val old = PidDefinitionFile(
            vehicle = "C-HR 2021",
            schemaVersion = 1,
            requests = listOf(
                PidRequestDefinition("hv_soc_7d2", "7D2", "7DA", "22", "1F5B", 1, PidPriority.LOW, listOf(soc)),
                PidRequestDefinition("fuel_flow_std_7e8", "7E0", "7E8", "01", "5E", 1, PidPriority.HIGH, listOf(brake.copy(id = "fuel_rate_std"))),
                PidRequestDefinition("brake_7b0", "7B0", "7B8", "21", "06", 1, PidPriority.FAST, listOf(brake)),
            ),
        )
        savedFile.parentFile!!.mkdirs()
        // Written before any holder is built, so the next constructor finds a saved file and
        // migrates it instead of seeding from the asset.
        savedFile.writeText(Json.encodeToString(PidDefinitionFile.serializer(), old))

        val migrated = PidDefinitionsHolder(app).definitions.value
        // The asset is parsed separately, with a repository pointed at an unused cache file, only
        // to get the shipped request ids for comparison.
        val shipped = PidDefinitionRepository(PidDefinitionStore(File(app.cacheDir, "x"))).parseAndValidate(
            app.assets.open("chr2021.json").bufferedReader().readText(),
        ) as PidLoadResult.Success
        // Legacy 7B0 21 06 request dropped, fuel request moved to LOW, asset metadata refreshed on
        // the kept signal (its decoding left alone), missing requests appended.
        assertEquals(shipped.definitions.requests.map { it.id }.toSet(), migrated.requests.map { it.id }.toSet())
        assertEquals(PidPriority.LOW, migrated.requests.single { it.id == "fuel_flow_std_7e8" }.priority)
        val migratedSoc = migrated.requests.first().signals.single()
        assertEquals(soc.copy(label = "SoC batteria HV", verified = true), migratedSoc)
        assertEquals(1, migrated.revision)
    }

    @Test
    fun shippedSignalsDecodeTheSyntheticCarsReplies() = runBlocking {
        val definitions = PidDefinitionsHolder(app).definitions.value
        // The clock stays at 0, which keeps the simulated car at the start of its cycle, where the
        // shift check below expects park.
        val transport = SyntheticTransport(clock = { 0L })
        transport.connect()
        // ATSH sets the header to the request's ECU before its command is sent. Each reply is
        // keyed by definitions.responseKey so that readAll can pair it with its request.
        val responses = definitions.requests.associate { request ->
            transport.sendCommand("ATSH ${request.ecu}")
            definitions.responseKey(request) to transport.sendCommand(request.command)
        }
        val readings = HvSignalReader.readAll(definitions, responses)
        val state = transport.currentSimulatedState()

        assertEquals(state.socPercent, readings.getValue("hv_soc").value!!, 0.2)
        assertEquals(state.brakePressureBar, readings.getValue("brake_pressure").value!!, 0.01)
        // Standing still at the start of the cycle: lever code 0x80, park.
        assertEquals(0x80.toDouble(), readings.getValue("shift_position").value!!, 0.0)
        // A one-bit signal counts from the least significant bit: park's 0x80 is bit 7 alone.
        val shift = definitions.requests.flatMap { it.signals }.single { it.id == "shift_position" }
        // Zeros pad the payload up to byteOffset so that 0x80 sits in the byte the signal reads;
        // only bitIndex changes between the eight decodes.
        val bits = (0..7).map { bit ->
            (PidSignalDecoder.decode(shift.copy(bitIndex = bit), List(shift.byteOffset) { 0 } + 0x80) as SignalDecodeResult.Value).physicalValue
        }
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0), bits)
    }
}
