package com.pelraria.hybriddash.core

import com.pelraria.hybriddash.core.calc.BrakeRestZeroTracker
import com.pelraria.hybriddash.core.calc.ConsumptionHistory
import com.pelraria.hybriddash.core.calc.EngineWarmupStage
import com.pelraria.hybriddash.core.calc.EvPercentageAccumulator
import com.pelraria.hybriddash.core.calc.InstantConsumptionSmoother
import com.pelraria.hybriddash.core.calc.TripAccumulator
import com.pelraria.hybriddash.core.comfort.DoorLockController
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.logging.TripLogRepository
import com.pelraria.hybriddash.obd.ObdTransport
import com.pelraria.hybriddash.obd.scheduler.PollPriority
import com.pelraria.hybriddash.obd.scheduler.PollTarget
import com.pelraria.hybriddash.obd.scheduler.PollingScheduler
import com.pelraria.hybriddash.pids.PidDefinitionFile
import java.util.Optional
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton repository that owns the OBD session, the polling scheduler and the flows the UI
 * observes, and that also serves as the executor for door-lock commands.
 */
@Singleton
class DefaultVehicleRepository @Inject constructor(
    private val transportFactory: ObdTransportFactory,
    private val pidDefinitionsHolder: PidDefinitionsHolder,
    private val tripLogRepository: TripLogRepository,
    private val consumptionPreferences: ConsumptionPreferences,
    private val persistentFuelTotalizer: PersistentFuelTotalizer,
    private val vehicleBackgroundPreferences: VehicleBackgroundPreferences,
    private val doorLockController: DoorLockController,
    private val displayPreferences: DisplayPreferences,
    private val tripWakeLock: TripWakeLock,
    // Free: assente, nessun gate di licenza.
    private val licenseGate: java.util.Optional<ProLicenseGate> = java.util.Optional.empty(),
) : com.pelraria.hybriddash.core.VehicleRepository,
    com.pelraria.hybriddash.core.comfort.DoorLockExecutor {

    /**
     * Volatile because this is read from coroutines on the Default dispatcher while start and stop
     * replace it.
     */
    @Volatile private var activeScheduler: PollingScheduler? = null

    @Volatile private var activeSessionId: Long? = null

    /**
     * Kept next to activeSessionId so that the session id alone does not have to tell a real
     * session from a simulated one.
     */
    @Volatile private var activeSessionIsReal: Boolean = false

    private var activeTransport: ObdTransport? = null

    /**
     * Set when a session starts and cleared once data arrives, so the trip-without-data timeout
     * applies only to a fresh session.
     */
    @Volatile private var awaitingDataForNewSession = false

    /**
     * While discovery runs, the polling loop pauses and rechecks every
     * DISCOVERY_PAUSE_CHECK_MILLIS instead of using the bus.
     */
    @Volatile private var discoveryActive = false

    @Volatile private var identifiedFingerprint: VehicleFingerprint? = null

    /**
     * Guards against a second start while one session is starting or already running.
     */
    @Volatile private var isStartingOrRunning = false

    private var lastEngineLoadPercent: Int? = null

    @Volatile private var lastKnownSpeedKmh: Int? = null

    /**
     * Zero means no valid data has been received yet; timeouts measured from it are meaningful
     * only after the first update.
     */
    @Volatile private var lastValidDataMillis: Long = 0L

    private var pollingJob: Job? = null

    private var vinAttempts = 0

    private var watchdogJob: Job? = null

    init {
        // Un blocco porte automatico viene notificato al gate Pro, tranne col trasporto simulato.
        doorLockController.setAutomaticLockListener {
            // The simulated transport must not count toward the Pro gate, so only real automatic
            // locks are forwarded; in Free the Optional is empty and nothing is called.
            if (!isSimulatedTransport()) {
                licenseGate.ifPresent { it.onAutomaticLock() }
            }
        }
    }

    /** Scope runtime con SupervisorJob sul dispatcher Default. */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Empty placeholder used until real definitions are loaded, so reads never see null.
     */
    private var activeDefinitions: PidDefinitionFile = PidDefinitionFile("", 1, emptyList())

    /**
     * sessionMutex, lifecycleMutex and busMutex are separate so that bus access can be serialised
     * without blocking start and stop.
     */
    private val sessionMutex = Mutex()

    /**
     * Defaults to allowing access until a caller installs a gate; it is volatile because it is
     * swapped at runtime.
     */
    @Volatile private var accessAllowedGate: () -> Boolean = { true }

    /**
     * Initialised to the construction time so the watchdog does not report a stall before the
     * first loop iteration.
     */
    @Volatile private var lastLoopIterationMillis: Long = System.currentTimeMillis()

    private val consumptionSmoother = InstantConsumptionSmoother()

    private val tripAccumulator = TripAccumulator()

    private val evAccumulator = EvPercentageAccumulator()

    private val consumptionHistory = ConsumptionHistory()

    private val brakeRestZeroTracker = BrakeRestZeroTracker()

    /**
     * Warm-up starts from S0 on each new repository instance.
     */
    private var engineWarmupStage: EngineWarmupStage = EngineWarmupStage.S0

    private val _snapshot = MutableStateFlow(VehicleSnapshot.EMPTY)
    override val snapshot: StateFlow<VehicleSnapshot> = _snapshot.asStateFlow()

    private val _diagnostics = MutableStateFlow(VehicleDiagnostics.EMPTY)
    override val diagnostics: StateFlow<VehicleDiagnostics> = _diagnostics.asStateFlow()

    /**
     * One extra buffer slot lets a trip-end id be emitted without suspending even when no
     * collector is ready.
     */
    private val _tripEnded = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    override val tripEnded: SharedFlow<Long> = _tripEnded.asSharedFlow()

    private val lifecycleMutex = Mutex()

    private val busMutex = Mutex()

    override fun setAccessAllowedGate(gate: () -> Boolean) {
        accessAllowedGate = gate
    }

    /** Avvia la sessione sotto il lock del ciclo di vita. */
    override suspend fun start() {
        // start and stop share lifecycleMutex, so concurrent calls run one after another.
        lifecycleMutex.withLock { startInternal() }
    }

    private companion object {
        /**
         * Bit mask tested against the raw brake value to read the pedal switch.
         */
        private const val BRAKE_PEDAL_SWITCH_BIT = 128
        private const val BRAKE_REST_ZERO_SAVE_STEP_BAR = 0.05
        private const val DISCONNECTED_IDLE_MILLIS = 500L
        private const val DISCOVERY_PAUSE_CHECK_MILLIS = 200L
        private const val ELECTRIC_TREND_KM_PER_LITER = 50.0
        private const val LICENSE_WAIT_MILLIS = 1000L
        private const val MIN_CYCLE_IDLE_MILLIS = 20L
        private const val SEQUENTIAL_GEAR_SIGNAL_ID = "sequential_gear"
        private const val SHIFT_POSITION_BODY_GEAR_SIGNAL_ID = "shift_position_body_gear"
        private const val SHIFT_POSITION_BODY_PARK_SIGNAL_ID = "shift_position_body_park"
        private const val SHIFT_POSITION_INT2_SIGNAL_ID = "shift_position_int2"
        private const val SHIFT_POSITION_INT_SIGNAL_ID = "shift_position_int"
        private const val SHIFT_POSITION_SIGNAL_ID = "shift_position"
        private const val TAG = "VehicleRepository"
        private const val TRIAL_CHECK_WAIT_MILLIS = 1000L
        private const val TRIP_NO_DATA_TIMEOUT_MILLIS = 60000L
        private const val VIN_ATTEMPTS = 3
        private const val WATCHDOG_CHECK_INTERVAL_MILLIS = 2000L
        private const val WATCHDOG_STALL_THRESHOLD_MILLIS = 10000L

        /**
         * Candidate ids tried for the same quantity, since different definition files name it
         * differently.
         */
        private val SOC_SIGNAL_IDS = listOf("hv_soc", "hv_soc_std", "hv_soc_7d2")
        private val BATTERY_VOLTAGE_SIGNAL_IDS = listOf("hv_battery_voltage", "hv_voltage_std")
        private val BATTERY_CURRENT_SIGNAL_IDS = listOf("hv_battery_current")
        private val INVERTER_TEMP_SIGNAL_IDS = listOf("inverter_coolant_temp_c")
        private val MG_SPEED_SIGNAL_IDS = listOf("mg_speed_rpm")
        private val MG_TORQUE_SIGNAL_IDS = listOf("mg_torque_nm")
        private val BRAKE_PRESSURE_SIGNAL_IDS = BrakeRestZeroTracker.PRESSURE_SIGNAL_IDS

        // PID standard OBD interrogati dal polling, con la loro priorita'.
        private val STANDARD_POLL_TARGETS = listOf(
            engine("010D", PollPriority.FAST),
            engine("010C", PollPriority.FAST),
            engine("0110", PollPriority.HIGH),
            engine("0104", PollPriority.HIGH),
            engine("0111", PollPriority.MEDIUM),
            engine("0149", PollPriority.FAST),
            engine("010E", PollPriority.MEDIUM),
            engine("0105", PollPriority.LOW),
            engine("015C", PollPriority.LOW),
            engine("010F", PollPriority.LOW),
            PollTarget("0146", PollPriority.LOW),
            engine("0142", PollPriority.LOW),
            engine("013C", PollPriority.LOW),
        )
    }
}
