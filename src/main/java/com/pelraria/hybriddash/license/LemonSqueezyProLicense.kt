package com.pelraria.hybriddash.license

import android.util.Log
import com.pelraria.hybriddash.core.license.ActivationResult
import com.pelraria.hybriddash.core.license.ProLicenseActions
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.ProLicenseInfo
import com.pelraria.hybriddash.core.license.ProLicenseState
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Licenza Pro con attivazione Lemon Squeezy *per veicolo*: una chiave può attivare più
 * di un'auto.
 *
 * Se la firma dell'APK non è valida l'attivazione è rifiutata e il veicolo non risulta
 * licenziato. Store/Product ID devono corrispondere al build atteso, altrimenti chiavi di
 * altri prodotti/store non passano. Le operazioni su rete e storage sono serializzate
 * sotto un'unica mutex.
 */
class LemonSqueezyProLicense(
    private val api: LicenseApi,
    private val storage: LicenseStorage,
    private val expectedStoreId: Int,
    private val expectedProductId: Int,
    /** Verifica di firma dell'APK. Se false l'attivazione è rifiutata. */
    private val isSignatureValid: () -> Boolean,
    private val scope: CoroutineScope,
    /** Orologio in millisecondi. */
    private val clock: () -> Long = System::currentTimeMillis,
) : ProLicenseGate, ProLicenseActions {

    /**
     * Volatile because it is written from vehicle callbacks and read inside coroutines holding the
     * mutex.
     */
    @Volatile
    private var current: VehicleFingerprint? = null

    private val _state = MutableStateFlow<ProLicenseState>(ProLicenseState.Unknown)
    override val state: StateFlow<ProLicenseState> = _state.asStateFlow()

    /**
     * Built during construction, so storage must already be readable when this object is created.
     */
    private val _info = MutableStateFlow(buildInfo(null))
    override val info: StateFlow<ProLicenseInfo> = _info.asStateFlow()

    private val mutex = Mutex()

    override fun onVehicleIdentified(fingerprint: VehicleFingerprint) {
        current = fingerprint
        // refresh runs before the revalidation check so the state reflects the stored activation
        // immediately, even offline.
        refresh()
        // Già attivato, ma da troppo tempo senza convalida → ricontrolla col server.
        val activations = storage.activations
        // lastValidatedMillis is one timestamp shared by all vehicles, so a validation of any car
        // postpones the check for the others too.
        if (
            fingerprint.hash in activations &&
            clock() - storage.lastValidatedMillis > REVALIDATE_EVERY_MILLIS
        ) {
            // Runs outside the mutex here; revalidate takes the lock itself, so it queues behind
            // any activate or release already in progress.
            scope.launch { revalidate(fingerprint) }
        }
    }

    override fun onVehicleDisconnected() {
        current = null
        refresh()
    }

    override suspend fun activate(licenseKey: String): ActivationResult = mutex.withLock {
        val fingerprint = current ?: return ActivationResult.NO_VEHICLE
        // APK manomesso → nessuna attivazione ammessa.
        if (!isSignatureValid()) return ActivationResult.TAMPERED
        // Un build senza Store/Product configurati non può attivare nulla.
        if (expectedStoreId <= 0 || expectedProductId <= 0) return ActivationResult.WRONG_PRODUCT
        val key = licenseKey.trim()
        if (key.isEmpty()) return ActivationResult.INVALID_KEY

        // Same key and a stored instance for this vehicle means the server already holds a slot;
        // returning early avoids spending another activation.
        val alreadyActive = storage.licenseKey == key && storage.activations.containsKey(fingerprint.hash)
        if (alreadyActive) return ActivationResult.SUCCESS

        when (val response = api.activate(key, fingerprint.instanceName)) {
            is LicenseApiResult.NetworkError -> return ActivationResult.NETWORK_ERROR
            is LicenseApiResult.Response -> {
                val instanceId = response.instanceId
                if (!response.success || instanceId == null) {
                    val error = response.error.orEmpty()
                    // Any server error whose text contains "limit" is reported as LIMIT_REACHED;
                    // every other failure, including a success without instanceId, becomes
                    // INVALID_KEY.
                    return if (error.contains("limit", ignoreCase = true)) {
                        ActivationResult.LIMIT_REACHED
                    } else {
                        ActivationResult.INVALID_KEY
                    }
                }
                // Checked only after a successful activation, because storeId and productId come
                // back in the response; the slot just taken is released before refusing.
                if (!isExpectedProduct(response)) {
                    // Chiave valida ma di un altro prodotto/store: libera subito lo slot.
                    api.deactivate(key, instanceId)
                    return ActivationResult.WRONG_PRODUCT
                }
                // Activations are tied to a single key: switching to a new key drops every stored
                // vehicle hash, so old instance IDs are never sent with the wrong key.
                if (storage.licenseKey != key) storage.activations = emptyMap()
                storage.licenseKey = key
                storage.activations += fingerprint.hash to instanceId
                storage.lastValidatedMillis = clock()
                refresh()
                return ActivationResult.SUCCESS
            }
        }
    }

    /** Libera lo slot sul server Lemon Squeezy e ri-blocca il veicolo corrente. */
    override suspend fun releaseCurrentVehicle(): Boolean = mutex.withLock {
        val fingerprint = current ?: return@withLock false
        val key = storage.licenseKey ?: return@withLock false
        val instanceId = storage.activations[fingerprint.hash] ?: return@withLock false
        val result = api.deactivate(key, instanceId)
        // The local entry is removed only after the server confirms; on a network error or failure
        // the vehicle stays licensed locally.
        if (result is LicenseApiResult.Response && result.success) {
            storage.activations -= fingerprint.hash
            refresh()
            return@withLock true
        }
        false
    }

    /**
     * Libera uno slot anche senza auto presente.
     * Se un veicolo è collegato libera lo slot di quello; altrimenti libera la prima
     * attivazione salvata.
     */
    override suspend fun releaseStoredVehicle(): Boolean = mutex.withLock {
        val key = storage.licenseKey ?: return@withLock false
        // With a vehicle connected, only that vehicle's slot is considered; if it has none, this
        // returns false rather than falling back to the first stored entry.
        val (hash, instanceId) = current?.let { it.hash to storage.activations[it.hash] }
            ?: run {
                // The first stored entry depends on the map's iteration order; an empty map
                // returns false.
                val first = storage.activations.entries.firstOrNull() ?: return@withLock false
                first.key to first.value
            }
        if (instanceId == null) return@withLock false
        val result = api.deactivate(key, instanceId)
        if (result is LicenseApiResult.Response && result.success) {
            storage.activations -= hash
            refresh()
            return@withLock true
        }
        false
    }

    private suspend fun revalidate(fingerprint: VehicleFingerprint) = mutex.withLock {
        val key = storage.licenseKey ?: return@withLock
        val instanceId = storage.activations[fingerprint.hash] ?: return@withLock
        when (val response = api.validate(key, instanceId)) {
            // Rete giù: nessuna azione, si ritenta al prossimo giro.
            is LicenseApiResult.NetworkError -> Unit
            is LicenseApiResult.Response -> {
                // A successful reply is still rejected when the status is "disabled" or the
                // store/product differ; then only this vehicle's activation is removed, and the
                // key stays stored.
                val ok = response.success &&
                    response.licenseStatus != "disabled" &&
                    isExpectedProduct(response)
                if (ok) {
                    storage.lastValidatedMillis = clock()
                } else {
                    Log.w(TAG, "licenza non più valida per questa auto: ${response.error ?: response.licenseStatus}")
                    storage.activations -= fingerprint.hash
                    refresh()
                }
            }
        }
    }

    private fun isExpectedProduct(response: LicenseApiResult.Response): Boolean =
        expectedStoreId > 0 &&
            expectedProductId > 0 &&
            response.storeId == expectedStoreId &&
            response.productId == expectedProductId

    private fun refresh() {
        val fingerprint = current
        _state.value = when {
            fingerprint == null -> ProLicenseState.Unknown
            // The signature is rechecked on every refresh, so a stored activation alone never
            // yields Licensed.
            storage.activations.containsKey(fingerprint.hash) && isSignatureValid() -> ProLicenseState.Licensed
            else -> ProLicenseState.ActivationRequired(fingerprint)
        }
        _info.value = buildInfo(fingerprint)
    }

    private fun buildInfo(fingerprint: VehicleFingerprint?): ProLicenseInfo = ProLicenseInfo(
        maskedKey = storage.licenseKey?.let { mask(it) },
        activatedVehicles = storage.activations.size,
        currentVehicleActivated = fingerprint?.let { storage.activations.containsKey(it.hash) } ?: false,
        currentVehicleSource = fingerprint?.source,
    )

    companion object {
        private const val TAG = "ProLicense"

        /** Ogni quanto, offline, ridomandare la conferma di validità al server (30 giorni). */
        const val REVALIDATE_EVERY_MILLIS = 30L * 24 * 60 * 60 * 1000

        /** Mostra solo le ultime 4 cifre della chiave. */
        fun mask(key: String): String = "\u2022\u2022\u2022\u2022-" + key.takeLast(4)
    }
}
