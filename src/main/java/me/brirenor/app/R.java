package me.brirenor.app;

/**
 * 资源 ID 清单。
 */
public final class R {
    private R() {}

    /** 动画资源。 */
    public static final class anim {
        private anim() {}

        public static int widget_timer_flip_in  = 0x7f010019;
        public static int widget_timer_flip_out = 0x7f01001a;
    }

    /** 数组资源：weekday_full_names 与 calendar_weekday_initials。 */
    public static final class array {
        private array() {}

        public static int calendar_weekday_initials = 0x7f030000;
        public static int weekday_full_names        = 0x7f030001;
    }

    /** 颜色资源。 */
    public static final class color {
        private color() {}

        public static int black              = 0x7f060021;
        public static int coffee             = 0x7f06002c;
        public static int cream              = 0x7f06002d;
        public static int error              = 0x7f060032;
        public static int ic_launcher_background = 0x7f060039;
        public static int ic_launcher_ring_gold    = 0x7f06003a;
        public static int info               = 0x7f06003b;
        public static int light_brown        = 0x7f06003c;
        public static int overlay            = 0x7f06004b;
        public static int soft_blue          = 0x7f06005a;
        public static int soft_green         = 0x7f06005b;
        public static int soft_pink          = 0x7f06005c;
        public static int soft_purple        = 0x7f06005d;
        public static int soft_red           = 0x7f06005e;
        public static int success            = 0x7f06005f;
        public static int transparent        = 0x7f060068;
        public static int warm_orange        = 0x7f06006b;
        public static int warm_yellow        = 0x7f06006c;
        public static int warning            = 0x7f06006d;
        public static int white              = 0x7f06007e;
        public static int widget_btn_start   = 0x7f06007f;
        public static int widget_panel_mint  = 0x7f060080;
        /** 1～7 型：小部件类型色。 */
        public static int widget_type_1       = 0x7f060081;
        public static int widget_type_2       = 0x7f060082;
        public static int widget_type_3       = 0x7f060083;
        public static int widget_type_4       = 0x7f060084;
        public static int widget_type_5       = 0x7f060085;
        public static int widget_type_6       = 0x7f060086;
        public static int widget_type_7       = 0x7f060087;
        public static int weather_autumn_start = 0x7f06006f;
        public static int weather_autumn_end   = 0x7f06006e;
        public static int weather_cloudy_start = 0x7f060071;
        public static int weather_cloudy_end   = 0x7f060070;
        public static int weather_rainy_start  = 0x7f060075;
        public static int weather_rainy_end    = 0x7f060074;
        public static int weather_spring_start = 0x7f060077;
        public static int weather_spring_end   = 0x7f060076;
        public static int weather_summer_start = 0x7f060079;
        public static int weather_summer_end   = 0x7f060078;
        public static int weather_winter_start = 0x7f06007d;
        public static int weather_winter_end   = 0x7f06007c;
        public static int weather_sunny_start  = 0x7f06007b;
        public static int weather_sunny_end    = 0x7f06007a;
        public static int weather_night_start  = 0x7f060073;
        public static int weather_night_end    = 0x7f060072;
    }

    /** Drawable 资源：图标与小部件图形。 */
    public static final class drawable {
        private drawable() {}

        public static int ic_checkin_fab_foreground = 0x7f08005d;
        public static int ic_launcher_foreground = 0x7f08005e;
        public static int ic_notification_reminder = 0x7f08005f;
        public static int ic_widget_play         = 0x7f080060;
        public static int ic_widget_stop         = 0x7f080061;
        public static int widget_poop_preview    = 0x7f08007c;
        /** 1～7 型圆盘。 */
        public static int widget_circle_type_1 = 0x7f080074;
        public static int widget_circle_type_2 = 0x7f080075;
        public static int widget_circle_type_3 = 0x7f080076;
        public static int widget_circle_type_4 = 0x7f080077;
        public static int widget_circle_type_5 = 0x7f080078;
        public static int widget_circle_type_6 = 0x7f080079;
        public static int widget_circle_type_7 = 0x7f08007a;
        public static int widget_circle_start = 0x7f080072;
        public static int widget_circle_stop  = 0x7f080073;
        public static int widget_panel_bg = 0x7f08007b;
    }

