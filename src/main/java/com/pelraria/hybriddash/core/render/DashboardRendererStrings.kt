package com.pelraria.hybriddash.core.render

import android.content.Context
import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.SceneValue

/**
 * Le piccole stringhe usate dal renderer della dashboard.
 *
 * In produzione arrivano da `strings.xml` ([fromContext]); in unit test bastano i
 * default.
 *
 * @param sectionTrip nome della sezione "viaggio".
 * @param sectionElectric nome della sezione "elettrico".
 * @param sectionEngine nome della sezione "termico".
 * @param simulatedData scritta mostrata quando i dati sono simulati.
 * @param valueTitle titolo mostrato per una grandezza in un riquadro.
 * @param valueUnit unità di misura di una grandezza.
 * @param valueLabel etichetta di una grandezza.
 * @param overlayLicenseRequired testo dell'overlay a licenza mancante.
 * @param overlayTrialExpired testo dell'overlay a prova scaduta.
 * @param overlayDisconnected testo dell'overlay a connessione assente.
 * @param overlayConnecting testo dell'overlay mentre si connette.
 * @param overlayStaleData testo dell'overlay a dati fermi.
 * @param overlayError testo dell'overlay di errore, dato il motivo.
 * @param trendLabel didascalia dell'andamento, data l'unità di misura.
 */
data class DashboardRendererStrings(
    val sectionTrip: String = "viaggio",
    val sectionElectric: String = "elettrico",
    val sectionEngine: String = "termico",
    val simulatedData: String = "dati simulati",
    val valueTitle: (SceneValue) -> String = { v -> v.titoloTile },
    val valueUnit: (SceneValue, DisplayUnits) -> String = { v, units -> v.unita(units) },
    val valueLabel: (SceneValue, DisplayUnits) -> String = { v, units -> v.etichetta },
    val overlayLicenseRequired: String = "attiva la licenza sul telefono",
    val overlayTrialExpired: String = "prova terminata: sblocca sul telefono",
    val overlayDisconnected: String = "disconnesso",
    val overlayConnecting: String = "connessione…",
    val overlayStaleData: String = "dati non aggiornati",
    val overlayError: (String) -> String = { message -> "errore: $message" },
    val trendLabel: (String) -> String = { suffix -> "$suffix · ultimi minuti" },
) {
    // One shared fallback instance. Its default valueLabel ignores the units and returns the plain
    // etichetta, unlike the resource-based version.
    companion object {

        /** Valori di fallback, gli stessi del costruttore. */
        val DEFAULT = DashboardRendererStrings()

        /**
         * Legge le stringhe dalle risorse di [context].
         */
        fun fromContext(context: Context): DashboardRendererStrings {
            // The fixed texts are read once, so a later locale change appears only after calling
            // fromContext again. The value and format lambdas keep a reference to context and
            // resolve it on every call. That context must therefore stay valid for as long as this
            // instance is used. overlayError and trendLabel pass their argument as the format
            // argument of the resource string.
            return DashboardRendererStrings(
                sectionTrip = context.getString(R.string.dash_section_trip),
                sectionElectric = context.getString(R.string.dash_section_electric),
                sectionEngine = context.getString(R.string.dash_section_engine),
                simulatedData = context.getString(R.string.dash_simulated_data),
                valueTitle = { v -> v.title(context) },
                valueUnit = { v, units -> v.unita(context, units) },
                valueLabel = { v, units -> v.etichetta(context, units) },
                overlayLicenseRequired = context.getString(R.string.dash_overlay_license_required),
                overlayTrialExpired = context.getString(R.string.dash_overlay_trial_expired),
                overlayDisconnected = context.getString(R.string.dash_overlay_disconnected),
                overlayConnecting = context.getString(R.string.dash_overlay_connecting),
                overlayStaleData = context.getString(R.string.dash_overlay_stale_data),
                overlayError = { message ->
                    context.getString(R.string.dash_overlay_error, message)
                },
                trendLabel = { suffix ->
                    context.getString(R.string.dash_trend_label, suffix)
                },
            )
        }
    }
}
