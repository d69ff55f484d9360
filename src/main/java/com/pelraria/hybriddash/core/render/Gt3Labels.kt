/*
 * Turns each SceneValue into the uppercase caption the GT3 theme draws beside a reading, in a full
 * form for wide cells and a shorter form for narrow ones. Both functions are when expressions with
 * no else branch, so the compiler demands a case for every SceneValue, and a newly added value
 * will not build until it gets a caption in both. Most captions are fixed text. Only the
 * consumption and distance ones depend on the DisplayUnits passed in: they read the unit's label
 * and uppercase it with the private upper helper. The two functions are independent and keep no
 * state.
 */
package com.pelraria.hybriddash.core.render

import com.pelraria.hybriddash.core.DisplayUnits
import com.pelraria.hybriddash.core.SceneValue
import java.util.Locale

/**
 * Etichette del tema GT3: lo stesso valore mostra un'etichetta diversa
 * a seconda dello spazio disponibile.
 */
object Gt3Labels {

    /** Etichetta piena, per celle larghe. */
    fun wide(value: SceneValue, units: DisplayUnits): String = when (value) {
        // An empty caption, which leaves the cell's label area blank.
        SceneValue.VUOTO -> ""
        SceneValue.STATO_MOTORE -> "STAGE"
        // The caption is the unit's own label, so it follows the chosen consumption unit. upper
        // uses Locale.ROOT, so a lowercase "i" never becomes a dotted capital under a Turkish
        // device locale.
        SceneValue.CONSUMO_ISTANTANEO -> units.consumption.label.upper()
        // Prefixes the same unit label, so a label "km/l" yields "AVG KM/L".
        SceneValue.MEDIA_VIAGGIO -> "AVG ${units.consumption.label.upper()}"
        SceneValue.CARICA -> "SOC"
        SceneValue.POTENZA_BATTERIA -> "PWR"
        SceneValue.POTENZA_TERMICA -> "ENGINE"
        SceneValue.GIRI -> "RPM"
        SceneValue.CARICO -> "LOAD"
        SceneValue.FARFALLA -> "THROTTLE"
        SceneValue.PEDALE -> "PEDAL"
        SceneValue.ARIA -> "G/S"
        SceneValue.ANTICIPO -> "TIMING"
        // Keeps a space here, while the narrow form writes "12V".
        SceneValue.TENSIONE_12V -> "12 V"
        SceneValue.GIRI_MOTORE_ELETTRICO -> "MG RPM"
        SceneValue.COPPIA_MOTORE_ELETTRICO -> "MG TORQUE"
        // Shows the distance unit itself, so "km" becomes "KM". The narrow form uses a fixed
        // "DIST" instead.
        SceneValue.DISTANZA -> units.distance.label.upper()
        SceneValue.PERCENTUALE_EV -> "EV%"
        SceneValue.TEMPERATURA_MOTORE -> "WATER"
        SceneValue.TEMPERATURA_OLIO -> "OIL"
        SceneValue.TEMPERATURA_INVERTER -> "INVERTER"
        SceneValue.TEMPERATURA_CATALIZZATORE -> "CATALYST"
        SceneValue.TEMPERATURA_ARIA -> "INTAKE"
        SceneValue.TEMPERATURA_AMBIENTE -> "AMBIENT"
        SceneValue.TEMPERATURA_ABITACOLO -> "CABIN"
        SceneValue.TEMPERATURA_BATTERIA -> "BATT TEMP"
        SceneValue.VENTOLA_BATTERIA -> "BATT FAN"
        SceneValue.TEMPERATURA_OLIO_CAMBIO -> "GEARBOX"
        SceneValue.PRESSIONE_OLIO -> "OIL BAR"
        SceneValue.CARICA_MAX_AMMESSA -> "SOC MAX"
        SceneValue.CARICA_MIN_AMMESSA -> "SOC MIN"
        SceneValue.TEMPERATURA_BATTERIA_1 -> "BATT T1"
        SceneValue.TEMPERATURA_BATTERIA_2 -> "BATT T2"
        SceneValue.TEMPERATURA_BATTERIA_3 -> "BATT T3"
        SceneValue.CORRENTE_12V -> "12V AMP"
        SceneValue.TEMPERATURA_12V -> "12V TEMP"
        SceneValue.FRENATA_RICHIESTA -> "REGEN REQ"
        SceneValue.FRENATA_ESEGUITA -> "REGEN ACT"
        SceneValue.PRESSIONE_BENZINA_ALTA -> "FUEL HP"
        SceneValue.PRESSIONE_BENZINA_OBIETTIVO -> "FUEL TGT"
        SceneValue.PRESSIONE_BENZINA_BASSA -> "FUEL LP"
        SceneValue.MANCATE_ACCENSIONI_1 -> "MISFIRE 1"
        SceneValue.MANCATE_ACCENSIONI_2 -> "MISFIRE 2"
        SceneValue.MANCATE_ACCENSIONI_3 -> "MISFIRE 3"
        SceneValue.MANCATE_ACCENSIONI_4 -> "MISFIRE 4"
        SceneValue.MANCATE_ACCENSIONI_TOTALE -> "MISFIRE"
        // In both forms, the four wheel-speed values map to FL, FR, RL and RR in this order.
        SceneValue.VELOCITA_RUOTA_AS -> "WHEEL FL"
        SceneValue.VELOCITA_RUOTA_AD -> "WHEEL FR"
        SceneValue.VELOCITA_RUOTA_PS -> "WHEEL RL"
        SceneValue.VELOCITA_RUOTA_PD -> "WHEEL RR"
        SceneValue.DIFFERENZA_RUOTE -> "WHEEL DIFF"
        SceneValue.TENSIONE_BATTERIA_HV -> "V HV"
        SceneValue.CORRENTE_BATTERIA_HV -> "A HV"
        // Shows only the unit "BAR" here, while oil pressure above reads "OIL BAR".
        SceneValue.PRESSIONE_FRENI -> "BAR"
    }

