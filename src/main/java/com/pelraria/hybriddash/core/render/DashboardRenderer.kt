package com.pelraria.hybriddash.core.render

import com.pelraria.hybriddash.core.SceneValue

/** Griglia sezioni della scena dense per quattro o più colonne. */
val DENSE_SECTIONS: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.DISTANZA,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TENSIONE_BATTERIA_HV,
			SceneValue.CORRENTE_BATTERIA_HV,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
			SceneValue.GIRI_MOTORE_ELETTRICO,
			SceneValue.COPPIA_MOTORE_ELETTRICO,
			SceneValue.TEMPERATURA_BATTERIA,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.CARICO,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.ARIA,
			SceneValue.POTENZA_TERMICA,
			SceneValue.TEMPERATURA_OLIO,
			SceneValue.TEMPERATURA_ARIA,
			SceneValue.TEMPERATURA_AMBIENTE,
			SceneValue.FARFALLA,
			SceneValue.PEDALE,
			SceneValue.ANTICIPO,
			SceneValue.TEMPERATURA_CATALIZZATORE,
			SceneValue.PRESSIONE_FRENI,
		),
	),
)

/** Valori della scena dense che non compaiono in nessuna sezione. */
val DENSE_SLOT_ONLY: Set<SceneValue> = setOf(
	SceneValue.VENTOLA_BATTERIA,
	SceneValue.TEMPERATURA_OLIO_CAMBIO,
	SceneValue.PRESSIONE_OLIO,
	SceneValue.CARICA_MAX_AMMESSA,
	SceneValue.CARICA_MIN_AMMESSA,
	SceneValue.TEMPERATURA_BATTERIA_1,
	SceneValue.TEMPERATURA_BATTERIA_2,
	SceneValue.TEMPERATURA_BATTERIA_3,
	SceneValue.CORRENTE_12V,
	SceneValue.TEMPERATURA_12V,
	SceneValue.FRENATA_RICHIESTA,
	SceneValue.FRENATA_ESEGUITA,
	SceneValue.PRESSIONE_BENZINA_ALTA,
	SceneValue.PRESSIONE_BENZINA_OBIETTIVO,
	SceneValue.PRESSIONE_BENZINA_BASSA,
	SceneValue.MANCATE_ACCENSIONI_1,
	SceneValue.MANCATE_ACCENSIONI_2,
	SceneValue.MANCATE_ACCENSIONI_3,
	SceneValue.MANCATE_ACCENSIONI_4,
	SceneValue.MANCATE_ACCENSIONI_TOTALE,
	SceneValue.VELOCITA_RUOTA_AS,
	SceneValue.VELOCITA_RUOTA_AD,
	SceneValue.VELOCITA_RUOTA_PS,
	SceneValue.VELOCITA_RUOTA_PD,
	SceneValue.DIFFERENZA_RUOTE,
	SceneValue.TEMPERATURA_ABITACOLO,
)

/** Griglia sezioni ridotta per il layout a 3 colonne. */
val DENSE_SPLIT_SECTIONS_3_COL: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
			SceneValue.GIRI_MOTORE_ELETTRICO,
			SceneValue.COPPIA_MOTORE_ELETTRICO,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.CARICO,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.POTENZA_TERMICA,
			SceneValue.TEMPERATURA_OLIO,
			SceneValue.ARIA,
			SceneValue.TEMPERATURA_ARIA,
			SceneValue.TEMPERATURA_CATALIZZATORE,
		),
	),
)

/** Griglia sezioni ridotta per il layout a 2 colonne o meno. */
val DENSE_SPLIT_SECTIONS_2_COL: List<DenseSection> = listOf(
	DenseSection(
		"viaggio",
		null,
		listOf(
			SceneValue.MEDIA_VIAGGIO,
			SceneValue.PERCENTUALE_EV,
			SceneValue.DISTANZA,
			SceneValue.CONSUMO_ISTANTANEO,
		),
	),
	DenseSection(
		"elettrico",
		DenseAccent.ELETTRICO,
		listOf(
			SceneValue.CARICA,
			SceneValue.POTENZA_BATTERIA,
			SceneValue.TEMPERATURA_INVERTER,
			SceneValue.TENSIONE_12V,
		),
	),
	DenseSection(
		"termico",
		DenseAccent.TERMICO,
		listOf(
			SceneValue.STATO_MOTORE,
			SceneValue.GIRI,
			SceneValue.TEMPERATURA_MOTORE,
			SceneValue.POTENZA_TERMICA,
		),
	),
)

/**
 * Griglia sezioni della dense per un layout a [columns] colonne.
 *
 * @param columns numero di colonne effettivo.
 */
fun denseSections(columns: Int): List<DenseSection> = when {
	// Four or more columns share the full grid; extra columns add no values.
	columns >= 4 -> DENSE_SECTIONS
	// Three columns drop distance, HV voltage and current, battery temperature and several engine
	// values.
	columns == 3 -> DENSE_SPLIT_SECTIONS_3_COL
	else -> DENSE_SPLIT_SECTIONS_2_COL
}

/** Divisione intera per eccesso, tutta in Int. */
internal fun ceilDiv(count: Int, columns: Int): Int = (count + columns - 1) / columns