    /** 视图 ID。 */
    public static final class id {
        private id() {}

        public static int widget_btn_start = 0x7f0900bc;
        public static int widget_chronometer = 0x7f0900bd;
        public static int widget_quick_root = 0x7f0900c0;
        public static int widget_quick_chronometer = 0x7f0900be;
        public static int widget_quick_main_btn = 0x7f0900bf;
        public static int widget_root = 0x7f0900c1;
        public static int widget_start_flipper = 0x7f0900c2;
        public static int widget_type_1 = 0x7f0900c3;
        public static int widget_type_2 = 0x7f0900c4;
        public static int widget_type_3 = 0x7f0900c5;
        public static int widget_type_4 = 0x7f0900c6;
        public static int widget_type_5 = 0x7f0900c7;
        public static int widget_type_6 = 0x7f0900c8;
        public static int widget_type_7 = 0x7f0900c9;
        public static int widget_types_row = 0x7f0900ca;
    }

    /** 布局资源：打卡小部件各尺寸。 */
    public static final class layout {
        private layout() {}

        public static int widget_poop_checkin         = 0x7f0c0029;
        public static int widget_poop_checkin_compact = 0x7f0c002a;
        public static int widget_poop_checkin_tall    = 0x7f0c002b;
        public static int widget_poop_quick_2x1       = 0x7f0c002c;
    }

    /** Mipmap 启动器图标。 */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    /** 字符串资源。 */
    public static final class string {
        private string() {}

