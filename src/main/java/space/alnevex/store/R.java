package space.alnevex.store;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;

        public static int purple_200 = 2130837522;

        public static int purple_500 = 2130837523;

        public static int purple_700 = 2130837524;

        public static int teal_200 = 2130837525;

        public static int teal_700 = 2130837526;

        public static int white = 2130837529;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968604;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_adaptive_back = 2131230721;

        public static int ic_launcher_adaptive_fore = 2131230722;

        public static int ic_launcher_round = 2131230723;
    }

    public static final class string {
        private string() {}

        public static int app_info = 2131361793;

        public static int app_name = 2131361794;

        public static int app_not_found = 2131361795;

        public static int available_apps = 2131361796;

        public static int back = 2131361797;

        public static int cache_clear_failed = 2131361802;

        public static int cache_cleared = 2131361803;

        public static int cancel = 2131361811;

        public static int catalog_not_loaded_yet = 2131361812;

        public static int check = 2131361813;

        public static int check_connection = 2131361814;

        public static int check_connection_description = 2131361815;

        public static int check_updates = 2131361816;

        public static int check_updates_description = 2131361817;

        public static int checking = 2131361818;

        public static int checking_updates = 2131361819;

        public static int clear = 2131361820;

        public static int clear_cache = 2131361821;

        public static int clear_cache_description = 2131361822;

        public static int close = 2131361823;

        public static int connected = 2131361845;

        public static int connection = 2131361846;

        public static int download_failed = 2131361881;

        public static int downloading = 2131361882;

        public static int error_loading_catalog = 2131361884;

        public static int gcm_defaultSenderId = 2131361887;

        public static int google_api_key = 2131361888;

        public static int google_app_id = 2131361889;

        public static int google_crash_reporting_api_key = 2131361890;

        public static int google_storage_bucket = 2131361891;

        public static int install = 2131361894;

        public static int install_unavailable = 2131361895;

        public static int nav_home = 2131361897;

        public static int nav_settings = 2131361898;

        public static int no_apps = 2131361900;

        public static int no_connection = 2131361901;

        public static int no_connection_description = 2131361902;

        public static int no_magisk = 2131361903;

        public static int no_update_available = 2131361904;

        public static int project_id = 2131361908;

        public static int pull_to_refresh = 2131361909;

        public static int refresh_catalog = 2131361912;

        public static int server_config = 2131361915;

        public static int server_label = 2131361916;

        public static int settings = 2131361917;

        public static int sha256_mismatch = 2131361918;

        public static int test_connection = 2131361925;

        public static int test_connection_message = 2131361926;

        public static int try_again = 2131361941;

        public static int uninstall = 2131361942;

        public static int uninstall_confirm_message = 2131361943;

        public static int uninstall_confirm_ok = 2131361944;

        public static int uninstall_confirm_title = 2131361945;

        public static int up_to_date = 2131361946;

        public static int update = 2131361947;

        public static int update_available = 2131361948;

        public static int update_dialog_message = 2131361949;

        public static int update_dialog_title = 2131361950;

        public static int using_cached_data = 2131361951;

        public static int vecentek_set_1 = 2131361952;

        public static int vecentek_set_failed = 2131361953;

        public static int vecentek_title = 2131361954;

        public static int vecentek_updated = 2131361955;
    }

    public static final class style {
        private style() {}

        public static int Theme_AlnevexSpaceStore = 2131427336;
    }

    public static final class xml {
        private xml() {}

        public static int file_provider_paths = 2131558400;
    }
}
