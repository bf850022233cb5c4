package com.telvono.app;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int launch_light_bars = 0x7f040005;
    }

    public static final class color {
        private color() {
        }

        public static int launch_accent = 0x7f050035;

        public static int launch_background = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f07005e;

        public static int ic_stat_telvono = 0x7f07005f;

        public static int telvono_launcher_monochrome = 0x7f07006d;

        public static int telvono_lavender_wordmark = 0x7f07006e;

        public static int telvono_mark_document = 0x7f07006f;

        public static int telvono_mark_globe = 0x7f070070;

        public static int telvono_mark_instagram = 0x7f070071;

        public static int telvono_mark_qr = 0x7f070072;

        public static int telvono_mark_settings = 0x7f070073;

        public static int telvono_mark_telegram = 0x7f070074;

        public static int telvono_mark_whatsapp = 0x7f070075;

        public static int telvono_mark_youtube = 0x7f070076;

        public static int telvono_wordmark = 0x7f070077;

        public static int ic_ui_error = 0x7f070100;
    }

    public static final class font {
        private font() {
        }

        public static int manrope_bold = 0x7f080000;

        public static int manrope_medium = 0x7f080001;

        public static int manrope_regular = 0x7f080002;

        public static int manrope_semibold = 0x7f080003;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        public static int telvono_launcher_material = 0x7f0d0002;
    }

    public static final class string {
        private string() {
        }

        public static int add_connect = 0x7f0f001b;

        public static int add_file = 0x7f0f001c;

        public static int add_import = 0x7f0f001d;

        public static int add_label = 0x7f0f001e;

        public static int add_paste = 0x7f0f001f;

        public static int add_source_hint = 0x7f0f0020;

        public static int add_title = 0x7f0f0021;

        public static int all_apps_vpn = 0x7f0f0022;

        public static int always_on_about = 0x7f0f0023;

        public static int app_name = 0x7f0f0025;

        public static int auto_update_refreshed = 0x7f0f0026;

        public static int automatic = 0x7f0f0027;

        public static int back = 0x7f0f0028;

        public static int blocked_hint = 0x7f0f0029;

        public static int cancel = 0x7f0f0031;

        public static int cancel_connection = 0x7f0f0032;

        public static int cancel_probe = 0x7f0f0033;

        public static int choose_server = 0x7f0f0034;

        public static int choose_server_after_removal = 0x7f0f0035;

        public static int choose_subscription = 0x7f0f0036;

        public static int clear_search = 0x7f0f0037;

        public static int clip_empty = 0x7f0f0038;

        public static int close_picker = 0x7f0f003a;

        public static int connect = 0x7f0f003c;

        public static int connection_error_hint = 0x7f0f003d;

        public static int connection_scope = 0x7f0f003e;

        public static int degraded_hint = 0x7f0f0041;

        public static int details = 0x7f0f0042;

        public static int diagnostics_allow = 0x7f0f0043;

        public static int diagnostics_disclosure_message = 0x7f0f0044;

        public static int diagnostics_disclosure_title = 0x7f0f0045;

        public static int disconnect = 0x7f0f0046;

        public static int dismiss = 0x7f0f0047;

        public static int done = 0x7f0f0048;

        public static int enter_another_link = 0x7f0f004a;

        public static int file_no_qr = 0x7f0f004b;

        public static int file_ready = 0x7f0f004c;

        public static int file_too_large = 0x7f0f004d;

        public static int file_unreadable = 0x7f0f004e;

        public static int file_unsupported = 0x7f0f004f;

        public static int first_profile_title = 0x7f0f0050;

        public static int home_add_subscription = 0x7f0f0051;

        public static int home_automatic_selection = 0x7f0f0052;

        public static int home_paste_link = 0x7f0f0053;

        public static int home_servers = 0x7f0f0054;

        public static int home_telegram_bot = 0x7f0f0055;

        public static int home_telegram_bot_unavailable = 0x7f0f0056;

        public static int import_device_limit = 0x7f0f0057;

        public static int import_empty = 0x7f0f0058;

        public static int import_empty_response = 0x7f0f0059;

        public static int import_http = 0x7f0f005a;

        public static int import_insecure_redirect = 0x7f0f005b;

        public static int import_insecure_url = 0x7f0f005c;

        public static int import_invalid_url = 0x7f0f005d;

        public static int import_network = 0x7f0f005e;

        public static int import_partial_preserved = 0x7f0f005f;

        public static int import_provider_unsupported = 0x7f0f0060;

        public static int import_proxy_required = 0x7f0f0061;

        public static int import_redirect = 0x7f0f0062;

        public static int import_superseded = 0x7f0f0063;

        public static int import_timeout = 0x7f0f0064;

        public static int import_too_large = 0x7f0f0065;

        public static int import_unsupported = 0x7f0f0066;

        public static int imported_servers = 0x7f0f0067;

        public static int importing = 0x7f0f0068;

        public static int language_english = 0x7f0f006b;

        public static int language_russian = 0x7f0f006c;

        public static int language_system = 0x7f0f006d;

        public static int latency_label = 0x7f0f006e;

        public static int lavender_home_no_server = 0x7f0f006f;

        public static int lavender_home_no_subscription = 0x7f0f0070;

        public static int lavender_home_qr = 0x7f0f0071;

        public static int lavender_home_server = 0x7f0f0072;

        public static int lavender_home_subscription = 0x7f0f0073;

        public static int lavender_home_vpn_off = 0x7f0f0074;

        public static int lavender_home_vpn_on = 0x7f0f0075;

        public static int lavender_server_scope = 0x7f0f0076;

        public static int lavender_shortcut_unavailable = 0x7f0f0077;

        public static int library_load_error = 0x7f0f0078;

        public static int library_recover = 0x7f0f0079;

        public static int library_recover_confirm = 0x7f0f007a;

        public static int library_recover_message = 0x7f0f007b;

        public static int library_recover_title = 0x7f0f007c;

        public static int library_reset_backup = 0x7f0f007d;

        public static int library_reset_done = 0x7f0f007e;

        public static int library_retry = 0x7f0f007f;

        public static int link_privacy = 0x7f0f0080;

        public static int loading_profiles = 0x7f0f0081;

        public static int local_verification_state = 0x7f0f0082;

        public static int locations_empty = 0x7f0f0083;

        public static int manage_profiles = 0x7f0f00bd;

        public static int nav_connection = 0x7f0f00be;

        public static int nav_profile = 0x7f0f00bf;

        public static int need_server = 0x7f0f00c1;

        public static int next_selected_server = 0x7f0f00c2;

        public static int no_measure = 0x7f0f00c3;

        public static int no_profile = 0x7f0f00c4;

        public static int no_results = 0x7f0f00c5;

        public static int notif_blocked = 0x7f0f00c7;

        public static int notif_blocked_excluded = 0x7f0f00c8;

        public static int notif_channel_desc = 0x7f0f00c9;

        public static int notif_channel_name = 0x7f0f00ca;

        public static int notif_connected = 0x7f0f00cb;

        public static int notif_degraded = 0x7f0f00cc;

        public static int notif_local_verification = 0x7f0f00cd;

        public static int notif_lockscreen = 0x7f0f00ce;

        public static int notif_stop = 0x7f0f00cf;

        public static int notif_title = 0x7f0f00d0;

        public static int notif_verifying = 0x7f0f00d1;

        public static int orb_retry = 0x7f0f00d2;

        public static int probe = 0x7f0f00d3;

        public static int probe_done = 0x7f0f00d4;

        public static int profile_in_use = 0x7f0f00d5;

        public static int profile_store_error = 0x7f0f00d6;

        public static int profile_subtitle = 0x7f0f00d7;

        public static int qr_app_permissions = 0x7f0f00d8;

        public static int qr_camera_hint = 0x7f0f00d9;

        public static int qr_camera_opening = 0x7f0f00da;

        public static int qr_camera_permission = 0x7f0f00db;

        public static int qr_camera_unavailable = 0x7f0f00dc;

        public static int qr_open_image = 0x7f0f00dd;

        public static int qr_ready = 0x7f0f00de;

        public static int qr_retry = 0x7f0f00df;

        public static int qr_scan = 0x7f0f00e0;

        public static int qr_unsupported = 0x7f0f00e1;

        public static int read_file = 0x7f0f00e4;

        public static int reference_add_intro = 0x7f0f00e5;

        public static int reference_android_settings = 0x7f0f00e6;

        public static int reference_automatic_detail = 0x7f0f00e7;

        public static int reference_autoupdate_detail = 0x7f0f00e8;

        public static int reference_home_blocked_excluded_hint = 0x7f0f00e9;

        public static int reference_home_blocked_hint = 0x7f0f00ea;

        public static int reference_home_blocked_subtitle = 0x7f0f00eb;

        public static int reference_home_latency = 0x7f0f00ec;

        public static int reference_link_placeholder = 0x7f0f00ed;

        public static int reference_probe_hint = 0x7f0f00ee;

        public static int reference_probe_running = 0x7f0f00ef;

        public static int reference_search_servers = 0x7f0f00f0;

        public static int reference_selected_file = 0x7f0f00f1;

        public static int reference_servers_title = 0x7f0f00f2;

        public static int reference_settings_connection = 0x7f0f00f3;

        public static int reference_settings_general = 0x7f0f00f4;

        public static int reference_settings_help = 0x7f0f00f5;

        public static int reference_settings_routing = 0x7f0f00f6;

        public static int reference_split_hint = 0x7f0f00f7;

        public static int refresh = 0x7f0f00f8;

        public static int release_block = 0x7f0f00f9;

        public static int release_block_message = 0x7f0f00fa;

        public static int release_block_title = 0x7f0f00fb;

        public static int remove = 0x7f0f00fc;

        public static int remove_server = 0x7f0f00fd;

        public static int remove_subscription = 0x7f0f00fe;

        public static int route_hint = 0x7f0f00ff;

        public static int route_latency = 0x7f0f0100;

        public static int route_tcp_unavailable = 0x7f0f0101;

        public static int routes_title = 0x7f0f0102;

        public static int search_hint = 0x7f0f0103;

        public static int search_servers = 0x7f0f0105;

        public static int server_actions = 0x7f0f0107;

        public static int session_only_automatic_server = 0x7f0f0108;

        public static int setting_off = 0x7f0f0109;

        public static int setting_on = 0x7f0f010a;

        public static int settings_alwayson = 0x7f0f010b;

        public static int settings_alwayson_desc = 0x7f0f010c;

        public static int settings_autoconnect = 0x7f0f010d;

        public static int settings_autoconnect_desc = 0x7f0f010e;

        public static int settings_autoupdate = 0x7f0f010f;

        public static int settings_autoupdate_desc = 0x7f0f0110;

        public static int settings_bypass_ru = 0x7f0f0111;

        public static int settings_bypass_ru_desc = 0x7f0f0112;

        public static int settings_diagnostics = 0x7f0f0113;

        public static int settings_diagnostics_desc = 0x7f0f0114;

        public static int settings_language = 0x7f0f0115;

        public static int settings_manage_apps = 0x7f0f0116;

        public static int settings_notifications = 0x7f0f0117;

        public static int settings_open_vpn_settings = 0x7f0f0118;

        public static int settings_split_desc = 0x7f0f0119;

        public static int settings_split_title = 0x7f0f011a;

        public static int settings_title = 0x7f0f011b;

        public static int settings_unavailable = 0x7f0f011c;

        public static int split_clear = 0x7f0f011d;

        public static int split_count = 0x7f0f011e;

        public static int split_hint = 0x7f0f011f;

        public static int split_loading = 0x7f0f0120;

        public static int split_no_results = 0x7f0f0121;

        public static int split_search = 0x7f0f0122;

        public static int split_title = 0x7f0f0123;

        public static int start_hint = 0x7f0f0124;

        public static int status_blocked = 0x7f0f0129;

        public static int status_connected = 0x7f0f012a;

        public static int status_connecting = 0x7f0f012b;

        public static int status_degraded = 0x7f0f012c;

        public static int status_error = 0x7f0f012d;

        public static int status_off = 0x7f0f012e;

        public static int status_permission = 0x7f0f012f;

        public static int status_stopping = 0x7f0f0130;

        public static int status_verifying = 0x7f0f0131;

        public static int status_waiting_network = 0x7f0f0132;

        public static int sub_all = 0x7f0f0133;

        public static int sub_all_detail = 0x7f0f0134;

        public static int subscription_edit_duplicate = 0x7f0f0135;

        public static int subscription_edit_missing = 0x7f0f0136;

        public static int subscription_link_address = 0x7f0f0137;

        public static int subscription_link_copied = 0x7f0f0138;

        public static int subscription_link_copy = 0x7f0f0139;

        public static int subscription_link_copy_error = 0x7f0f013a;

        public static int subscription_link_edit = 0x7f0f013b;

        public static int subscription_link_for = 0x7f0f013c;

        public static int subscription_link_save = 0x7f0f013d;

        public static int subscription_link_saved = 0x7f0f013e;

        public static int subscription_link_share = 0x7f0f013f;

        public static int subscription_link_share_error = 0x7f0f0140;

        public static int subscription_link_short = 0x7f0f0141;

        public static int subscription_link_title = 0x7f0f0142;

        public static int subscription_link_update_hint = 0x7f0f0143;

        public static int subscriptions_empty = 0x7f0f0144;

        public static int system_vpn_always_on = 0x7f0f0146;

        public static int system_vpn_control = 0x7f0f0147;

        public static int system_vpn_detail = 0x7f0f0148;

        public static int system_vpn_lockdown = 0x7f0f0149;

        public static int tele_ping = 0x7f0f014b;

        public static int tele_session = 0x7f0f014c;

        public static int unit_ms = 0x7f0f0150;

        public static int verification_privacy = 0x7f0f0151;

        public static int verification_title = 0x7f0f0152;

        public static int verifying_hint = 0x7f0f0153;

        public static int vpn_command_timeout = 0x7f0f0154;

        public static int vpn_consent_required = 0x7f0f0155;

        public static int vpn_core_stopped = 0x7f0f0156;

        public static int vpn_guard_failed = 0x7f0f0157;

        public static int vpn_health_rechecking = 0x7f0f0158;

        public static int vpn_limited_connection = 0x7f0f0159;

        public static int vpn_native_timeout = 0x7f0f015a;

        public static int vpn_no_routes = 0x7f0f015b;

        public static int vpn_prepare_failed = 0x7f0f015c;

        public static int vpn_profiles_unreadable = 0x7f0f015d;

        public static int vpn_protect_failed = 0x7f0f015e;

        public static int vpn_route_budget_exhausted = 0x7f0f015f;

        public static int vpn_route_failed = 0x7f0f0160;

        public static int vpn_routes_failed = 0x7f0f0161;

        public static int vpn_start_denied = 0x7f0f0162;

        public static int vpn_stop_denied = 0x7f0f0163;

        public static int vpn_unavailable = 0x7f0f0164;

        public static int waiting_network_hint = 0x7f0f0165;

        public static int warnings_note = 0x7f0f0166;

        public static int profile_load_failed_body = 0x7f0f0260;

        public static int split_loading_detail = 0x7f0f02a0;
    }

    public static final class style {
        private style() {
        }

        public static int TelvonoLaunchBase = 0x7f1000a6;

        public static int TelvonoLaunchNavigation = 0x7f1000a7;

        public static int TelvonoLightBase = 0x7f1000a8;

        public static int Theme_TELVONO = 0x7f100112;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f120000;

        public static int locales_config = 0x7f120001;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int reference_sources_count = 0x7f0e0000;

        public static int servers_count = 0x7f0e0001;
    }
}
