package com.pelraria.hybriddash.license

import android.content.Context
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.core.license.AccessLicense
import com.pelraria.hybriddash.core.license.ProLicenseActions
import com.pelraria.hybriddash.core.license.ProLicenseGate
import com.pelraria.hybriddash.core.license.TrialApi
import com.pelraria.hybriddash.core.license.TrialLedgerStorage
import com.pelraria.hybriddash.core.license.TrialService
import com.pelraria.hybriddash.core.license.TrialStorage
import com.pelraria.hybriddash.core.license.TrialVerifier
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Wiring Hilt della licenza PRO.
 *
 * Il check di firma release e il contesto per leggere `signingInfo` sono iniettati qui ([SigningCheck]).
 *
 * Servizio di prova + storage ledger ([TrialService]/[TrialLedgerStorage]): verifier ([TrialVerifier] con la
 * chiave pubblica embedded — NON il segreto), `TrialApi` reale, `TrialStorage` e `DoorLockTrialPreferences`
 * per il freno contabile. [AccessLicense] li espone insieme alla licenza ed e' il bean legato a
 * [ProLicenseGate]/[ProLicenseActions].
 */
@Module
@InstallIn(SingletonComponent::class)
object ProLicenseModule {

    /**
     * Singleton, so one scope and one AccessLicense live for the whole process. Nothing here ever
     * cancels the scope.
     */
    @Provides
    @Singleton
    fun provideLicense(
        @ApplicationContext context: Context,
        store: ProLicenseStore,
        preferences: DoorLockTrialPreferences,
    ): AccessLicense {
        // Scope dedicato ai check di licenza: SupervisorJob (un errore non cancella lo scope) su Dispatchers.IO.
        val licenseThreadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The signing check is passed as a lambda, so it runs when the license asks for it rather
        // than at injection time.
        val license = LemonSqueezyProLicense(
            api = HttpLemonSqueezyLicenseApi(), storage = store,
            expectedStoreId = 486232,
            expectedProductId = 1426864,
            isSignatureValid = { SigningCheck.isReleaseSigned(context) },
            scope = licenseThreadScope)
        // Se la costruzione di [TrialStorage] fallisce, [runCatching] la converte in null invece di crashare.
        val ledgerStorage = runCatching { TrialStorage(context) }.getOrNull()
        val trialVerifier = TrialVerifier("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAotLvTLK7G8vezSgTRkjhxnpYd61CR7vLV7kCBi1PHCS5MyupIIU5013JM6Zf2QHPKGA4dAfioqsapDGo+LWEHCanEvXmDWvjORNElbIMzWQYsqRepPW44CnqRTVnd9FpcC4BrwDfxq6EnKb6wzDvMbsgHA3+DVXkZXJi3JOPXELcbFM6/L8osKfWdFV/w33wCDabk/2EKIZt748vFg24FumZtEFF+DB5qXwFU+GnMrHb8QRSMM+pC2vUUahI19cU4gJgTBbcuYW5XYsla21BDLxJ4JNvR6urIvXpWZKV6QGSWDcOjRy5GVWSeIakTtJyqMi7aG61utovXddAxktPRhS1IdMGhqh+/NKDOLsILKCFn3YehctOGTEv/V5spESzSEeLNf8Mwi+zftUIdAuNIAcYojTNPG7/l6nNqdEV1b89ag0UDkGkS4D5abP2u3np4ROOj/oPzuzM59pJXeQFpplxGxL3RrOWHPDiHexsqwJj5EllxxzPg/PDdyI23ly3AgMBAAE=")
        val trialService = TrialApi("https://licenze.example")
        // trialStorage is null when TrialStorage could not be built. The preference lambdas read
        // on every call, so later purchases and trip counts are seen without rebuilding this
        // object. The license and AccessLicense share one scope.
        return AccessLicense(
            license = license,
            storage = ledgerStorage,
            verifier = trialVerifier,
            api = trialService,
            product = "hybriddash",
            purchased = { preferences.isLifetimePurchased },
            legacyUsed = { preferences.trialTripsUsed },
            false,
            scope = licenseThreadScope,
        )
    }

    /** La stessa istanza iniettata come due porte distinte ([ProLicenseGate] / [ProLicenseActions]). */
    @Provides
    fun provideGate(license: AccessLicense): ProLicenseGate = license

    /**
     * Not scoped, but it returns the singleton above, so the gate and the actions always share one
     * state.
     */
    @Provides
    fun provideActions(license: AccessLicense): ProLicenseActions = license
}