        public static int add_nfc_tag           = 0x7f0e001b;
        public static int add_nfc_tag_title     = 0x7f0e001c;
        public static int ai_analysis_3         = 0x7f0e001d;
        public static int ai_analysis_4         = 0x7f0e001e;
        public static int ai_analysis_5         = 0x7f0e001f;
        public static int ai_analysis_default   = 0x7f0e0020;
        public static int ai_analysis_hard      = 0x7f0e0021;
        public static int ai_analysis_soft      = 0x7f0e0022;
        public static int ai_duration_comfortable = 0x7f0e0023;
        public static int ai_duration_somewhat_long = 0x7f0e0024;
        public static int ai_duration_very_long = 0x7f0e0025;
        public static int ai_duration_very_short = 0x7f0e0026;
        public static int ai_fallback_ideal     = 0x7f0e0027;
        public static int ai_health_tip_title   = 0x7f0e0028;
        public static int app_name              = 0x7f0e002a;
        public static int auto_bristol_on_save  = 0x7f0e002b;
        public static int auto_bristol_when_save = 0x7f0e002c;
        public static int avatar_emoji_title    = 0x7f0e002d;
        public static int back                  = 0x7f0e002e;
        public static int backup_error_unsupported_schema = 0x7f0e002f;
        public static int backup_failed         = 0x7f0e0030;
        public static int backup_saved          = 0x7f0e0031;
        public static int bristol_1             = 0x7f0e0032;
        public static int bristol_2             = 0x7f0e0033;
        public static int bristol_3             = 0x7f0e0034;
        public static int bristol_4             = 0x7f0e0035;
        public static int bristol_5             = 0x7f0e0036;
        public static int bristol_6             = 0x7f0e0037;
        public static int bristol_7             = 0x7f0e0038;
        public static int bristol_card_title    = 0x7f0e0039;
        public static int bristol_count_share   = 0x7f0e003a;
        public static int bristol_detail_1      = 0x7f0e003b;
        public static int bristol_detail_2      = 0x7f0e003c;
        public static int bristol_detail_3      = 0x7f0e003d;
        public static int bristol_detail_4      = 0x7f0e003e;
        public static int bristol_detail_5      = 0x7f0e003f;
        public static int bristol_detail_6      = 0x7f0e0040;
        public static int bristol_detail_7      = 0x7f0e0041;
        public static int bristol_distribution_title = 0x7f0e0042;
        public static int bristol_hint_default  = 0x7f0e0043;
        public static int bristol_hint_hard     = 0x7f0e0044;
        public static int bristol_hint_normal   = 0x7f0e0045;
        public static int bristol_hint_soft     = 0x7f0e0046;
        public static int bristol_line_1       = 0x7f0e0047;
        public static int bristol_line_2       = 0x7f0e0048;
        public static int bristol_line_3       = 0x7f0e0049;
        public static int bristol_line_4       = 0x7f0e004a;
        public static int bristol_line_5       = 0x7f0e004b;
        public static int bristol_line_6       = 0x7f0e004c;
        public static int bristol_line_7       = 0x7f0e004d;
        public static int bristol_no_data_hint  = 0x7f0e004e;
        public static int bristol_overall_desc  = 0x7f0e004f;
        public static int bristol_overall_share = 0x7f0e0050;
        public static int bristol_overview_hint = 0x7f0e0051;
        public static int bristol_rounding_note = 0x7f0e0052;
        public static int bristol_selector_title = 0x7f0e0053;
        public static int bristol_type_header   = 0x7f0e0054;
        public static int bristol_type_suffix   = 0x7f0e0055;
        public static int calendar_month_label  = 0x7f0e0056;
        public static int cancel                = 0x7f0e005e;
        public static int cd_add_friend         = 0x7f0e005f;
        public static int cd_avatar             = 0x7f0e0060;
        public static int cd_back               = 0x7f0e0061;
        public static int cd_checkin            = 0x7f0e0062;
        public static int cd_checkin_photo      = 0x7f0e0063;
        public static int cd_checkin_photo_preview = 0x7f0e0064;
        public static int cd_close              = 0x7f0e0065;
        public static int cd_delete             = 0x7f0e0066;
        public static int cd_edit               = 0x7f0e0067;
        public static int cd_leaderboard        = 0x7f0e0068;
        public static int cd_live_weather_icon  = 0x7f0e0069;
        public static int cd_month_preview      = 0x7f0e006a;
        public static int cd_next_month         = 0x7f0e006b;
        public static int cd_pause              = 0x7f0e006c;
        public static int cd_play_start         = 0x7f0e006d;
        public static int cd_prev_month         = 0x7f0e006e;
        public static int cd_switch_theme       = 0x7f0e006f;
        public static int cd_weather_location_tap = 0x7f0e0070;
        public static int channel_poop_session_desc = 0x7f0e0071;
        public static int channel_poop_session_name = 0x7f0e0072;
        public static int channel_reminder_desc = 0x7f0e0073;
        public static int channel_reminder_name = 0x7f0e0074;
        public static int checkin_action_done   = 0x7f0e0075;
        public static int checkin_complete      = 0x7f0e0076;
        public static int checkin_duration      = 0x7f0e0077;
        public static int checkin_no_camera_app = 0x7f0e0078;
        public static int checkin_note          = 0x7f0e0079;
        public static int checkin_note_hint     = 0x7f0e007a;
        public static int checkin_photo_privacy = 0x7f0e007b;
        public static int checkin_photo_privacy_dialog_body = 0x7f0e007c;
        public static int checkin_photo_privacy_dialog_title = 0x7f0e007d;
        public static int checkin_photo_privacy_got_it = 0x7f0e007e;
        public static int checkin_photo_privacy_never_show = 0x7f0e007f;
        public static int checkin_photo_section = 0x7f0e0080;
        public static int checkin_pick_gallery  = 0x7f0e0081;
        public static int checkin_points        = 0x7f0e0082;
        public static int checkin_records_fallback = 0x7f0e0083;
        public static int checkin_success       = 0x7f0e0084;
        public static int checkin_success_points = 0x7f0e0085;
        public static int checkin_success_streak = 0x7f0e0086;
        public static int checkin_take_camera   = 0x7f0e0087;
        public static int checkin_title         = 0x7f0e0088;
        public static int checkin_type          = 0x7f0e0089;
        public static int complete              = 0x7f0e008c;
        public static int confirm               = 0x7f0e008d;
        public static int consent_agree         = 0x7f0e008e;
        public static int consent_body         = 0x7f0e008f;
        public static int consent_decline_hint  = 0x7f0e0090;
        public static int consent_disagree      = 0x7f0e0091;
        public static int consent_welcome       = 0x7f0e0092;
        public static int count_times           = 0x7f0e0093;
        public static int dash_placeholder      = 0x7f0e0094;
        public static int day_detail_edit_title  = 0x7f0e0095;
        public static int day_detail_title      = 0x7f0e0096;
        public static int default_nickname      = 0x7f0e0098;
        public static int delete                = 0x7f0e009a;
        public static int delete_tag_body       = 0x7f0e009b;
        public static int delete_tag_title      = 0x7f0e009c;
        public static int duration_format_min_sec = 0x7f0e009e;
        public static int duration_format_sec   = 0x7f0e009f;
        public static int duration_label        = 0x7f0e00a0;
        public static int duration_minutes      = 0x7f0e00a1;
        public static int duration_picker_title = 0x7f0e00a2;
        public static int edit                  = 0x7f0e00a3;
        public static int edit_tag_title        = 0x7f0e00a4;
        public static int email_label           = 0x7f0e00a5;
        public static int end_session_bristol_hint = 0x7f0e00a6;
        public static int error                 = 0x7f0e00a7;
        public static int error_bad_format      = 0x7f0e00a8;
        public static int error_cannot_read    = 0x7f0e00a9;
        public static int error_cannot_write    = 0x7f0e00aa;
        public static int error_unknown         = 0x7f0e00ab;
        public static int exact_alarm_body      = 0x7f0e00ac;
        public static int exact_alarm_title    = 0x7f0e00ad;
        public static int fab_main_cd_open_checkin = 0x7f0e00ae;
        public static int fab_main_cd_pause_timer = 0x7f0e00af;
        public static int friends_list          = 0x7f0e00b0;
        public static int friends_not_today     = 0x7f0e00b1;
        public static int friends_pk            = 0x7f0e00b2;
        public static int friends_pk_desc       = 0x7f0e00b3;
        public static int friends_rank          = 0x7f0e00b4;
        public static int friends_rank_desc     = 0x7f0e00b5;
        public static int friends_start_challenge = 0x7f0e00b6;
        public static int friends_streak_line   = 0x7f0e00b7;
        public static int friends_title         = 0x7f0e00b8;
        public static int friends_your_rank     = 0x7f0e00b9;
        public static int go_buy               = 0x7f0e00ba;
        public static int header_month_day     = 0x7f0e00bb;
        public static int home_checked_in       = 0x7f0e00bc;
        public static int home_not_checked      = 0x7f0e00bd;
        public static int home_streak           = 0x7f0e00be;
        public static int home_streak_middle    = 0x7f0e00bf;
        public static int home_streak_suffix    = 0x7f0e00c0;
        public static int home_today            = 0x7f0e00c1;
        public static int language_chinese      = 0x7f0e00c4;
        public static int language_english      = 0x7f0e00c5;
        public static int language_follow_system = 0x7f0e00c6;
        public static int language_settings_title = 0x7f0e00c7;
        public static int level_apprentice      = 0x7f0e00c8;
        public static int level_expert          = 0x7f0e00c9;
        public static int level_grandmaster     = 0x7f0e00ca;
        public static int level_legend          = 0x7f0e00cb;
        public static int level_master          = 0x7f0e00cc;
        public static int level_newbie          = 0x7f0e00cd;
        public static int level_upgrade         = 0x7f0e00ce;
        public static int loading               = 0x7f0e00cf;
        public static int menu_nfc              = 0x7f0e0109;
        public static int menu_nfc_empty        = 0x7f0e010a;
        public static int menu_nfc_paired       = 0x7f0e010b;
        public static int menu_reminder         = 0x7f0e010c;
        public static int menu_reminder_off     = 0x7f0e010d;
        public static int menu_reminder_times   = 0x7f0e010e;
        public static int menu_settings        = 0x7f0e010f;
        public static int menu_settings_sub    = 0x7f0e0110;
        public static int menu_share            = 0x7f0e0111;
        public static int menu_share_sub        = 0x7f0e0112;
        public static int month_image_ai_header = 0x7f0e0113;
        public static int month_image_bullet    = 0x7f0e0114;
        public static int month_image_footer    = 0x7f0e0115;
        public static int month_image_no_records = 0x7f0e0116;
        public static int month_image_stat_avg  = 0x7f0e0117;
        public static int month_image_stat_common = 0x7f0e0118;
        public static int month_image_stat_line1 = 0x7f0e0119;
        public static int month_image_stat_sources = 0x7f0e011a;
        public static int month_image_subtitle  = 0x7f0e011b;
        public static int month_image_summary_title = 0x7f0e011c;
        public static int month_image_title     = 0x7f0e011d;
        public static int nfc_action_end_save   = 0x7f0e011f;
        public static int nfc_action_open_checkin = 0x7f0e0120;
        public static int nfc_action_start_session = 0x7f0e0121;
        public static int nfc_add               = 0x7f0e0122;
        public static int nfc_add_desc          = 0x7f0e0123;
        public static int nfc_add_hint          = 0x7f0e0124;
        public static int nfc_add_new           = 0x7f0e0125;
        public static int nfc_complete_add      = 0x7f0e0126;
        public static int nfc_empty_hint        = 0x7f0e0127;
        public static int nfc_hold_phone        = 0x7f0e0128;
        public static int nfc_offline           = 0x7f0e0129;
        public static int nfc_online            = 0x7f0e012a;
        public static int nfc_paired            = 0x7f0e012b;
        public static int nfc_paired_title     = 0x7f0e012c;
        public static int nfc_price_pack        = 0x7f0e012d;
        public static int nfc_restock           = 0x7f0e012e;
        public static int nfc_shop              = 0x7f0e012f;
        public static int nfc_shop_price        = 0x7f0e0130;
        public static int nfc_shop_unavailable_message = 0x7f0e0131;
        public static int nfc_tap_pair          = 0x7f0e0132;
        public static int nfc_tap_pair_desc    = 0x7f0e0133;
        public static int nfc_title            = 0x7f0e0134;
        public static int nickname_label        = 0x7f0e0135;
        public static int no_records_today      = 0x7f0e0136;
        public static int note_label           = 0x7f0e0138;
        public static int note_none            = 0x7f0e0139;
        public static int notif_go_settings     = 0x7f0e013a;
        public static int notif_later           = 0x7f0e013b;
        public static int notif_permission_body = 0x7f0e013c;
        public static int notif_permission_title = 0x7f0e013d;
        public static int ok                   = 0x7f0e013e;
        public static int open_system_settings  = 0x7f0e013f;
        public static int photo_of_day          = 0x7f0e0140;
        public static int pick_from_gallery     = 0x7f0e0141;
        public static int points_balance        = 0x7f0e0142;
        public static int points_level_line    = 0x7f0e0143;
        public static int points_local_tasks    = 0x7f0e0144;
        public static int points_mall           = 0x7f0e0145;
        public static int points_mall_desc     = 0x7f0e0146;
        public static int points_max_level      = 0x7f0e0147;
        public static int points_rank           = 0x7f0e0148;
        public static int points_screen_subtitle = 0x7f0e0149;
        public static int points_tasks          = 0x7f0e014a;
        public static int points_title         = 0x7f0e014b;
        public static int points_upgrade_days   = 0x7f0e014c;
        public static int points_weekly         = 0x7f0e014d;
        public static int poop_overlay_notif_action_pause = 0x7f0e014e;
        public static int poop_overlay_notif_text = 0x7f0e014f;
        public static int poop_overlay_notif_title = 0x7f0e0150;
        public static int poop_overlay_permission_hint = 0x7f0e0151;
        public static int poop_overlay_window_title = 0x7f0e0152;
        public static int privacy_effective_date = 0x7f0e0153;
        public static int privacy_policy        = 0x7f0e0154;
        public static int privacy_policy_full   = 0x7f0e0155;
        public static int profile_avg_duration  = 0x7f0e0156;
        public static int profile_edit_avatar_hint = 0x7f0e0157;
        public static int profile_edit_title    = 0x7f0e0158;
        public static int profile_help          = 0x7f0e0159;
        public static int profile_help_desc     = 0x7f0e015a;
        public static int profile_most_common   = 0x7f0e015b;
        public static int profile_nfc           = 0x7f0e015c;
        public static int profile_nfc_desc      = 0x7f0e015d;
        public static int profile_points_fmt    = 0x7f0e015e;
        public static int profile_reminder      = 0x7f0e015f;
        public static int profile_reminder_desc = 0x7f0e0160;
        public static int profile_settings      = 0x7f0e0161;
        public static int profile_settings_desc = 0x7f0e0162;
        public static int profile_streak_fmt    = 0x7f0e0163;
        public static int profile_title         = 0x7f0e0164;
        public static int profile_total         = 0x7f0e0165;
        public static int qs_tile_end_brirenor     = 0x7f0e0166;
        public static int qs_tile_paused_brirenor  = 0x7f0e0167;
        public static int qs_tile_service_label = 0x7f0e0168;
        public static int qs_tile_start_brirenor   = 0x7f0e0169;
        public static int quick_action          = 0x7f0e016a;
        public static int read_failed           = 0x7f0e016d;
        public static int reminder_daily        = 0x7f0e016e;
        public static int reminder_daily_desc   = 0x7f0e016f;
        public static int reminder_daily_sub    = 0x7f0e0170;
        public static int reminder_evening      = 0x7f0e0171;
        public static int reminder_morning      = 0x7f0e0172;
        public static int reminder_noon         = 0x7f0e0173;
        public static int reminder_notif_plain  = 0x7f0e0174;
        public static int reminder_notif_smart  = 0x7f0e0175;
        public static int reminder_notif_time_body = 0x7f0e0176;
        public static int reminder_notif_title  = 0x7f0e0177;
        public static int reminder_perm_denied = 0x7f0e0178;
        public static int reminder_slot_closed  = 0x7f0e0179;
        public static int reminder_slot_evening = 0x7f0e017a;
        public static int reminder_slot_morning = 0x7f0e017b;
        public static int reminder_slot_noon    = 0x7f0e017c;
        public static int reminder_smart        = 0x7f0e017d;
        public static int reminder_smart_desc  = 0x7f0e017e;
        public static int reminder_smart_on     = 0x7f0e017f;
        public static int reminder_smart_sub   = 0x7f0e0180;
        public static int reminder_smart_suggest = 0x7f0e0181;
        public static int reminder_title       = 0x7f0e0182;
        public static int remove_photo         = 0x7f0e0183;
        public static int request_notif_permission = 0x7f0e0184;
        public static int restore_confirm_action = 0x7f0e0185;
        public static int restore_confirm_body  = 0x7f0e0186;
        public static int restore_confirm_title = 0x7f0e0187;
        public static int restore_default_avatar = 0x7f0e0188;
        public static int restore_done          = 0x7f0e0189;
        public static int restore_failed        = 0x7f0e018a;
        public static int retry                 = 0x7f0e018b;
        public static int save                  = 0x7f0e018c;
        public static int save_nickname        = 0x7f0e018d;
        public static int settings_backup_desc = 0x7f0e0190;
        public static int settings_backup_section = 0x7f0e0191;
        public static int settings_export_backup = 0x7f0e0192;
        public static int settings_help_section = 0x7f0e0193;
        public static int settings_language_desc = 0x7f0e0194;
        public static int settings_language_section = 0x7f0e0195;
        public static int settings_legal_section = 0x7f0e0196;
        public static int settings_restore_backup = 0x7f0e0197;
        public static int settings_title       = 0x7f0e0198;
        public static int settings_version_label = 0x7f0e0199;
        public static int settings_version_section = 0x7f0e019a;
        public static int share_bristol_line    = 0x7f0e019b;
        public static int share_checkin_records_chooser = 0x7f0e019c;
        public static int share_chooser_text   = 0x7f0e019d;
        public static int share_footer_note    = 0x7f0e019e;
        public static int share_generating      = 0x7f0e019f;
        public static int share_image_and_summary = 0x7f0e01a0;
        public static int share_intro_body     = 0x7f0e01a1;
        public static int share_month_launch_chooser = 0x7f0e01a2;
        public static int share_no_data_label   = 0x7f0e01a3;
        public static int share_plain_avg       = 0x7f0e01a4;
        public static int share_plain_avg_min_sec = 0x7f0e01a5;
        public static int share_plain_avg_sec   = 0x7f0e01a6;
        public static int share_plain_common    = 0x7f0e01a7;
        public static int share_plain_footer   = 0x7f0e01a8;
        public static int share_plain_health    = 0x7f0e01a9;
        public static int share_plain_nickname  = 0x7f0e01aa;
        public static int share_plain_sources   = 0x7f0e01ab;
        public static int share_plain_summary_line = 0x7f0e01ac;
        public static int share_plain_title     = 0x7f0e01ad;
        public static int share_preview_hint    = 0x7f0e01ae;
        public static int share_preview_label  = 0x7f0e01af;
        public static int share_preview_title  = 0x7f0e01b0;
        public static int share_screen_title    = 0x7f0e01b1;
        public static int share_text_only        = 0x7f0e01b2;
        public static int share_text_summary_title = 0x7f0e01b3;
        public static int share_today_action    = 0x7f0e01b4;
        public static int share_today_analysis  = 0x7f0e01b5;
        public static int share_today_count     = 0x7f0e01b6;
        public static int share_today_empty     = 0x7f0e01b7;
        public static int share_today_photo_hint = 0x7f0e01b8;
        public static int share_today_record_index = 0x7f0e01b9;
        public static int share_today_source    = 0x7f0e01ba;
        public static int share_today_streak    = 0x7f0e01bb;
        public static int share_today_title     = 0x7f0e01bc;
        public static int source_manual         = 0x7f0e01bd;
        public static int source_nfc            = 0x7f0e01be;
        public static int source_widget         = 0x7f0e01bf;
        public static int source_widget_quick  = 0x7f0e01c0;
        public static int widget_quick_description = 0x7f0e0223;
        public static int widget_quick_start_desc  = 0x7f0e0225;
        public static int widget_quick_resume_desc  = 0x7f0e0224;
        public static int widget_quick_stop_desc   = 0x7f0e0226;
        public static int stat_avg_duration     = 0x7f0e01c1;
        public static int stat_avg_min          = 0x7f0e01c2;
        public static int stat_avg_sec          = 0x7f0e01c3;
        public static int stat_common_none      = 0x7f0e01c4;
        public static int stat_common_type      = 0x7f0e01c5;
        public static int stat_most_common      = 0x7f0e01c6;
        public static int stat_total_checkins   = 0x7f0e01c7;
        public static int tab_friends           = 0x7f0e01ce;
        public static int tab_home              = 0x7f0e01cf;
        public static int tab_points            = 0x7f0e01d0;
        public static int tab_profile           = 0x7f0e01d1;
        public static int tag_auto_suffix      = 0x7f0e01d2;
        public static int tag_name_label        = 0x7f0e01d3;
        public static int tag_paired_date       = 0x7f0e01d4;
        public static int tag_type_suffix      = 0x7f0e01d5;
        public static int take_photo            = 0x7f0e01d6;
        public static int task_ai_desc          = 0x7f0e01d7;
        public static int task_ai_title         = 0x7f0e01d8;
        public static int task_daily_desc       = 0x7f0e01d9;
        public static int task_daily_done       = 0x7f0e01da;
        public static int task_daily_title      = 0x7f0e01db;
        public static int task_done             = 0x7f0e01dc;
        public static int task_go_finish       = 0x7f0e01dd;
        public static int task_streak_desc      = 0x7f0e01de;
        public static int task_streak_rounds_fmt = 0x7f0e01df;
        public static int task_streak_title    = 0x7f0e01e0;
        public static int tasks_completed_count = 0x7f0e01e1;
        public static int time_picker_title    = 0x7f0e01e3;
        public static int toast_nfc_added       = 0x7f0e01e4;
        public static int toast_nfc_duplicate   = 0x7f0e01e5;
        public static int toast_nfc_timeout     = 0x7f0e01e6;
        public static int today_checked_multi  = 0x7f0e01e7;
        public static int today_checked_once    = 0x7f0e01e8;
        public static int today_checkin_subtitle = 0x7f0e01e9;
        public static int type_label_full       = 0x7f0e01ec;
        public static int unnamed_tag           = 0x7f0e01ed;
        public static int use_current_bristol_hint = 0x7f0e01ee;
        public static int view_full_policy       = 0x7f0e01ef;
        public static int view_full_privacy      = 0x7f0e01f0;
        public static int weather_autumn        = 0x7f0e01f1;
        public static int weather_city_local    = 0x7f0e01f2;
        public static int weather_cloudy        = 0x7f0e01f3;
        public static int weather_custom        = 0x7f0e01f4;
        public static int weather_custom_desc   = 0x7f0e01f5;
        public static int weather_custom_title  = 0x7f0e01f6;
        public static int weather_custom_upload_desc = 0x7f0e01f7;
        public static int weather_err_http_city = 0x7f0e01f8;
        public static int weather_err_http_cond = 0x7f0e01f9;
        public static int weather_err_network_city = 0x7f0e01fa;
        public static int weather_err_network_cond = 0x7f0e01fb;
        public static int weather_err_no_data_city = 0x7f0e01fc;
        public static int weather_err_no_data_cond = 0x7f0e01fd;
        public static int weather_err_no_loc_city = 0x7f0e01fe;
        public static int weather_err_no_loc_cond = 0x7f0e01ff;
        public static int weather_follow_live   = 0x7f0e0200;
        public static int weather_follow_live_desc = 0x7f0e0201;
        public static int weather_loading       = 0x7f0e0202;
        public static int weather_locating      = 0x7f0e0203;
        public static int weather_location_denied = 0x7f0e0204;
        public static int weather_night         = 0x7f0e0205;
        public static int weather_rainy         = 0x7f0e0206;
        public static int weather_sheet_title   = 0x7f0e0207;
        public static int weather_spring        = 0x7f0e0208;
        public static int weather_summer        = 0x7f0e0209;
        public static int weather_sunny         = 0x7f0e020a;
        public static int weather_theme         = 0x7f0e020b;
        public static int weather_winter        = 0x7f0e020c;
        public static int weather_wmo_clear_day = 0x7f0e020d;
        public static int weather_wmo_clear_night = 0x7f0e020e;
        public static int weather_wmo_drizzle   = 0x7f0e020f;
        public static int weather_wmo_fallback_day = 0x7f0e0210;
        public static int weather_wmo_fallback_night = 0x7f0e0211;
        public static int weather_wmo_fog       = 0x7f0e0212;
        public static int weather_wmo_freezing_rain_heavy = 0x7f0e0213;
        public static int weather_wmo_freezing_rain_light = 0x7f0e0214;
        public static int weather_wmo_mostly_clear_day = 0x7f0e0215;
        public static int weather_wmo_mostly_clear_night = 0x7f0e0216;
        public static int weather_wmo_overcast  = 0x7f0e0217;
        public static int weather_wmo_partly_cloudy_day = 0x7f0e0218;
        public static int weather_wmo_partly_cloudy_night = 0x7f0e0219;
        public static int weather_wmo_rain      = 0x7f0e021a;
        public static int weather_wmo_rain_showers = 0x7f0e021b;
        public static int weather_wmo_snow      = 0x7f0e021c;
        public static int weather_wmo_snow_showers = 0x7f0e021d;
        public static int weather_wmo_thunderstorm = 0x7f0e021e;
        public static int weather_wmo_thunderstorm_hail = 0x7f0e021f;
        public static int website_label         = 0x7f0e0220;
        public static int widget_brand_lashime     = 0x7f0e0221;
        public static int widget_poop_description   = 0x7f0e0222;
        public static int widget_start_content_desc = 0x7f0e0227;
        public static int widget_timer_content_desc = 0x7f0e0228;
        public static int widget_toast_no_session  = 0x7f0e0229;
        public static int widget_toast_privacy     = 0x7f0e022a;
        public static int widget_toast_saved       = 0x7f0e022b;
        public static int widget_type_content_desc = 0x7f0e022c;
    }

    /** 样式资源。 */
    public static final class style {
        private style() {}

        public static int Theme_BrirenorMe = 0x7f0f010f;
    }

    /** XML 资源：小部件 provider info、备份 / 数据提取规则、文件路径。 */
    public static final class xml {
        private xml() {}

        public static int backup_rules             = 0x7f110000;
        public static int data_extraction_rules   = 0x7f110001;
        public static int file_paths               = 0x7f110002;
        public static int poop_quick_widget_info   = 0x7f110003;
        public static int poop_widget_info         = 0x7f110004;
    }
}