    /** Etichetta abbreviata, per celle strette. */
    fun narrow(value: SceneValue, units: DisplayUnits): String = when (value) {
        // Follows the same case order as wide. Several captions, such as STAGE, SOC, RPM, EV% and
        // MG RPM, are identical in both forms, and the rest are shortened.
        SceneValue.VUOTO -> ""
        SceneValue.STATO_MOTORE -> "STAGE"
        // Unlike the other narrow captions, this one still depends on the unit label, so its
        // length is not fixed and follows the label's length.
        SceneValue.CONSUMO_ISTANTANEO -> units.consumption.label.upper()
        // Drops the unit label that the wide form keeps, leaving only "AVG".
        SceneValue.MEDIA_VIAGGIO -> "AVG"
        SceneValue.CARICA -> "SOC"
        SceneValue.POTENZA_BATTERIA -> "PWR"
        SceneValue.POTENZA_TERMICA -> "ICE"
        SceneValue.GIRI -> "RPM"
        SceneValue.CARICO -> "LOAD"
        SceneValue.FARFALLA -> "TPS"
        SceneValue.PEDALE -> "PEDAL"
        SceneValue.ARIA -> "MAF"
        SceneValue.ANTICIPO -> "IGN"
        SceneValue.TENSIONE_12V -> "12V"
        SceneValue.GIRI_MOTORE_ELETTRICO -> "MG RPM"
        SceneValue.COPPIA_MOTORE_ELETTRICO -> "MG TRQ"
        SceneValue.DISTANZA -> "DIST"
        SceneValue.PERCENTUALE_EV -> "EV%"
        SceneValue.TEMPERATURA_MOTORE -> "H2O"
        SceneValue.TEMPERATURA_OLIO -> "OIL"
        SceneValue.TEMPERATURA_INVERTER -> "INV"
        SceneValue.TEMPERATURA_CATALIZZATORE -> "CAT"
        SceneValue.TEMPERATURA_ARIA -> "IAT"
        SceneValue.TEMPERATURA_AMBIENTE -> "EXT"
        SceneValue.TEMPERATURA_ABITACOLO -> "CAB"
        SceneValue.TEMPERATURA_BATTERIA -> "BATT"
        SceneValue.VENTOLA_BATTERIA -> "FAN"
        SceneValue.TEMPERATURA_OLIO_CAMBIO -> "GBX"
        SceneValue.PRESSIONE_OLIO -> "OILP"
        SceneValue.CARICA_MAX_AMMESSA -> "SOC+"
        SceneValue.CARICA_MIN_AMMESSA -> "SOC-"
        SceneValue.TEMPERATURA_BATTERIA_1 -> "BT1"
        SceneValue.TEMPERATURA_BATTERIA_2 -> "BT2"
        SceneValue.TEMPERATURA_BATTERIA_3 -> "BT3"
        SceneValue.CORRENTE_12V -> "12A"
        SceneValue.TEMPERATURA_12V -> "12T"
        SceneValue.FRENATA_RICHIESTA -> "RREQ"
        SceneValue.FRENATA_ESEGUITA -> "RACT"
        SceneValue.PRESSIONE_BENZINA_ALTA -> "FHP"
        SceneValue.PRESSIONE_BENZINA_OBIETTIVO -> "FTG"
        SceneValue.PRESSIONE_BENZINA_BASSA -> "FLP"
        SceneValue.MANCATE_ACCENSIONI_1 -> "MF1"
        SceneValue.MANCATE_ACCENSIONI_2 -> "MF2"
        SceneValue.MANCATE_ACCENSIONI_3 -> "MF3"
        SceneValue.MANCATE_ACCENSIONI_4 -> "MF4"
        SceneValue.MANCATE_ACCENSIONI_TOTALE -> "MF"
        // Keeps only the position code, without the "WHEEL" prefix of the wide form.
        SceneValue.VELOCITA_RUOTA_AS -> "FL"
        SceneValue.VELOCITA_RUOTA_AD -> "FR"
        SceneValue.VELOCITA_RUOTA_PS -> "RL"
        SceneValue.VELOCITA_RUOTA_PD -> "RR"
        SceneValue.DIFFERENZA_RUOTE -> "WDIF"
        // The wide form puts the unit first with "V HV" and "A HV", while here the two read "VOLT"
        // and "CURR".
        SceneValue.TENSIONE_BATTERIA_HV -> "VOLT"
        SceneValue.CORRENTE_BATTERIA_HV -> "CURR"
        // Has five characters against three in the wide "BAR", so here the narrow caption is the
        // longer one.
        SceneValue.PRESSIONE_FRENI -> "BRAKE"
    }

    /** Maiuscolo indipendente dalla lingua del dispositivo. */
    private fun String.upper(): String = uppercase(Locale.ROOT)
}
