package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.comfort.DoorLockExecutor
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.pids.PidDefinitionFile
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DefaultVehicleRepository(
    private val transportFactory: ObdTransportFactory,
    private val pidDefinitionsHolder: PidDefinitionsHolder,
    private val doorLockController: DoorLockController,
    private val scope: CoroutineScope,
) : VehicleRepository, DoorLockExecutor {

    // -- Mutex de lifecycle ----------------------------------------------------
    // Sérialise les opérations de cycle de vie entre elles.
    private val lifecycleMutex = Mutex()

    // Passe à true au début de startInternal et le reste après un démarrage réussi
    // → bloque un deuxième démarrage.
    @Volatile private var isStartingOrRunning = false

    // -- Handles actifs --------------------------------------------------------
    // Initialisés dans startInternal.
    private var pollingJob: Job? = null
    private var watchdogJob: Job? = null
    private var activeTransport: ObdTransport? = null
    @Volatile private var activeScheduler: PollingScheduler? = null

    private var activeDefinitions: PidDefinitionFile? = null

    // -- Watchdog --------------------------------------------------------------
    // Software watchdog.
    // @Volatile : lu et écrit depuis plusieurs coroutines.
    @Volatile private var lastLoopIterationMillis: Long = 0L

    // -- Reconnexion -----------------------------------------------------------
    // Remis à false à chaque nouvelle connexion, avant l'ouverture de la session.
    @Volatile private var awaitingDataForNewSession = false

    override suspend fun stop() {
        lifecycleMutex.withLock { stopInternal() }
    }

    override suspend fun restart() {
        // Stop and start run under one lock hold, so no other lifecycle call can slip in between
        // them.
        lifecycleMutex.withLock { stopInternal(); startInternal() }
    }

    // Point d'entrée privé : suppose que le mutex est déjà acquis.
    private suspend fun startInternal() {
        // Caller must already hold lifecycleMutex; these two checks make a second start a no-op
        // while one is starting or running.
        if (isStartingOrRunning) return
        if (pollingJob?.isActive == true) return
        isStartingOrRunning = true
        try {
            doorLockController.attachExecutor(this)

            val transport = transportFactory.create()
            // Stored before connect, so the transport is already held if connect throws.
            activeTransport = transport
            transport.connect()

            // Reset before the session opens so a flag left from an earlier connection does not
            // carry over.
            awaitingDataForNewSession = false
            startSessionIfNeeded(transport)

            // Read once; the scheduler's dynamic targets come from this snapshot, not later
            // changes.
            val definitions = pidDefinitionsHolder.definitions.value
            activeDefinitions = definitions

            val scheduler = PollingScheduler(
                transport = transport,
                targets = STANDARD_POLL_TARGETS + dynamicPollTargets(definitions),
            )
            activeScheduler = scheduler

            // Seeded just before the loops launch so the watchdog measures from this start, not
            // from 0 or a previous session.
            lastLoopIterationMillis = System.currentTimeMillis()

            pollingJob = scope.launch { pollLoop(transport, scheduler) }
            watchdogJob = scope.launch { watchdog() }
        } catch (t: Throwable) {
            // Clearing the flag on any failure lets a later start try again; the throwable is
            // rethrown so the caller still sees it.
            isStartingOrRunning = false
            throw t
        }
    }
}
