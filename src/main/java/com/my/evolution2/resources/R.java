package com.my.evolution2.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0e001d;
        public static final int appcenter_app_secret = 0x7f0e001e;
        public static final int appcenter_initial_log_level = 0x7f0e001f;
        public static final int appcenter_startup_type = 0x7f0e0020;
        public static final int appcenter_use_analytics = 0x7f0e0021;
        public static final int appcenter_use_crashes = 0x7f0e0022;
        public static final int facebook_app_id = 0x7f0e004f;
        public static final int fb_login_protocol_scheme = 0x7f0e0050;
        public static final int google_play_services_appid = 0x7f0e0057;
        public static final int kilobytes_per_second = 0x7f0e0083;
        public static final int notification_download_complete = 0x7f0e00aa;
        public static final int notification_download_failed = 0x7f0e00ab;
        public static final int permissions_btn_exit = 0x7f0e00b3;
        public static final int permissions_btn_ok = 0x7f0e00b4;
        public static final int permissions_message = 0x7f0e00b5;
        public static final int state_completed = 0x7f0e00c6;
        public static final int state_connecting = 0x7f0e00c7;
        public static final int state_downloading = 0x7f0e00c8;
        public static final int state_failed = 0x7f0e00c9;
        public static final int state_failed_cancelled = 0x7f0e00ca;
        public static final int state_failed_fetching_url = 0x7f0e00cb;
        public static final int state_failed_sdcard_full = 0x7f0e00cc;
        public static final int state_failed_unlicensed = 0x7f0e00cd;
        public static final int state_fetching_url = 0x7f0e00ce;
        public static final int state_idle = 0x7f0e00cf;
        public static final int state_paused_by_request = 0x7f0e00d0;
        public static final int state_paused_network_setup_failure = 0x7f0e00d1;
        public static final int state_paused_network_unavailable = 0x7f0e00d2;
        public static final int state_paused_roaming = 0x7f0e00d3;
        public static final int state_paused_sdcard_unavailable = 0x7f0e00d4;
        public static final int state_paused_wifi_disabled = 0x7f0e00d5;
        public static final int state_paused_wifi_unavailable = 0x7f0e00d6;
        public static final int state_unknown = 0x7f0e00d7;
        public static final int text_button_cancel = 0x7f0e00d9;
        public static final int text_button_cancel_verify = 0x7f0e00da;
        public static final int text_button_pause = 0x7f0e00db;
        public static final int text_button_resume = 0x7f0e00dc;
        public static final int text_button_resume_cellular = 0x7f0e00dd;
        public static final int text_button_wifi_settings = 0x7f0e00de;
        public static final int text_paused_cellular = 0x7f0e00df;
        public static final int text_paused_cellular_2 = 0x7f0e00e0;
        public static final int text_validation_complete = 0x7f0e00e1;
        public static final int text_validation_failed = 0x7f0e00e2;
        public static final int text_verifying_download = 0x7f0e00e3;
        public static final int time_remaining = 0x7f0e00e4;
        public static final int time_remaining_notification = 0x7f0e00e5;
        public static final int vk_retry = 0x7f0e0164;
    }

    public static final class drawable {
        private drawable() {}

        public static final int back = 0x7f060082;
        public static final int button_blue = 0x7f060090;
        public static final int close = 0x7f060091;
        public static final int downloader_back = 0x7f0600b2;
        public static final int iconnotify = 0x7f0600d8;
        public static final int iconnotify_adrenalin = 0x7f0600d9;
        public static final int iconnotify_basedefence = 0x7f0600da;
        public static final int iconnotify_chest = 0x7f0600db;
        public static final int iconnotify_citadel = 0x7f0600dc;
        public static final int iconnotify_citadel_tournament = 0x7f0600dd;
        public static final int iconnotify_coop_event = 0x7f0600de;
        public static final int iconnotify_crystallit = 0x7f0600df;
        public static final int iconnotify_drone = 0x7f0600e0;
        public static final int iconnotify_futuris = 0x7f0600e1;
        public static final int iconnotify_globeupdate = 0x7f0600e2;
        public static final int iconnotify_gpvp = 0x7f0600e3;
        public static final int iconnotify_magmatit = 0x7f0600e4;
        public static final int iconnotify_news = 0x7f0600e5;
        public static final int iconnotify_production = 0x7f0600e6;
        public static final int iconnotify_pvp = 0x7f0600e7;
        public static final int iconnotify_reactor = 0x7f0600e8;
        public static final int iconnotify_season_quests = 0x7f0600e9;
        public static final int iconnotify_shrine = 0x7f0600ea;
        public static final int iconnotify_small = 0x7f0600eb;
        public static final int iconnotify_steel = 0x7f0600ec;
        public static final int iconnotify_syntf = 0x7f0600ed;
        public static final int iconnotify_tech = 0x7f0600ee;
        public static final int iconnotify_tournament = 0x7f0600ef;
        public static final int push_bg = 0x7f060117;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f110002;
    }

    public static final class bool {
        private bool() {}

        public static final int ASSET_BUNDELS = 0x7f030000;
        public static final int DISABLE_REBUILD_BUNDLES = 0x7f030001;
        public static final int ENABLE_QUALITY_SETTINGS_CHANGE = 0x7f030002;
        public static final int EVO2_CONFIG_PRODUCTION = 0x7f030003;
        public static final int FORCE_PATCH_MANIFEST = 0x7f030004;
        public static final int USE_APK_EXPANSION_FILES = 0x7f030005;
    }
}
