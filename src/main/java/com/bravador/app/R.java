package com.bravador.app;

public final class R {

    public static final class animator {
        public static int bottom_prompt_chip_enter = 2130837504;

        private animator() {
        }
    }

    public static final class color {
        public static int barcode_field_box_stroke = 2131034145;
        public static int barcode_field_value = 2131034146;
        public static int barcode_reticle_background = 2131034147;
        public static int barcode_reticle_stroke = 2131034148;
        public static int colorAccent = 2131034163;
        public static int colorHover = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int colorWhite = 2131034167;
        public static int ic_launcher_background = 2131034227;
        public static int reticle_ripple = 2131035067;
        public static int transparent = 2131035082;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int barcode_bottom_sheet_padding_vertical = 2131099732;
        public static int barcode_field_label_padding = 2131099733;
        public static int barcode_field_label_size = 2131099734;
        public static int barcode_field_padding_horizontal = 2131099735;
        public static int barcode_field_padding_vertical = 2131099736;
        public static int barcode_field_value_padding = 2131099737;
        public static int barcode_field_value_size = 2131099738;
        public static int barcode_reticle_corner_radius = 2131099739;
        public static int barcode_reticle_ripple_size_offset = 2131099740;
        public static int barcode_reticle_ripple_stroke_width = 2131099741;
        public static int barcode_reticle_stroke_width = 2131099742;
        public static int bottom_prompt_chip_corner_radius = 2131099743;
        public static int bottom_prompt_chip_margin_bottom = 2131099744;
        public static int bottom_prompt_chip_text_size = 2131099745;
        public static int search_button_margin_bottom = 2131100703;
        public static int search_button_text_size = 2131100704;
        public static int sidebar_header_height = 2131100705;
        public static int sidebar_header_padding_top = 2131100706;
        public static int sidebar_header_vertical_spacing = 2131100707;
        public static int top_action_bar_height = 2131100720;
        public static int top_action_bar_padding_horizontal = 2131100721;
        public static int top_action_button_padding = 2131100722;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int barcode_field_box = 2131165305;
        public static int button_background = 2131165314;
        public static int camera_flash = 2131165315;
        public static int ic_account = 2131165342;
        public static int ic_assignment = 2131165344;
        public static int ic_bluetooth = 2131165345;
        public static int ic_calendar = 2131165346;
        public static int ic_close = 2131165355;
        public static int ic_close_vd_white_24 = 2131165356;
        public static int ic_dashboard = 2131165357;
        public static int ic_exit = 2131165358;
        public static int ic_flash_off_vd_white_24 = 2131165361;
        public static int ic_flash_on_vd_white_24 = 2131165362;
        public static int ic_gate = 2131165363;
        public static int ic_history = 2131165364;
        public static int ic_image_search_vd_black_24 = 2131165365;
        public static int ic_menu = 2131165370;
        public static int ic_poi = 2131165376;
        public static int ic_pushicon = 2131165377;
        public static int ic_search = 2131165378;
        public static int ic_today = 2131165380;
        public static int ic_update = 2131165381;
        public static int loading_1 = 2131165382;
        public static int loading_2 = 2131165383;
        public static int loading_3 = 2131165384;
        public static int rounded_background = 2131165496;
        public static int sidebar_bg = 2131165497;
        public static int sidebar_item_bg = 2131165498;
        public static int splash_bg = 2131165499;
        public static int top_action_bar_scrim = 2131165503;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_calendar = 2131230780;
        public static int action_display_hidden_sensors = 2131230783;
        public static int action_display_hidden_sensors_near = 2131230784;
        public static int action_hide_hidden_sensors = 2131230786;
        public static int action_search = 2131230793;
        public static int action_show_hide_sensors = 2131230794;
        public static int action_sort_distance = 2131230795;
        public static int barcode_field_container = 2131230823;
        public static int barcode_field_label = 2131230824;
        public static int barcode_field_recycler_view = 2131230825;
        public static int barcode_field_value = 2131230826;
        public static int bottomSheetComment = 2131230835;
        public static int bottomSheetLayout = 2131230836;
        public static int bottomSheetTitle = 2131230837;
        public static int bottom_prompt_chip = 2131230838;
        public static int camera_preview = 2131230846;
        public static int camera_preview_graphic_overlay = 2131230847;
        public static int close_button = 2131230867;
        public static int content_container = 2131230876;
        public static int drawer_layout = 2131230916;
        public static int flash_button = 2131230948;
        public static int gestureArea = 2131230955;
        public static int graphicOverlay = 2131230961;
        public static int imageView = 2131230982;
        public static int nav_calendar = 2131231068;
        public static int nav_close = 2131231069;
        public static int nav_dashboard = 2131231070;
        public static int nav_group_actions = 2131231071;
        public static int nav_group_exit = 2131231072;
        public static int nav_group_language = 2131231073;
        public static int nav_lang_de = 2131231074;
        public static int nav_lang_en = 2131231075;
        public static int nav_lang_es = 2131231076;
        public static int nav_lang_et = 2131231077;
        public static int nav_lang_lt = 2131231078;
        public static int nav_lang_lv = 2131231079;
        public static int nav_lang_pl = 2131231080;
        public static int nav_lang_ru = 2131231081;
        public static int nav_log_list = 2131231082;
        public static int nav_logout = 2131231083;
        public static int nav_report_list = 2131231084;
        public static int nav_sensor_list = 2131231085;
        public static int nav_shelf_life = 2131231086;
        public static int preview = 2131231147;
        public static int product_search_button = 2131231148;
        public static int pull_to_refresh = 2131231152;
        public static int search_progress_bar = 2131231183;
        public static int sidebar = 2131231195;
        public static int sidebar_button = 2131231196;
        public static int sidebar_user_email = 2131231197;
        public static int sidebar_user_icon = 2131231198;
        public static int sidebar_user_name = 2131231199;
        public static int static_overlay_container = 2131231228;
        public static int tabs = 2131231236;
        public static int toggleButton = 2131231273;
        public static int view_pager = 2131231297;
        public static int webview = 2131231306;

