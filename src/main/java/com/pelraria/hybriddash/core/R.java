package com.pelraria.hybriddash.core;

public final class R {
    private R() {}

    public static final class bool {
        public static int config_allow_simulation = 2131034112;
        public static int config_full_scene_catalog = 2131034113;

        private bool() {}
    }

    public static final class drawable {
        public static int ic_airflow = 2131230720;
        public static int ic_battery = 2131230722;
        public static int ic_bolt = 2131230723;
        public static int ic_circle = 2131230731;
        public static int ic_engine = 2131230732;
        public static int ic_fuel = 2131230733;
        public static int ic_gauge = 2131230734;
        public static int ic_grid_view = 2131230735;
        public static int ic_notification = 2131230737;
        public static int ic_route = 2131230738;
        public static int ic_thermometer = 2131230745;
        public static int ic_transparent = 2131230746;

        private drawable() {}
    }

    public static final class font {
        public static int archivo_variable = 2131296256;

        private font() {}
    }

    public static final class string {
        public static int action_reconnect = 2131623953;
        public static int auto_access_required_title = 2131623965;
        public static int auto_grid_page_title = 2131623966;
        public static int auto_trial_expired_desc = 2131623967;
        public static int auto_trial_expired_title = 2131623968;
        public static int connection_state_connected = 2131623990;
        public static int connection_state_connecting = 2131623991;
        public static int connection_state_disconnected = 2131623992;
        public static int connection_state_error = 2131623993;
        public static int dash_overlay_connecting = 2131623994;
        public static int dash_overlay_disconnected = 2131623995;
        public static int dash_overlay_error = 2131623996;
        public static int dash_overlay_license_required = 2131623997;
        public static int dash_overlay_stale_data = 2131623998;
        public static int dash_overlay_trial_expired = 2131623999;
        public static int dash_section_electric = 2131624000;
        public static int dash_section_engine = 2131624001;
        public static int dash_section_trip = 2131624002;
        public static int dash_simulated_data = 2131624003;
        public static int dash_trend_label = 2131624004;
        public static int guided_brake_idle = 2131624159;
        public static int guided_brake_press = 2131624160;
        public static int guided_brake_release = 2131624161;
        public static int guided_lever_d = 2131624165;
        public static int guided_lever_n = 2131624166;
        public static int guided_lever_p_end = 2131624167;
        public static int guided_lever_p_start = 2131624168;
        public static int guided_lever_r = 2131624169;
        public static int guided_lever_s = 2131624170;
        public static int guided_script_brake = 2131624183;
        public static int guided_script_lever = 2131624184;
        public static int guided_script_srange = 2131624185;
        public static int guided_srange_s1_end = 2131624189;
        public static int guided_srange_s1_start = 2131624190;
        public static int guided_srange_shift_to = 2131624191;
        public static int notification_channel_name = 2131624294;
        public static int notification_title = 2131624295;
        public static int scene_label_anticipo = 2131624323;
        public static int scene_label_benzina_alta = 2131624324;
        public static int scene_label_benzina_bassa = 2131624325;
        public static int scene_label_benzina_obiettivo = 2131624326;
        public static int scene_label_carica = 2131624327;
        public static int scene_label_carica_max = 2131624328;
        public static int scene_label_carica_min = 2131624329;
        public static int scene_label_carico = 2131624330;
        public static int scene_label_coppia_mg = 2131624331;
        public static int scene_label_corrente_12v = 2131624332;
        public static int scene_label_differenza_ruote = 2131624333;
        public static int scene_label_farfalla = 2131624334;
        public static int scene_label_frenata_eseguita = 2131624335;
        public static int scene_label_frenata_richiesta = 2131624336;
        public static int scene_label_giri_mg = 2131624337;
        public static int scene_label_media_viaggio = 2131624338;
        public static int scene_label_misfire_1 = 2131624339;
        public static int scene_label_misfire_2 = 2131624340;
        public static int scene_label_misfire_3 = 2131624341;
        public static int scene_label_misfire_4 = 2131624342;
        public static int scene_label_misfire_totale = 2131624343;
        public static int scene_label_pedale = 2131624344;
        public static int scene_label_pressione_olio = 2131624345;
        public static int scene_label_rpm = 2131624346;
        public static int scene_label_ruota_ad = 2131624347;
        public static int scene_label_ruota_as = 2131624348;
        public static int scene_label_ruota_pd = 2131624349;
        public static int scene_label_ruota_ps = 2131624350;
        public static int scene_label_stato_motore = 2131624351;
        public static int scene_label_temp_12v = 2131624352;
        public static int scene_label_temp_abitacolo = 2131624353;
        public static int scene_label_temp_ambiente = 2131624354;
        public static int scene_label_temp_aria = 2131624355;
        public static int scene_label_temp_batteria = 2131624356;
        public static int scene_label_temp_batteria_1 = 2131624357;
        public static int scene_label_temp_batteria_2 = 2131624358;
        public static int scene_label_temp_batteria_3 = 2131624359;
        public static int scene_label_temp_cambio = 2131624360;
        public static int scene_label_temp_catalizzatore = 2131624361;
        public static int scene_label_temp_inverter = 2131624362;
        public static int scene_label_temp_motore = 2131624363;
        public static int scene_label_temp_olio = 2131624364;
        public static int scene_label_termico = 2131624365;
        public static int scene_label_ventola = 2131624366;
        public static int scene_value_acceleratore = 2131624367;
        public static int scene_value_anticipo = 2131624368;
        public static int scene_value_benzina_alta = 2131624369;
        public static int scene_value_benzina_bassa = 2131624370;
        public static int scene_value_benzina_obiettivo = 2131624371;
        public static int scene_value_carica = 2131624372;
        public static int scene_value_carica_max = 2131624373;
        public static int scene_value_carica_min = 2131624374;
        public static int scene_value_carico_motore = 2131624375;
        public static int scene_value_consumo_istantaneo = 2131624376;
        public static int scene_value_coppia_motore_elettrico = 2131624377;
        public static int scene_value_corrente_12v = 2131624378;
        public static int scene_value_corrente_batteria_hv = 2131624379;
        public static int scene_value_differenza_ruote = 2131624380;
        public static int scene_value_distanza = 2131624381;
        public static int scene_value_farfalla = 2131624382;
        public static int scene_value_frenata_eseguita = 2131624383;
        public static int scene_value_frenata_richiesta = 2131624384;
        public static int scene_value_giri = 2131624385;
        public static int scene_value_giri_motore_elettrico = 2131624386;
        public static int scene_value_media_viaggio = 2131624387;
        public static int scene_value_misfire_1 = 2131624388;
        public static int scene_value_misfire_2 = 2131624389;
        public static int scene_value_misfire_3 = 2131624390;
        public static int scene_value_misfire_4 = 2131624391;
        public static int scene_value_misfire_totale = 2131624392;
        public static int scene_value_percentuale_ev = 2131624393;
        public static int scene_value_portata_aria = 2131624394;
        public static int scene_value_potenza_batteria = 2131624395;
        public static int scene_value_potenza_termica = 2131624396;
        public static int scene_value_pressione_freni = 2131624397;
        public static int scene_value_pressione_olio = 2131624398;
        public static int scene_value_ruota_ad = 2131624399;
        public static int scene_value_ruota_as = 2131624400;
        public static int scene_value_ruota_pd = 2131624401;
        public static int scene_value_ruota_ps = 2131624402;
        public static int scene_value_stato_motore = 2131624403;
        public static int scene_value_temp_12v = 2131624404;
        public static int scene_value_temp_batteria_1 = 2131624405;
        public static int scene_value_temp_batteria_2 = 2131624406;
        public static int scene_value_temp_batteria_3 = 2131624407;
        public static int scene_value_temperatura_abitacolo = 2131624408;
        public static int scene_value_temperatura_aria_aspirata = 2131624409;
        public static int scene_value_temperatura_batteria = 2131624410;
        public static int scene_value_temperatura_catalizzatore = 2131624411;
        public static int scene_value_temperatura_esterna = 2131624412;
        public static int scene_value_temperatura_inverter = 2131624413;
        public static int scene_value_temperatura_olio = 2131624414;
        public static int scene_value_temperatura_olio_cambio = 2131624415;
        public static int scene_value_temperatura_refrigerante = 2131624416;
        public static int scene_value_tensione_12v = 2131624417;
        public static int scene_value_tensione_batteria_hv = 2131624418;
        public static int scene_value_ventola_batteria = 2131624419;
        public static int scene_value_vuoto = 2131624420;
        public static int slot_pos_fascia = 2131624509;
        public static int slot_pos_primo = 2131624510;
        public static int slot_pos_quarto = 2131624511;
        public static int slot_pos_secondo = 2131624512;
        public static int slot_pos_sesto = 2131624513;
        public static int slot_pos_settimo = 2131624514;
        public static int slot_pos_terzo = 2131624515;
        public static int transport_error_bluetooth_off = 2131624534;
        public static int transport_error_bluetooth_permission = 2131624535;
        public static int transport_error_connect_failed = 2131624536;
        public static int transport_error_connection_lost = 2131624537;
        public static int transport_error_no_bluetooth = 2131624538;
        public static int transport_error_no_dongle = 2131624539;
        public static int transport_error_no_replay_log = 2131624540;
        public static int transport_error_permission_missing = 2131624541;
        public static int transport_error_replay_missing = 2131624542;
        public static int transport_error_replay_unreadable = 2131624543;
        public static int transport_error_timeout = 2131624544;

        private string() {}
    }
}
