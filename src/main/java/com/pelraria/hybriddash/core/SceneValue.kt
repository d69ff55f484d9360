/*
 * Lists the telemetry values a scene can show. Each entry pairs fixed Italian text, an icon and
 * string resources with its own testo, which reads one snapshot field or named signal and formats
 * it for the current DisplayUnits. A null from testo means the data is absent. valoreTile wraps
 * testo, picks a unit suffix from a central when, and shows "--" in place of a missing value.
 * etichetta(context) uses etichettaRes when it is non-zero and the literal etichetta otherwise,
 * and unita(context) delegates to it unless an entry overrides it. Numbers go through
 * String.format with the default locale, so the decimal separator follows the device locale.
 */
package com.pelraria.hybriddash.core

import android.content.Context
import androidx.annotation.StringRes
import com.pelraria.hybriddash.core.calc.InstantConsumption

/**
 * Valore di un dato telemetrico da mostrare nelle scene.
 *
 * Ogni valore dice cosa mostra ([descrizione]), con quale sigla breve compare
 * sulla scena ([etichetta]) e nel selettore UI ([titoloTile]) e con quale
 * icona identificativa ([icona]).
 */
enum class SceneValue(
    /** Descrizione estesa del valore. */
    val descrizione: String,
    /** Sigla breve mostrata accanto al valore. */
    val etichetta: String,
    val icona: SceneIcon = SceneIcon.NESSUNA,
    val disponibile: Boolean = true,
    /** Etichetta corta per i selettori e le legende della UI. */
    val titoloTile: String = descrizione,
    @param:StringRes val titleRes: Int = R.string.scene_value_vuoto,
    /** Etichetta localizzata; 0 quando si usa direttamente `etichetta`. */
    @param:StringRes val etichettaRes: Int = 0,
) {
    /**
     * testo always returns null, so valoreTile gives "--" with no suffix because VUOTO falls into
     * the else branch. With an empty etichetta and etichettaRes left at 0, etichetta(context)
     * returns an empty string.
     */
    VUOTO("vuoto", "", SceneIcon.NESSUNA, titoloTile = "vuoto", titleRes = R.string.scene_value_vuoto) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits) = null
    },

    STATO_MOTORE(
        descrizione = "stato motore termico (S0-S4)",
        etichetta = "stadio",
        icona = SceneIcon.MOTORE,
        titoloTile = "Stato motore",
        titleRes = R.string.scene_value_stato_motore,
        etichettaRes = R.string.scene_label_stato_motore,
    ) {
        // Shows the label of the warmup stage object; when the snapshot has no stage the result is
        // null and the tile shows "--".
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits) = snapshot.engineWarmupStage?.label
    },

    CONSUMO_ISTANTANEO(
        descrizione = "consumo istantaneo",
        etichetta = "km/l",
        icona = SceneIcon.CARBURANTE,
        titoloTile = "Consumo istantaneo",
        titleRes = R.string.scene_value_consumo_istantaneo,
    ) {
        // Has three outcomes. NotAvailable gives null, which valoreTile renders as "--" plus the
        // consumption label. Electric gives the literal "EV", which valoreTile matches exactly to
        // drop the unit, so the two strings must stay identical. Value is formatted by the
        // formatInstant of the selected consumption unit.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            when (snapshot.instantConsumption) {
                InstantConsumption.NotAvailable -> null
                InstantConsumption.Electric -> "EV"
                is InstantConsumption.Value ->
                    units.consumption.formatInstant(snapshot.instantConsumption)
            }

        // Both the plain unit and the localized label follow units.consumption. etichettaRes stays
        // at 0 here, so no resource is read for this entry.
        override fun unita(units: DisplayUnits) = units.consumption.label
        override fun etichetta(context: Context, units: DisplayUnits) = units.consumption.label
    },

    MEDIA_VIAGGIO(
        descrizione = "consumo medio del viaggio",
        etichetta = "km/l medio",
        icona = SceneIcon.CARBURANTE,
        titoloTile = "Media viaggio",
        titleRes = R.string.scene_value_media_viaggio,
        etichettaRes = R.string.scene_label_media_viaggio,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.tripAverageKmPerLiter?.let(units.consumption::formatAverage)

        // The plain unit appends the fixed Italian word " medio" to the consumption label. The
        // localized label instead passes that same label as a format argument to etichettaRes, so
        // the resource text decides where it appears.
        override fun unita(units: DisplayUnits) = units.consumption.label + " medio"
        override fun etichetta(context: Context, units: DisplayUnits): String =
            context.getString(etichettaRes, units.consumption.label)
    },

    CARICA(
        descrizione = "stato di carica",
        etichetta = "batteria",
        icona = SceneIcon.BATTERIA,
        titoloTile = "Carica batteria",
        titleRes = R.string.scene_value_carica,
        etichettaRes = R.string.scene_label_carica,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.socPercent?.let { "%.0f%%".format(it) }
    },

    POTENZA_BATTERIA(
        descrizione = "potenza della batteria",
        etichetta = "batteria",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Potenza batteria",
        titleRes = R.string.scene_value_potenza_batteria,
        etichettaRes = R.string.scene_label_carica,
    ) {
        // Kilowatts are multiplied by perKilowatt and printed with one decimal. For example, 12.34
        // kW with a factor of 1.0 gives "12.3", and -5.06 gives "-5.1", because the sign is kept.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.batteryPowerKw?.let {
                "%.1f".format(it * units.power.perKilowatt)
            }

        // Both unit functions return the power label, so the legend shows the unit instead of the
        // localized etichetta. etichetta(context) is not overridden and still resolves
        // etichettaRes.
        override fun unita(units: DisplayUnits) = units.power.label
        override fun unita(context: Context, units: DisplayUnits) = units.power.label
    },

    POTENZA_TERMICA(
        descrizione = "potenza termica",
        etichetta = "termico",
        icona = SceneIcon.MOTORE,
        titoloTile = "Potenza termico",
        titleRes = R.string.scene_value_potenza_termica,
        etichettaRes = R.string.scene_label_termico,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.thermalPowerKw?.let {
                "%.1f".format(it * units.power.perKilowatt)
            }

        // Uses the same arrangement as POTENZA_BATTERIA: thermal kilowatts are scaled by
        // perKilowatt, and both unit functions return the power label.
        override fun unita(units: DisplayUnits) = units.power.label
        override fun unita(context: Context, units: DisplayUnits) = units.power.label
    },

    GIRI(
        descrizione = "giri motore",
        etichetta = "rpm",
        icona = SceneIcon.GIRI,
        titoloTile = "Giri motore",
        titleRes = R.string.scene_value_giri,
        etichettaRes = R.string.scene_label_rpm,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.engineRpm?.toString()
    },

    CARICO(
        descrizione = "carico motore",
        etichetta = "carico",
        icona = SceneIcon.GIRI,
        titoloTile = "Carico motore",
        titleRes = R.string.scene_value_carico_motore,
        etichettaRes = R.string.scene_label_carico,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.engineLoadPercent?.let { "$it%" }
    },

    FARFALLA(
        descrizione = "posizione farfalla",
        etichetta = "farfalla",
        icona = SceneIcon.GIRI,
        titoloTile = "Farfalla",
        titleRes = R.string.scene_value_farfalla,
        etichettaRes = R.string.scene_label_farfalla,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.throttlePositionPercent?.let { "$it%" }
    },

    PEDALE(
        descrizione = "pedale acceleratore",
        etichetta = "pedale",
        icona = SceneIcon.GIRI,
        titoloTile = "Pedale",
        titleRes = R.string.scene_value_acceleratore,
        etichettaRes = R.string.scene_label_pedale,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.acceleratorPedalPositionPercent?.let { "$it%" }
    },

    ARIA(
        descrizione = "portata d'aria",
        etichetta = "g/s",
        icona = SceneIcon.GIRI,
        titoloTile = "Portata d'aria",
        titleRes = R.string.scene_value_portata_aria,
    ) {
        // Prints one decimal. Since etichettaRes is 0, etichetta(context) returns the literal
        // "g/s" and no resource is read.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.mafGramsPerSec?.let { "%.1f".format(it) }
    },

    ANTICIPO(
        descrizione = "anticipo di accensione",
        etichetta = "anticipo",
        icona = SceneIcon.GIRI,
        titoloTile = "Anticipo",
        titleRes = R.string.scene_value_anticipo,
        etichettaRes = R.string.scene_label_anticipo,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.timingAdvanceDegrees?.let { "%.0f°".format(it) }
    },

    TENSIONE_12V(
        descrizione = "tensione 12 V",
        etichetta = "12 V",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Tensione 12V",
        titleRes = R.string.scene_value_tensione_12v,
    ) {
        // Prints volts with one decimal; valoreTile appends " V", which it shares with
        // TENSIONE_BATTERIA_HV.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.controlModuleVoltage?.let { "%.1f".format(it) }
    },

    GIRI_MOTORE_ELETTRICO(
        descrizione = "giri motore elettrico",
        etichetta = "giri MG",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Giri motore el.",
        titleRes = R.string.scene_value_giri_motore_elettrico,
        etichettaRes = R.string.scene_label_giri_mg,
    ) {
        // Like GIRI, this uses plain toString, and valoreTile adds the " rpm" suffix.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.mgSpeedRpm?.toString()
    },

    COPPIA_MOTORE_ELETTRICO(
        descrizione = "coppia motore elettrico",
        etichetta = "coppia MG",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Coppia motore el.",
        titleRes = R.string.scene_value_coppia_motore_elettrico,
        etichettaRes = R.string.scene_label_coppia_mg,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.mgTorqueNm?.let { "%.0f".format(it) }
    },

    DISTANZA(
        descrizione = "distanza del viaggio",
        etichetta = "km",
        icona = SceneIcon.DISTANZA,
        titoloTile = "Distanza",
        titleRes = R.string.scene_value_distanza,
    ) {
        // Returns a non-null String because tripDistanceKm is read without a null check, so this
        // tile never shows "--". For example, 12.345 km with a conversion factor of 1 gives
        // "12.3".
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String =
            "%.1f".format(units.distance.fromKm(snapshot.tripDistanceKm))

        override fun unita(units: DisplayUnits) = units.distance.label
        // The unit and label both follow the distance unit, and etichettaRes stays at 0.
        override fun etichetta(context: Context, units: DisplayUnits) = units.distance.label
    },

    PERCENTUALE_EV(
        descrizione = "percentuale EV del viaggio",
        etichetta = "EV",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Quota EV",
        titleRes = R.string.scene_value_percentuale_ev,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.evPercentage?.let { "%.0f%%".format(it) }
    },

    TEMPERATURA_MOTORE(
        descrizione = "temperatura liquido motore",
        etichetta = "motore",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. motore",
        titleRes = R.string.scene_value_temperatura_refrigerante,
        etichettaRes = R.string.scene_label_temp_motore,
    ) {
        // Interpolates the value with a degree sign and never consults units, so no scale
        // conversion is applied. The same holds for the other interpolated temperatures below.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.coolantTempC?.let { "$it°" }
    },

    TEMPERATURA_OLIO(
        descrizione = "temperatura olio",
        etichetta = "olio",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. olio",
        titleRes = R.string.scene_value_temperatura_olio,
        etichettaRes = R.string.scene_label_temp_olio,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.oilTempC?.let { "$it°" }
    },

    TEMPERATURA_INVERTER(
        descrizione = "temperatura inverter",
        etichetta = "inverter",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. inverter",
        titleRes = R.string.scene_value_temperatura_inverter,
        etichettaRes = R.string.scene_label_temp_inverter,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.inverterTempC?.let { "$it°" }
    },

    TEMPERATURA_CATALIZZATORE(
        descrizione = "temperatura catalizzatore",
        etichetta = "catalizz.",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. catalizzatore",
        titleRes = R.string.scene_value_temperatura_catalizzatore,
        etichettaRes = R.string.scene_label_temp_catalizzatore,
    ) {
        // Uses format instead of interpolation, so the value is rounded to whole degrees and
        // follows the locale.
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.catalystTempC?.let { "%.0f°".format(it) }
    },

    TEMPERATURA_ARIA(
        descrizione = "temperatura aria aspirata",
        etichetta = "aspirata",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. aria aspirata",
        titleRes = R.string.scene_value_temperatura_aria_aspirata,
        etichettaRes = R.string.scene_label_temp_aria,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.intakeAirTempC?.let { "$it°" }
    },

    TEMPERATURA_AMBIENTE(
        descrizione = "temperatura ambiente",
        etichetta = "ambiente",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. ambiente",
        titleRes = R.string.scene_value_temperatura_esterna,
        etichettaRes = R.string.scene_label_temp_ambiente,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.ambientTempC?.let { "$it°" }
    },

    TEMPERATURA_BATTERIA(
        descrizione = "temperatura batteria HV",
        etichetta = "batteria",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. batteria HV",
        titleRes = R.string.scene_value_temperatura_batteria,
        etichettaRes = R.string.scene_label_temp_batteria,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvBatteryTempC?.let { "%.0f°".format(it) }
    },

    VENTOLA_BATTERIA(
        descrizione = "ventola batteria HV",
        etichetta = "ventola",
        icona = SceneIcon.BATTERIA,
        titoloTile = "Ventola batteria",
        titleRes = R.string.scene_value_ventola_batteria,
        etichettaRes = R.string.scene_label_ventola,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvFanLevel?.let { "%.0f".format(it) }
    },

    // ID: "transaxle_oil_temp_c"
    TEMPERATURA_OLIO_CAMBIO(
        descrizione = "temperatura olio cambio",
        etichetta = "cambio",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. olio cambio",
        titleRes = R.string.scene_value_temperatura_olio_cambio,
        etichettaRes = R.string.scene_label_temp_cambio,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue(TRANSAXLE_OIL_SIGNAL_ID)?.let { "%.0f°".format(it) }
    },

    // ID: "engine_oil_pressure_bar"
    PRESSIONE_OLIO(
        descrizione = "pressione olio motore",
        etichetta = "bar olio",
        icona = SceneIcon.MOTORE,
        titoloTile = "Pressione olio",
        titleRes = R.string.scene_value_pressione_olio,
        etichettaRes = R.string.scene_label_pressione_olio,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue(OIL_PRESSURE_SIGNAL_ID)?.let { "%.1f".format(it) }
    },

    // ID: "hv_soc_max_allowed"
    CARICA_MAX_AMMESSA(
        descrizione = "carica massima ammessa",
        etichetta = "carica max",
        icona = SceneIcon.BATTERIA,
        titoloTile = "Carica max ammessa",
        titleRes = R.string.scene_value_carica_max,
        etichettaRes = R.string.scene_label_carica_max,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("hv_soc_max_allowed")?.let { "%.0f%%".format(it) }
    },

    // ID: "hv_soc_min_allowed"
    CARICA_MIN_AMMESSA(
        descrizione = "carica minima ammessa",
        etichetta = "carica min",
        icona = SceneIcon.BATTERIA,
        titoloTile = "Carica min ammessa",
        titleRes = R.string.scene_value_carica_min,
        etichettaRes = R.string.scene_label_carica_min,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("hv_soc_min_allowed")?.let { "%.0f%%".format(it) }
    },

    // ID: "hv_temp_candidate_7d2_1814_c"
    TEMPERATURA_BATTERIA_1(
        descrizione = "temperatura batteria HV, sensore 1",
        etichetta = "batt. s1",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. batteria HV 1",
        titleRes = R.string.scene_value_temp_batteria_1,
        etichettaRes = R.string.scene_label_temp_batteria_1,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("hv_temp_candidate_7d2_1814_c")?.let { "%.0f°".format(it) }
    },

    // ID: "hv_temp_candidate_7d2_1814_sensor2_c"
    TEMPERATURA_BATTERIA_2(
        descrizione = "temperatura batteria HV, sensore 2",
        etichetta = "batt. s2",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. batteria HV 2",
        titleRes = R.string.scene_value_temp_batteria_2,
        etichettaRes = R.string.scene_label_temp_batteria_2,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("hv_temp_candidate_7d2_1814_sensor2_c")?.let { "%.0f°".format(it) }
    },

    // ID: "hv_temp_candidate_7d2_1814_sensor3_c"
    TEMPERATURA_BATTERIA_3(
        descrizione = "temperatura batteria HV, sensore 3",
        etichetta = "batt. s3",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. batteria HV 3",
        titleRes = R.string.scene_value_temp_batteria_3,
        etichettaRes = R.string.scene_label_temp_batteria_3,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("hv_temp_candidate_7d2_1814_sensor3_c")?.let { "%.0f°".format(it) }
    },

    // ID: "aux_battery_current_a"
    CORRENTE_12V(
        descrizione = "corrente batteria 12 V",
        etichetta = "A 12 V",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Corrente batteria 12V",
        titleRes = R.string.scene_value_corrente_12v,
        etichettaRes = R.string.scene_label_corrente_12v,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("aux_battery_current_a")?.let { "%.1f".format(it) }
    },

    // ID: "aux_battery_temp_c"
    TEMPERATURA_12V(
        descrizione = "temperatura batteria 12 V",
        etichetta = "temp. 12V",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. batteria 12V",
        titleRes = R.string.scene_value_temp_12v,
        etichettaRes = R.string.scene_label_temp_12v,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("aux_battery_temp_c")?.let { "%.0f°".format(it) }
    },

    // ID: "regen_request_nm"
    FRENATA_RICHIESTA(
        descrizione = "frenata elettrica richiesta",
        etichetta = "regen rich",
        icona = SceneIcon.GIRI,
        titoloTile = "Frenata elettrica richiesta",
        titleRes = R.string.scene_value_frenata_richiesta,
        etichettaRes = R.string.scene_label_frenata_richiesta,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("regen_request_nm")?.let { "%.0f".format(it) }
    },

    // ID: "regen_operation_nm"
    FRENATA_ESEGUITA(
        descrizione = "frenata elettrica eseguita",
        etichetta = "regen eff",
        icona = SceneIcon.GIRI,
        titoloTile = "Frenata elettrica eseguita",
        titleRes = R.string.scene_value_frenata_eseguita,
        etichettaRes = R.string.scene_label_frenata_eseguita,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("regen_operation_nm")?.let { "%.0f".format(it) }
    },

    // ID: "fuel_high_pressure_actual_bar"
    PRESSIONE_BENZINA_ALTA(
        descrizione = "pressione benzina alta, effettiva",
        etichetta = "bar benz.",
        icona = SceneIcon.CARBURANTE,
        titoloTile = "Pressione benzina alta",
        titleRes = R.string.scene_value_benzina_alta,
        etichettaRes = R.string.scene_label_benzina_alta,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("fuel_high_pressure_actual_bar")?.let { "%.0f".format(it) }
    },

    // ID: "fuel_high_pressure_target_bar"
    PRESSIONE_BENZINA_OBIETTIVO(
        descrizione = "pressione benzina alta, obiettivo",
        etichetta = "bar ob.",
        icona = SceneIcon.CARBURANTE,
        titoloTile = "Pressione benzina obiettivo",
        titleRes = R.string.scene_value_benzina_obiettivo,
        etichettaRes = R.string.scene_label_benzina_obiettivo,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("fuel_high_pressure_target_bar")?.let { "%.0f".format(it) }
    },

    // ID: "fuel_low_pressure_bar"
    PRESSIONE_BENZINA_BASSA(
        descrizione = "pressione benzina bassa",
        etichetta = "bar bassa",
        icona = SceneIcon.CARBURANTE,
        titoloTile = "Pressione benzina bassa",
        titleRes = R.string.scene_value_benzina_bassa,
        etichettaRes = R.string.scene_label_benzina_bassa,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("fuel_low_pressure_bar")?.let { "%.1f".format(it) }
    },

    // ID: "misfire_cyl1"
    MANCATE_ACCENSIONI_1(
        descrizione = "mancate accensioni cilindro 1",
        etichetta = "misfire 1",
        icona = SceneIcon.MOTORE,
        titoloTile = "Mancate accensioni cil. 1",
        titleRes = R.string.scene_value_misfire_1,
        etichettaRes = R.string.scene_label_misfire_1,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("misfire_cyl1")?.let { "%.0f".format(it) }
    },

    // ID: "misfire_cyl2"
    MANCATE_ACCENSIONI_2(
        descrizione = "mancate accensioni cilindro 2",
        etichetta = "misfire 2",
        icona = SceneIcon.MOTORE,
        titoloTile = "Mancate accensioni cil. 2",
        titleRes = R.string.scene_value_misfire_2,
        etichettaRes = R.string.scene_label_misfire_2,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("misfire_cyl2")?.let { "%.0f".format(it) }
    },

    // ID: "misfire_cyl3"
    MANCATE_ACCENSIONI_3(
        descrizione = "mancate accensioni cilindro 3",
        etichetta = "misfire 3",
        icona = SceneIcon.MOTORE,
        titoloTile = "Mancate accensioni cil. 3",
        titleRes = R.string.scene_value_misfire_3,
        etichettaRes = R.string.scene_label_misfire_3,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("misfire_cyl3")?.let { "%.0f".format(it) }
    },

    // ID: "misfire_cyl4"
    MANCATE_ACCENSIONI_4(
        descrizione = "mancate accensioni cilindro 4",
        etichetta = "misfire 4",
        icona = SceneIcon.MOTORE,
        titoloTile = "Mancate accensioni cil. 4",
        titleRes = R.string.scene_value_misfire_4,
        etichettaRes = R.string.scene_label_misfire_4,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("misfire_cyl4")?.let { "%.0f".format(it) }
    },

    // Somma delle letture disponibili di misfire_cyl1..misfire_cyl4;
    // null se nessun cilindro ha un valore.
    MANCATE_ACCENSIONI_TOTALE(
        descrizione = "mancate accensioni, totale",
        etichetta = "misfire",
        icona = SceneIcon.MOTORE,
        titoloTile = "Mancate accensioni, totale",
        titleRes = R.string.scene_value_misfire_totale,
        etichettaRes = R.string.scene_label_misfire_totale,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? {
            // The method reference lets mapNotNull drop every cylinder whose reading is null. For
            // example, cyl1=3, cyl2 missing, cyl3=2 and cyl4=0 give the list [3, 2, 0].
            val cilindri = listOf("misfire_cyl1", "misfire_cyl2", "misfire_cyl3", "misfire_cyl4")
                .mapNotNull(snapshot::hvSignalValue)
            // An empty list returns null instead of "0", so no readings stays distinct from zero
            // misfires.
            if (cilindri.isEmpty()) return null
            // With the list above, the sum is 5.0 and "%.0f" prints "5".
            return "%.0f".format(cilindri.sum())
        }
    },

    // ID: "wheel_speed_fl_kmh"
    VELOCITA_RUOTA_AS(
        descrizione = "velocità ruota ant. sx",
        etichetta = "ruota a.sx",
        icona = SceneIcon.GIRI,
        titoloTile = "Velocità ruota ant. sx",
        titleRes = R.string.scene_value_ruota_as,
        etichettaRes = R.string.scene_label_ruota_as,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("wheel_speed_fl_kmh")?.let { "%.0f".format(units.distance.fromKm(it)) }
    },

    // ID: "wheel_speed_fr_kmh"
    VELOCITA_RUOTA_AD(
        descrizione = "velocità ruota ant. dx",
        etichetta = "ruota a.dx",
        icona = SceneIcon.GIRI,
        titoloTile = "Velocità ruota ant. dx",
        titleRes = R.string.scene_value_ruota_ad,
        etichettaRes = R.string.scene_label_ruota_ad,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("wheel_speed_fr_kmh")?.let { "%.0f".format(units.distance.fromKm(it)) }
    },

    // ID: "wheel_speed_rl_kmh"
    VELOCITA_RUOTA_PS(
        descrizione = "velocità ruota post. sx",
        etichetta = "ruota p.sx",
        icona = SceneIcon.GIRI,
        titoloTile = "Velocità ruota post. sx",
        titleRes = R.string.scene_value_ruota_ps,
        etichettaRes = R.string.scene_label_ruota_ps,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("wheel_speed_rl_kmh")?.let { "%.0f".format(units.distance.fromKm(it)) }
    },

    // ID: "wheel_speed_rr_kmh"
    VELOCITA_RUOTA_PD(
        descrizione = "velocità ruota post. dx",
        etichetta = "ruota p.dx",
        icona = SceneIcon.GIRI,
        titoloTile = "Velocità ruota post. dx",
        titleRes = R.string.scene_value_ruota_pd,
        etichettaRes = R.string.scene_label_ruota_pd,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("wheel_speed_rr_kmh")?.let { "%.0f".format(units.distance.fromKm(it)) }
    },

    // Differenza fra la ruota più veloce e la più lenta fra le wheel_speed_*_kmh
    // disponibili; servono almeno due letture.
    DIFFERENZA_RUOTE(
        descrizione = "differenza velocità fra le ruote",
        etichetta = "diff ruote",
        icona = SceneIcon.GIRI,
        titoloTile = "Differenza velocità ruote",
        titleRes = R.string.scene_value_differenza_ruote,
        etichettaRes = R.string.scene_label_differenza_ruote,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? {
            // Collects the available wheel speeds; the literals must match the four wheel entries
            // above.
            val valori = listOf("wheel_speed_fl_kmh", "wheel_speed_fr_kmh", "wheel_speed_rl_kmh", "wheel_speed_rr_kmh")
                .mapNotNull(snapshot::hvSignalValue)
            // With zero or one reading there is nothing to compare, so the result is null and the
            // tile shows "--".
            if (valori.size < 2) return null
            // The spread is taken in the signal's own unit and converted afterwards. For example,
            // fl=50.2, fr=50.0, rl missing and rr=49.6 give 50.2 − 49.6, which prints as "0.6"
            // with a factor of 1.
            return "%.1f".format(units.distance.fromKm(valori.max() - valori.min()))
        }
    },

    // ID: "cabin_temp_c"
    TEMPERATURA_ABITACOLO(
        descrizione = "temperatura abitacolo",
        etichetta = "abitacolo",
        icona = SceneIcon.TERMOMETRO,
        titoloTile = "Temp. abitacolo",
        titleRes = R.string.scene_value_temperatura_abitacolo,
        etichettaRes = R.string.scene_label_temp_abitacolo,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.hvSignalValue("cabin_temp_c")?.let { "%.0f°".format(it) }
    },

    TENSIONE_BATTERIA_HV(
        descrizione = "tensione batteria HV",
        etichetta = "V HV",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Tensione batt. HV",
        titleRes = R.string.scene_value_tensione_batteria_hv,
    ) {
        // Rounds volts to an integer; valoreTile appends " V".
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.batteryVoltageVolts?.let { "%.0f".format(it) }
    },

    CORRENTE_BATTERIA_HV(
        descrizione = "corrente batteria HV",
        etichetta = "A HV",
        icona = SceneIcon.ELETTRICO,
        titoloTile = "Corrente batt. HV",
        titleRes = R.string.scene_value_corrente_batteria_hv,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.batteryCurrentAmperes?.let { "%.1f".format(it) }
    },

    PRESSIONE_FRENI(
        descrizione = "pressione cilindro freni",
        etichetta = "bar",
        icona = SceneIcon.GIRI,
        titoloTile = "Pressione freni",
        titleRes = R.string.scene_value_pressione_freni,
    ) {
        override fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String? =
            snapshot.brakePressureBar?.let { "%.1f".format(it) }
    },
    /**
     * The semicolon closes the entry list and is required before the shared members that follow.
     */
    ;

    /** Unità mostrata in legenda. */
    open fun unita(units: DisplayUnits): String = etichetta

    /** Unità localizzata; per default coincide con [etichetta]. */
    open fun unita(context: Context, units: DisplayUnits): String =
        etichetta(context, units)

    /** Etichetta localizzata da [etichettaRes], oppure [etichetta] se manca la risorsa. */
    open fun etichetta(context: Context, units: DisplayUnits): String =
        if (etichettaRes != 0) context.getString(etichettaRes) else etichetta

    /** Testo del valore nel riquadro+unità di misura (l'etichetta resta accanto). */
    fun valoreTile(snapshot: VehicleSnapshot, units: DisplayUnits): String {
        // testo is evaluated once, and both the EV check and the null check below use that result.
        val valore = testo(snapshot, units)
        // When testo is null, the suffix is still appended after "--". For example, a missing rpm
        // gives "-- rpm", while a null percentage gives just "--".
        val unita = when {
            // Only the electric case drops the unit, so "EV" stands alone. Any other consumption
            // text goes on to the inner when.
            this == CONSUMO_ISTANTANEO && valore == "EV" -> ""
            else -> when (this) {
                POTENZA_BATTERIA, POTENZA_TERMICA -> " ${units.power.label}"
                CONSUMO_ISTANTANEO, MEDIA_VIAGGIO -> " ${units.consumption.label}"
                DISTANZA -> " ${units.distance.label}"
                // The rpm suffix is a fixed literal, not taken from units.
                GIRI, GIRI_MOTORE_ELETTRICO -> " rpm"
                COPPIA_MOTORE_ELETTRICO -> " Nm"
                ARIA -> " g/s"
                TENSIONE_12V, TENSIONE_BATTERIA_HV -> " V"
                CORRENTE_BATTERIA_HV, CORRENTE_12V -> " A"
                // Kotlin accepts the trailing comma before the arrow in a multi-value branch.
                PRESSIONE_FRENI,
                PRESSIONE_OLIO,
                PRESSIONE_BENZINA_ALTA,
                PRESSIONE_BENZINA_OBIETTIVO,
                PRESSIONE_BENZINA_BASSA,
                -> " bar"
                // All four wheel speeds and their spread use speedLabel, matching the fromKm
                // conversion done in their testo.
                VELOCITA_RUOTA_AS,
                VELOCITA_RUOTA_AD,
                VELOCITA_RUOTA_PS,
                VELOCITA_RUOTA_PD,
                DIFFERENZA_RUOTE,
                -> " ${units.distance.speedLabel}"
                else -> ""
            }
        }
        // Dato assente: "--" seguito comunque dall'unità di misura.
        return if (valore == null) "--$unita" else valore + unita
    }

    /**
     * Resolves titleRes. Entries that do not pass one would fall back to VUOTO's resource, but
     * every entry shown here sets its own.
     */
    fun title(context: Context): String = context.getString(titleRes)

    /**
     * Testo del valore, senza unità di misura (l'etichetta resta accanto): ad
     * esempio "1,8" o "82". Null se il dato non c'è ancora nello snapshot.
     */
    abstract fun testo(snapshot: VehicleSnapshot, units: DisplayUnits): String?

    /** Valori selezionabili dall'utente: tutti quelli con [disponibile] attivo. */
    companion object {
        // Constants used by PRESSIONE_OLIO and TEMPERATURA_OLIO_CAMBIO; the other signal entries
        // repeat their IDs as literals.
        const val OIL_PRESSURE_SIGNAL_ID = "engine_oil_pressure_bar"
        const val TRANSAXLE_OIL_SIGNAL_ID = "transaxle_oil_temp_c"
        // Built once, in declaration order. No entry here passes disponibile = false, so the list
        // currently holds every entry, VUOTO included.
        val SELEZIONABILI: List<SceneValue> = entries.filter { it.disponibile }

        /** L'etichetta più lunga fra tutti i valori: guida il dimensionamento dei riquadri. */
        val ETICHETTA_PIU_LUNGA: String = entries.maxBy { it.etichetta.length }.etichetta
    }
}