        private id() {
        }
    }

    public static final class layout {
        public static int barcode_activity_live_barcode = 2131427356;
        public static int barcode_bottom_sheet = 2131427357;
        public static int barcode_camera_preview_overlay = 2131427358;
        public static int barcode_field = 2131427359;
        public static int barcode_top_action_bar_in_live_camera = 2131427360;
        public static int bottom_sheet_dialog = 2131427361;
        public static int sidebar_header = 2131427455;
        public static int view_barcode = 2131427457;
        public static int view_no_sidebar = 2131427458;
        public static int view_no_sidebar_refresh = 2131427459;
        public static int view_splash = 2131427460;
        public static int view_with_sidebar = 2131427461;
        public static int view_with_sidebar_refresh = 2131427462;
        public static int view_with_tabs = 2131427463;

        private layout() {
        }
    }

    public static final class menu {
        public static int sidebar = 2131558400;
        public static int view_calendar_list = 2131558401;
        public static int view_log_list = 2131558402;
        public static int view_report_barcode_select = 2131558403;
        public static int view_report_list = 2131558404;
        public static int view_sensor_list = 2131558405;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notify_sound_1 = 2131755010;
        public static int notify_sound_2 = 2131755011;
        public static int notify_sound_3 = 2131755012;
        public static int notify_sound_4 = 2131755013;

        private raw() {
        }
    }

