package com.pelraria.hybriddash.ui.discovery

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import com.pelraria.hybriddash.R
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.core.AndroidTripWakeLock
import com.pelraria.hybriddash.core.ConsumptionPreferences
import com.pelraria.hybriddash.core.DefaultVehicleRepository
import com.pelraria.hybriddash.core.DisplayPreferences
import com.pelraria.hybriddash.core.ObdTransportFactory
import com.pelraria.hybriddash.core.PersistentFuelTotalizer
import com.pelraria.hybriddash.core.PidDefinitionsHolder
import com.pelraria.hybriddash.core.TransportPreferences
import com.pelraria.hybriddash.core.VehicleBackgroundPreferences
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockPreferences
import com.pelraria.hybriddash.core.discovery.DiscoveryLogEntry
import com.pelraria.hybriddash.core.discovery.DiscoveryLogReader
import com.pelraria.hybriddash.core.discovery.DiscoveryLogWriter
import com.pelraria.hybriddash.core.discovery.GuidedScript
import com.pelraria.hybriddash.license.ProLicenseModule
import com.pelraria.hybriddash.license.ProLicenseStore
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ConnectionState
import com.pelraria.hybriddash.obd.ObdResponse
import com.pelraria.hybriddash.obd.StandardPid
import com.pelraria.hybriddash.obd.synthetic.SyntheticTransport
import com.pelraria.hybriddash.stubs.Elm327StandIn
import com.pelraria.hybriddash.ui.common.UiText
import java.io.File
import java.time.Duration
import java.util.Optional
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiscoveryViewModelsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /** The simulated car's clock; its driving cycle starts when the adapter connects. */
    @Volatile private var now = 0L
    /** Runs on the adapter's thread as a request reaches the car, before its reply is sent. */
    @Volatile private var onRequest = {}
    /**
     * `onRequest` runs before the clock is read, so a hook can hold a request at the car before it
     * is answered.
     */
    private val car = SyntheticTransport(clock = { onRequest(); now })
    private val elm = run {
        // The permission is granted before pairing and before the repository is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        Elm327StandIn.pairedWith(app, car)
    }
    private val pids = PidDefinitionsHolder(app)

    /**
     * Shared with the gate below; `connect()` also waits on its info to know the car was
     * identified.
     */
    private val license = ProLicenseModule.provideLicense(app, ProLicenseStore(app), DoorLockTrialPreferences(app))

    /** The repository as the app builds it, on the paired adapter chosen in the settings. */
    private val repository = DefaultVehicleRepository(
        ObdTransportFactory(app, TransportPreferences(app).apply { bluetoothMacAddress = elm.device.address }),
        pids,
        TripLogRepository(app),
        ConsumptionPreferences(app),
        PersistentFuelTotalizer(app),
        VehicleBackgroundPreferences(app),
        DoorLockController(DoorLockPreferences(app)),
        DisplayPreferences(app),
        AndroidTripWakeLock(app),
        Optional.of(ProLicenseModule.provideGate(license)),
    )

    @After
    fun switchOff() {
        // Stopped off the main thread, which keeps running the view models' coroutines meanwhile.
        val stopped = CoroutineScope(Dispatchers.Default).async { repository.stop() }
        try {
            // `until` keeps the main looper turning while stop completes; the adapter is closed
            // even if it times out.
            until { stopped.isCompleted }
        } finally {
            elm.close()
        }
    }

    /**
     * Connected, polling held by the licence gate (no licence here) once the car is identified, so
     * the bus is left to discovery, which isn't gated.
     */
    private fun connect() = runBlocking {
        repository.start()
        withTimeout(15_000) {
            // Waiting for `licenseRequired` means polling is held, so discovery requests don't
            // compete with it on the bus.
            repository.snapshot.first { it.licenseRequired && it.connectionState == ConnectionState.Connected }
            license.info.first { it.currentVehicleSource != null }
        }
    }

    /** Runs the main looper (view model coroutines, delays) until [done], within [timeoutMs]. */
    private fun until(timeoutMs: Long = 20_000, step: () -> Unit = {}, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails the test rather than spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            step()
            // `idleFor` moves the main looper's clock 10 ms and runs what falls due; the sleep
            // gives the adapter thread time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }

    @Test
    fun rawRequestLoopHighlightsChangingBytesAndRecordsACsvThatLoadsBack() {
        connect()
        val vm = DiscoveryViewModel(repository, pids, app)
        vm.ecuInput = "7E0"
        vm.serviceInput = "01"
        vm.pidInput = "0D"
        vm.startRecording()
        vm.startDiscovery()
        // The speed changes as the car drives on; the echo bytes go gray after 5 s without change.
        until(timeoutMs = 15_000, step = { now += 50 }) { vm.byteHighlights == listOf(false, false, true) }
        assertEquals(listOf(0x41, 0x0D), vm.lastParsedBytes!!.take(2))
        vm.markInstant()
        val marked = vm.sampleCount
        until { vm.sampleCount > marked }
        vm.stopDiscovery()

        val file = vm.listLogFiles().single()
        val rows = DiscoveryLogReader.read(file)
        // The file holds at least every sample counted by the mark, and exactly one marked row.
        assertTrue(rows.size >= marked && rows.count { it.marker } == 1)
        vm.loadLogFile(file)
        assertEquals(UiText.Res(R.string.discovery_status_loaded_rows, rows.size, file.name), vm.statusMessage)
        // The loaded rows carry the response and the speed read beside it: byte 0 after the echo
        // is the speed itself.
        vm.runCorrelation()
        val top = vm.correlationResults.first()
        // Offsets count after the echo; the raw byte is km/h itself, hence a scale near 1.
        assertEquals(0, top.byteOffset)
        assertEquals(1.0, top.estimatedScale, 0.05)
    }

    @Test
    fun rawRequestLoopStopsWhenTheAdapterGoesAway() {
        connect()
        val vm = DiscoveryViewModel(repository, pids, app)
        vm.startDiscovery()
        until { vm.sampleCount > 0 }
        // The adapter goes away under a running loop.
        elm.close()
        until { !vm.isRunning }
        assertEquals(UiText.Res(R.string.discovery_status_connection_lost), vm.statusMessage)
    }

    @Test
    fun aRawRequestLoopStoppedMidExchangeLeavesNoReplyForTheNextRequestOrTheQuickScan() {
        connect()
        val vm = DiscoveryViewModel(repository, pids, app)
        vm.ecuInput = "7E0"
        vm.serviceInput = "01"
        vm.pidInput = "0C"
        val atCar = Semaphore(0)
        val reply = Semaphore(0)
        // The adapter thread signals its arrival, then blocks until the test lets the reply go.
        onRequest = { atCar.release(); reply.acquire() }
        // Stopped while its n-th request is at the car: written, its reply held back. The first goes
        // out at once and is stopped before the main looper runs, before the loop goes on to read.
        for (n in 0..3) {
            vm.startDiscovery()
            // Let n requests be answered before stopping on the next one.
            repeat(n) { until { atCar.tryAcquire() }; reply.release() }
            if (n == 0) assertTrue(atCar.tryAcquire(5, TimeUnit.SECONDS)) else until { atCar.tryAcquire() }
            vm.stopDiscovery()
            // The held reply is released after the stop, when no request is waiting for it.
            reply.release()
        }
        // Later requests must reach the car without blocking.
        onRequest = {}
        val session = repository.beginDiscoverySession()!!
        // Sent off the main thread so `until` can keep the looper running.
        val answer = CoroutineScope(Dispatchers.Default).async { session.sendRaw("010C") }
        until { answer.isCompleted }
        val rpmReply = runBlocking { answer.await() }
        // Must decode as the reply to this 010C, not as a leftover from the stopped loops; the
        // message shows the reply on failure.
        assertNotNull(rpmReply.toString(), StandardPid.decodeRpm((rpmReply as? ObdResponse.Ok)?.raw.orEmpty()))
        repository.endDiscoverySession()

        val guided = GuidedDiscoveryViewModel(repository, pids)
        guided.scan()
        until { guided.phase == GuidedDiscoveryViewModel.Phase.PRONTA }
        // The quick scan still finds the same four live blocks as on an undisturbed bus.
        assertEquals(listOf("7E0 010C", "7E0 010D", "7E0 0105", "747 227A76"), guided.liveTargets.map { it.target.label })
    }

    @Test
    fun importedReferenceIsAlignedCorrelatedAndTheAcceptedCandidateSaved() {
        // A recorded 7E2 2101 log: byte 1 after the echo is a temperature + 40, speed beside it.
        val speed = { i: Int -> 10 + Math.floorMod(7 * i * i + 3 * i, 97) }
        val temp = { i: Int -> 20 + Math.floorMod(3 * i * i + 5 * i, 61) }
        val log = File(app.filesDir, "discovery/log_1.csv")
        DiscoveryLogWriter(log).use { w ->
            for (i in 0 until 60) {
                // Samples 1 s apart; the raw byte 1 is temperature + 40, the speed column is the
                // same speed as byte 0.
                w.append(DiscoveryLogEntry(1_000_000L + i * 1000, "61 01 %02X %02X".format(speed(i), temp(i) + 40), speed(i), null, false))
            }
        }
        // Another logger's CSV, started 7 s earlier, with its own clock format.
        val csv = File(app.cacheDir, "ref.csv")
        // Row j holds sample j - 7, with an mm:ss clock from 00:00; floorMod keeps the lead-in
        // rows, where j - 7 is negative, in range.
        csv.writeText("tempo,kmh,temp\n" + (0 until 70).joinToString("\n") { j ->
            "00:%02d:%02d,%d,%d".format(j / 60, j % 60, speed(j - 7), temp(j - 7))
        })
        val vm = DiscoveryViewModel(repository, pids, app)
        vm.ecuInput = "7E2"
        vm.serviceInput = "21"
        vm.pidInput = "01"
        vm.loadLogFile(log)
        runBlocking { importReferenceText(app, Uri.fromFile(csv), vm) }
        // Column indices follow the header: tempo, kmh, temp.
        vm.importedTimeColumn = 0
        vm.importedSpeedColumn = 1
        vm.importedReferenceColumn = 2
        // Alignment uses the speed present in both files.
        vm.computeImportedAlignment()
        assertEquals(UiText.Res(R.string.discovery_status_align_ok), vm.statusMessage)
        vm.referenceKind = ReferenceKind.IMPORTED
        vm.runCorrelation()

        val top = vm.correlationResults.first()
        assertEquals(1, top.byteOffset)
        // The byte is exactly the reference + 40, so correlation is 1 and the offset -40.
        assertEquals(1.0, top.correlation, 1e-6)
        assertEquals(-40.0, top.estimatedOffset, 1e-6)
        vm.acceptCandidate(top, "hv_temp_found", "Temp", "°C", 1, false, -40.0, 215.0)
        assertEquals(UiText.Res(R.string.discovery_status_signal_added, "hv_temp_found"), vm.statusMessage)
        val request = PidDefinitionsHolder(app).definitions.value.requests.single { r -> r.signals.any { it.id == "hv_temp_found" } }
        // The response id is the standard map's 7E2 + 8.
        assertEquals(listOf("7E2", "7EA", "21", "01"), listOf(request.ecu, request.responseId, request.service, request.pid))
        assertEquals(1, request.signals.single { it.id == "hv_temp_found" }.byteOffset)
        // A module outside the standard map answers on its request id + 8, as the shipped 747 on 74F.
        vm.ecuInput = "747"
        vm.acceptCandidate(top, "hv_temp_747", "Temp", "°C", 1, false, -40.0, 215.0)
        // `pids` is the holder the view model writes through, so the new signal is seen without a
        // reload.
        assertEquals("74F", pids.definitions.value.requests.single { r -> r.signals.any { it.id == "hv_temp_747" } }.responseId)
    }

    @Test
    fun passiveMonitorWritesTheFramesItHears() {
        connect()
        val vm = DiscoveryViewModel(repository, pids, app)
        vm.startPassiveMonitor(1)
        assertTrue(vm.isPassiveMonitoring)
        // A query can't share the monitor's discovery session.
        vm.startDiscovery()
        // Refused while the monitor holds the discovery session; nothing starts.
        val refused = UiText.Res(R.string.discovery_status_stop_running_first)
        assertEquals(false to refused, vm.isRunning to vm.statusMessage)
        // The monitor ends on its own.
        until { !vm.isPassiveMonitoring }

        val rows = File(app.filesDir, "discovery/${vm.passiveLogFileName}").readLines()
        assertTrue(vm.passiveFrameCount > 0)
        assertEquals(listOf("timestampMillis,rawFrame"), rows.take(1))
        // One row per frame after the header line.
        assertEquals(vm.passiveFrameCount, rows.size - 1)
        assertTrue(rows.last().endsWith(vm.lastPassiveFrame!!))
        // A normal end leaves no status message.
        assertEquals(null, vm.statusMessage)
    }

    @Test
    fun guidedScanFindsTheLiveBlocksAndTheLeverScriptSavesItsByte() {
        connect()
        val vm = GuidedDiscoveryViewModel(repository, pids)
        vm.scan()
        until { vm.phase == GuidedDiscoveryViewModel.Phase.PRONTA }
        assertEquals(listOf("7E0 010C", "7E0 010D", "7E0 0105", "747 227A76"), vm.liveTargets.map { it.target.label })
        assertEquals(UiText.Res(R.string.guided_scan_blocks_alive, 4, ""), vm.statusMessage)
        // Only the full sweep reaches the 7E2 blocks the lever script looks at.
        vm.runScript(GuidedScript.ALL[0])
        // Before the deep scan, the lever script has no block to work on.
        assertEquals(UiText.Res(R.string.guided_no_relevant_blocks), vm.statusMessage)
        vm.scan(deep = true)
        // The deep sweep takes far longer, hence the wider timeout.
        until(timeoutMs = 120_000) { vm.phase == GuidedDiscoveryViewModel.Phase.PRONTA }

        // The driver moves the lever: stopped at the light (140 s into the cycle) in P and N,
        // on the highway (180 s) in R, D and S.
        vm.runScript(GuidedScript.ALL[0])
        until(timeoutMs = 60_000, step = { now = if (vm.currentStep?.id in setOf("r", "d", "s")) 180_000 else 140_000 }) {
            vm.phase == GuidedDiscoveryViewModel.Phase.RISULTATI
        }
        val found = vm.results.single()
        assertEquals("7E2 2185", found.target.target.label)
        val candidate = found.candidates.single()
        vm.accept(found, candidate, "shift_position", "leva")
        assertEquals(UiText.Res(R.string.discovery_status_signal_added, "shift_position"), vm.statusMessage)

        // Saved where HvSignalReader reads it: byte 0 after the 61 85 echo.
        val signal = pids.definitions.value.requests.flatMap { it.signals }.single { it.id == "shift_position" }
        assertEquals("leva" to 0, signal.label to signal.byteOffset)
        // Each value follows the clock its step set: 0x80 at 140 s, 0x10 at 180 s.
        assertEquals(mapOf("p_iniziale" to 0x80, "r" to 0x10, "n" to 0x80, "d" to 0x10, "s" to 0x10, "p_finale" to 0x80), candidate.valuePerStep)
    }
}
