package com.pelraria.hybriddash.core.license

import com.pelraria.hybriddash.license.LemonSqueezyProLicense
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class AccessLicense(
    private val license: LemonSqueezyProLicense,
    private val storage: TrialLedgerStorage?,
    private val verifier: TrialVerifier,
    private val api: TrialService,
    private val product: String,
    private val purchased: () -> Boolean,
    private val legacyUsed: () -> Int,
    private val requireAutomaticLock: Boolean,
    private val scope: CoroutineScope,
) : ProLicenseGate, ProLicenseActions {
    override val state = license.state

    private val _info = MutableStateFlow(license.info.value)
    override val info: StateFlow<ProLicenseInfo> = _info.asStateFlow()

    private var vehicle: VehicleFingerprint? = null
    private var journey: TrialJourney? = null
    /**
     * Without storage the trial path is disabled from the start, so access can only come from a
     * purchase or an active Pro license.
     */
    private var storageFailed = storage == null
    private var denied = false
    /**
     * Serializes synchronize() so the periodic loop, vehicle events and retryTrial never run issue
     * or sync calls concurrently.
     */
    private val networkMutex = Mutex()

    override val accessAllowed: Boolean
        // Scopo: Indicare se le funzioni Pro devono restare accessibili.
        // Ritorno: Flag calcolato da acquisto, licenza Pro attiva o viaggio con residuo.
        // Fallimenti: Non solleva eccezioni; errori di storage negano l'accesso di prova.
        @Synchronized get() =
            purchased() || state.value == ProLicenseState.Licensed || (!storageFailed && journey?.allowed == true)

    init {
        // Every license info emission is re-merged with the trial fields, so info never shows
        // license data without the current journey state.
        scope.launch { license.info.collect { refresh() } }
        scope.launch {
            // Runs until the scope is cancelled, so a failed round is retried 60 seconds later.
            while (isActive) {
                synchronize()
                delay(60_000)
            }
        }
    }

    @Synchronized
    override fun onVehicleIdentified(fingerprint: VehicleFingerprint) {
        // Scopo: Reimpostare il viaggio quando cambia veicolo prima di propagare i dati alla licenza Pro.
        // Ritorno: Nessuno; aggiorna il viaggio in memoria e lo stato osservabile e avvia una sincronizzazione.
        if (vehicle?.hash != fingerprint.hash) {
            vehicle = fingerprint
            journey = null
            denied = false
            // A previously stored token rebuilds the journey locally, without waiting for the
            // network.
            storage?.token(fingerprint.hash)?.let { installGrant(fingerprint, it) }
        }
        license.onVehicleIdentified(fingerprint)
        refresh()
        scope.launch { synchronize() }
    }

    @Synchronized
    override fun onVehicleDisconnected() {
        // Scopo: Chiudere l'accumulo dei residui quando il veicolo si disconnette.
        // Ritorno: Nessuno; chiude il viaggio e aggiorna lo stato osservabile.
        journey?.end()
        journey = null
        vehicle = null
        denied = false
        license.onVehicleDisconnected()
        refresh()
    }

    @Synchronized
    override fun onTripMetrics(distanceKm: Double, speedKmh: Int) {
        // Scopo: Consumare il viaggio solo finché Pro non è attiva.
        // Ritorno: Nessuno; aggiorna residuo e flag di blocco.
        if (!purchased() && state.value != ProLicenseState.Licensed) {
            try {
                journey?.metrics(distanceKm, speedKmh)
            } catch (e: Exception) {
                storageFailed = true
            }
        }
        refresh()
    }

    @Synchronized
    override fun onAutomaticLock() {
        // Scopo: Registrare nel viaggio il blocco automatico del veicolo finché Pro non è attiva.
        // Ritorno: Nessuno; aggiorna lo stato osservabile.
        if (!purchased() && state.value != ProLicenseState.Licensed) {
            try {
                journey?.automaticLock()
            } catch (e: Exception) {
                storageFailed = true
            }
        }
        refresh()
    }

    @Synchronized
    override fun onTripEnded() {
        // Scopo: Chiudere il viaggio corrente alla fine del trip.
        // Ritorno: Nessuno; forza una sincronizzazione dei consumi.
        journey?.end(); refresh(); scope.launch { synchronize() }
    }

    override fun retryTrial() {
        scope.launch { synchronize() }
    }

    override suspend fun activate(licenseKey: String): ActivationResult =
        license.activate(licenseKey).also { refresh() }

    override suspend fun releaseCurrentVehicle(): Boolean =
        license.releaseCurrentVehicle().also { refresh() }

    override suspend fun releaseStoredVehicle(): Boolean =
        license.releaseStoredVehicle().also { refresh() }

    @Synchronized
    fun refresh() {
        val purchaseActive = purchased()
        // A purchase counts as licensed even when the license state is not Licensed.
        val licensed = purchaseActive || state.value == ProLicenseState.Licensed
        _info.value = license.info.value.copy(
            trialRemaining = journey?.remaining,
            trialReady = journey != null,
            accessAllowed = accessAllowed,
            purchased = licensed,
            trialNeedsInternet = vehicle != null && journey == null && !licensed && !denied,
            trialDenied = denied,
        )
    }

    @Synchronized
    private fun installGrant(fingerprint: VehicleFingerprint, token: String) {
        // Scopo: Accettare solo token firmati coerenti con prodotto, installazione e veicolo locale.
        // Ritorno: Nessuno; salva il token e crea il viaggio se il veicolo corrente non ne ha uno.
        val currentStorage = storage ?: return
        val grant = verifier.verify(token, product, fingerprint.hash, currentStorage.installation) ?: return
        try {
            // Fallimenti: Errori di storage negano l'accesso di prova.
            val confirmed = currentStorage.used(fingerprint.hash)
            currentStorage.save(fingerprint.hash, token, confirmed)
            if (vehicle?.hash == fingerprint.hash && journey == null) {
                // The callback saves each change of the used tickets under the same vehicle hash
                // and token.
                journey = TrialJourney(grant, confirmed, requireAutomaticLock) {
                    currentStorage.save(fingerprint.hash, token, it)
                }
            }
        } catch (e: Exception) {
            storageFailed = true
        }
        refresh()
    }

    private suspend fun synchronize() = networkMutex.withLock {
        // Scopo: Emettere il grant di un veicolo ancora privo di token e riconciliare i residui remoti.
        // Ritorno: Nessuno; registra solo rifiuti espliciti di emissione.
        // Fallimenti: Un errore interrompe la sincronizzazione in corso; risposte non verificate vengono ignorate.
        val currentStorage = storage ?: return@withLock
        try {
            // The vehicle is read under the lock, but the lock is released during network calls,
            // so the vehicle may change before the reply arrives.
            val current = synchronized(this) { vehicle }
            if (current != null && !purchased() && state.value != ProLicenseState.Licensed &&
                currentStorage.token(current.hash) == null) {
                val issued = api.issue(product, current.hash, currentStorage.installation, legacyUsed())
                if (issued != null) installGrant(current, issued)
                else synchronized(this) { if (vehicle?.hash == current.hash) { denied = true; refresh() } }
            }
            currentStorage.vehicles().forEach { hash ->
                val token = currentStorage.token(hash) ?: return@forEach
                val used = currentStorage.used(hash)
                val tickets = api.sync(token, used)
                synchronized(this) {
                    // The stored token is verified again before any remote tickets are accepted;
                    // vehicles whose token fails verification are skipped.
                    val grant = verifier.verify(token, product, hash, currentStorage.installation) ?: return@synchronized
                    // Remote tickets outside the grant throw here, and the outer catch ends this
                    // round for all remaining vehicles.
                    require(tickets.all(grant.tickets::contains))
                    // The connected vehicle merges into its live journey; any other vehicle adds
                    // the tickets to its stored usage.
                    if (vehicle?.hash == hash && journey != null) journey!!.merge(tickets) else currentStorage.save(hash, token, currentStorage.used(hash) + tickets)
                    refresh()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errori di rete o di storage: si riprova al ciclo successivo.
        }
    }
}