    public static final class string {
        public static int app_main_language = 2131820572;
        public static int app_name = 2131820573;
        public static int cd_close_button = 2131820593;
        public static int cd_flash_button = 2131820594;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820599;
        public static int com_google_firebase_crashlytics_version_control_info = 2131820600;
        public static int default_web_client_id = 2131820619;
        public static int firebase_database_url = 2131820626;
        public static int gcm_defaultSenderId = 2131820627;
        public static int google_api_key = 2131820628;
        public static int google_app_id = 2131820629;
        public static int google_crash_reporting_api_key = 2131820630;
        public static int google_storage_bucket = 2131820631;
        public static int lang_alert_auth_login_again = 2131820635;
        public static int lang_alert_auth_terminated = 2131820636;
        public static int lang_alert_bluetooth = 2131820637;
        public static int lang_alert_bluetooth_needed = 2131820638;
        public static int lang_alert_food_expired = 2131820639;
        public static int lang_alert_network = 2131820640;
        public static int lang_alert_nfc = 2131820641;
        public static int lang_alert_sensor_offline = 2131820642;
        public static int lang_alert_sensor_offline_last = 2131820643;
        public static int lang_alert_temperature_error = 2131820644;
        public static int lang_calendar = 2131820645;
        public static int lang_calendar_roundtour = 2131820646;
        public static int lang_calendar_task = 2131820647;
        public static int lang_choose_language = 2131820648;
        public static int lang_close_app = 2131820649;
        public static int lang_dashboard = 2131820650;
        public static int lang_display_hidden_sensors = 2131820651;
        public static int lang_display_hidden_sensors_near = 2131820652;
        public static int lang_gps2 = 2131820653;
        public static int lang_gps3 = 2131820654;
        public static int lang_hide_hidden_sensors = 2131820655;
        public static int lang_log_details = 2131820656;
        public static int lang_log_list = 2131820657;
        public static int lang_logout = 2131820658;
        public static int lang_no = 2131820659;
        public static int lang_open_gate = 2131820660;
        public static int lang_open_gate_confirm_text = 2131820661;
        public static int lang_open_gate_confirm_title = 2131820662;
        public static int lang_opening_gate = 2131820663;
        public static int lang_pick_date = 2131820664;
        public static int lang_register_sensor = 2131820665;
        public static int lang_register_tag = 2131820666;
        public static int lang_report_description = 2131820667;
        public static int lang_report_fill = 2131820668;
        public static int lang_report_list = 2131820669;
        public static int lang_search = 2131820670;
        public static int lang_select_site = 2131820671;
        public static int lang_select_site_comment = 2131820672;
        public static int lang_sensor_list = 2131820673;
        public static int lang_shelf_life = 2131820674;
        public static int lang_shelf_life_calculator = 2131820675;
        public static int lang_shelf_life_list = 2131820676;
        public static int lang_shelf_life_mark_expiration = 2131820677;
        public static int lang_shelf_life_select_product = 2131820678;
        public static int lang_show_all_sites = 2131820679;
        public static int lang_software_version = 2131820680;
        public static int lang_sort_distance = 2131820681;
        public static int lang_temperature = 2131820682;
        public static int lang_yes = 2131820683;
        public static int notification_channel_description = 2131820799;
        public static int pref_key_barcode_reticle_height = 2131820805;
        public static int pref_key_barcode_reticle_width = 2131820806;
        public static int pref_key_confirmation_time_in_auto_search = 2131820807;
        public static int pref_key_confirmation_time_in_manual_search = 2131820808;
        public static int pref_key_delay_loading_barcode_result = 2131820809;
        public static int pref_key_enable_auto_search = 2131820810;
        public static int pref_key_enable_barcode_size_check = 2131820811;
        public static int pref_key_minimum_barcode_width = 2131820812;
        public static int pref_key_object_detector_enable_classification = 2131820813;
        public static int pref_key_object_detector_enable_multiple_objects = 2131820814;
        public static int pref_key_rear_camera_picture_size = 2131820815;
        public static int pref_key_rear_camera_preview_size = 2131820816;
        public static int product_search_button = 2131820817;
        public static int project_id = 2131820818;
        public static int prompt_move_camera_closer = 2131820819;
        public static int prompt_point_at_a_barcode = 2131820820;
        public static int prompt_searching = 2131820821;

        private string() {
        }
    }

    public static final class style {
        public static int BarcodeTheme = 2131886091;
        public static int BottomSheetDialog = 2131886380;
        public static int bottomSheetStyleWrapper = 2131887486;
        public static int theme_camera = 2131887487;
        public static int theme_level0 = 2131887488;
        public static int theme_level1 = 2131887489;
        public static int theme_level1_tabs = 2131887490;
        public static int theme_splash = 2131887491;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }

    private R() {
    }
}
