package com.privonia.data;

public final class R {
    private R() {}

    public static final class raw {
        public static int argentina_seed = 2131623936;
        public static int entries_muestra = 2131623937;
        public static int filmapp_seed = 2131623938;
        public static int futbol_seed = 2131623939;
        public static int lamovie_seed = 2131623940;
        public static int live_seed = 2131623941;
        public static int moviebox_seed = 2131623942;
        public static int mundo_genres = 2131623943;
        public static int mundo_seed = 2131623944;
        public static int pluto_seed = 2131623945;
        public static int pocket_seed = 2131623946;
        public static int rusia_seed = 2131623947;
        public static int ultra_seed = 2131623948;
        public static int vod_seed = 2131623949;

        private raw() {}
    }

    public static final class string {
        public static int data_top_on_platform = 2131689618;
        public static int data_curated_top15_movies = 2131689570;
        public static int data_curated_top15_series = 2131689571;
        public static int data_curated_netflix_movies = 2131689568;
        public static int data_curated_netflix_series = 2131689569;
        public static int data_curated_disney_movies = 2131689566;
        public static int data_curated_disney_series = 2131689567;
        public static int data_curated_cinema_2026 = 2131689565;
        public static int data_diag_abis = 2131689572;
        public static int data_diag_date = 2131689573;
        public static int data_diag_engine = 2131689574;
        public static int data_diag_engine_hung = 2131689575;
        public static int data_diag_engine_ok = 2131689576;
        public static int data_diag_entries_expire = 2131689577;
        public static int data_diag_entries_expire_in = 2131689578;
        public static int data_diag_entries_not_loaded = 2131689579;
        public static int data_diag_first_byte = 2131689580;
        public static int data_diag_first_byte_at = 2131689581;
        public static int data_diag_first_byte_never = 2131689582;
        public static int data_diag_identity = 2131689583;
        public static int data_diag_last_error = 2131689584;
        public static int data_diag_last_jni = 2131689585;
        public static int data_diag_last_program = 2131689586;
        public static int data_diag_last_refresh = 2131689587;
        public static int data_diag_last_sdk_event = 2131689588;
        public static int data_diag_lib_loaded = 2131689589;
        public static int data_diag_lib_not_loaded = 2131689590;
        public static int data_diag_local_proxy = 2131689591;
        public static int data_diag_missing = 2131689592;
        public static int data_diag_model = 2131689593;
        public static int data_diag_never = 2131689594;
        public static int data_diag_no = 2131689595;
        public static int data_diag_no_data = 2131689596;
        public static int data_diag_no_response = 2131689597;
        public static int data_diag_not_run = 2131689598;
        public static int data_diag_p2p_mode = 2131689599;
        public static int data_diag_play_params_missing = 2131689600;
        public static int data_diag_process = 2131689601;
        public static int data_diag_ram_total = 2131689602;
        public static int data_diag_time_to_play_url = 2131689603;
        public static int data_diag_type = 2131689604;
        public static int data_diag_type_mobile = 2131689605;
        public static int data_diag_type_mobile_lowram = 2131689606;
        public static int data_diag_virtual_mac = 2131689607;
        public static int data_err_abi_unknown = 2131689608;
        public static int data_err_channel_unavailable = 2131689609;
        public static int data_err_device_unsupported = 2131689610;
        public static int data_err_no_service = 2131689611;
        public static int data_err_player_unresponsive = 2131689612;
        public static int data_err_stream_unavailable = 2131689613;
        public static int data_logship_failed = 2131689614;
        public static int data_logship_http_failed = 2131689615;
        public static int data_logship_none = 2131689616;
        public static int data_logship_sent = 2131689617;

        private string() {}
    }
}
