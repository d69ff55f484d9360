package com.pelraria.hybriddash.core.render

/**
 * Sintetizza il flag BRK come stato a tre valori:
 *
 *  - HYD: "Brakes" segnala l'attuazione del freno idraulico. Vince sempre.
 *  - Regen pieno: la potenza netta della batteria è in rigenerazione oltre soglia (potenza
 *                 negativa) oppure "Brake Operation" del CAN rigenerativo supera la sua soglia.
 *                 Finché regen_operation resta nullo, il flag segue solo la potenza netta.
 *  - Regen attenuato: qualunque altro stato.
 *
 * Ogni grandezza ha un'isteresi tra soglia di accensione e di spegnimento, e il cambio di stato
 * della lampada va confermato da due campioni consecutivi.
 */
class BrakeModeFlag {
	private var regenLit = false
	private var powerWanted = false
	private var operationWanted = false
	private var pendingSamples = 0
	private var lastTimestampMillis: Long? = null

	/**
	 * @param frictionBrakeActive valore di "Brakes" (HYD), null se il segnale non è decodificato
	 * @param batteryPowerKw corrente batteria × tensione, in kW, con regen negativa e trazione positiva
	 * @param regenOperation "Brake Operation" del CAN rigenerativo, null se il segnale non è disponibile
	 * @param timestampMillis istante del campione: lo stato avanza di un campione per istante
	 */
	fun update(
		frictionBrakeActive: Boolean?,
		batteryPowerKw: Double?,
		timestampMillis: Long,
		regenOperation: Double? = null,
	): BrakeModeFlagState {
		// A repeated timestamp leaves the hysteresis and the confirmation count unchanged; only
		// the HYD check is evaluated again.
		if (timestampMillis != lastTimestampMillis) {
			lastTimestampMillis = timestampMillis
			onSample(batteryPowerKw, regenOperation)
		}
		return when {
			// HYD is checked after the sample, so the regen state keeps advancing while the
			// hydraulic brake hides it.
			frictionBrakeActive == true -> BrakeModeFlagState.HYD
			regenLit -> BrakeModeFlagState.REGEN_ON
			else -> BrakeModeFlagState.REGEN_DIM
		}
	}

	private fun onSample(batteryPowerKw: Double?, regenOperation: Double?) {
		// With no source at all the lamp turns off at once, skipping confirmation, so stale regen
		// never lingers once the data is lost.
		if (batteryPowerKw == null && regenOperation == null) {
			regenLit = false
			powerWanted = false
			operationWanted = false
			pendingSamples = 0
			return
		}
		powerWanted = when {
			// A missing source counts as "not wanted" while the other one alone decides.
			batteryPowerKw == null -> false
			batteryPowerKw <= REGEN_ON_KW -> true
			batteryPowerKw >= REGEN_OFF_KW -> false
			else -> powerWanted
		}
		operationWanted = when {
			regenOperation == null -> false
			regenOperation >= REGEN_OPERATION_ON -> true
			regenOperation <= REGEN_OPERATION_OFF -> false
			else -> operationWanted
		}
		confirm(powerWanted || operationWanted)
	}

	private fun confirm(wanted: Boolean) {
		// A sample agreeing with the lit state resets the count, so two agreeing samples must come
		// in a row, not just two in total.
		if (wanted == regenLit) {
			pendingSamples = 0
			return
		}
		pendingSamples++
		if (pendingSamples >= CONFIRM_SAMPLES) {
			regenLit = wanted
			pendingSamples = 0
		}
	}

	companion object {
		// Potenza netta batteria, kW (regen negativa). La lampada si accende a -1.0 kW o meno e si
		// spegne da -0.5 kW in su; la fascia intermedia mantiene lo stato e taglia il rumore di misura.
		const val REGEN_ON_KW = -1.0
		const val REGEN_OFF_KW = -0.5

		// Brake Operation del CAN rigenerativo: accende da 5.0 in su, spegne a 2.0 o meno.
		const val REGEN_OPERATION_ON = 5.0
		const val REGEN_OPERATION_OFF = 2.0

		/**
		 * With 2, a lasting change lights or dims the lamp on the second consecutive new
		 * timestamp.
		 */
		const val CONFIRM_SAMPLES = 2
	}
}
