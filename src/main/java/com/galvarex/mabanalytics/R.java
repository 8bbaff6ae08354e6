package com.galvarex.mabanalytics;

public final class R {

    public static final class drawable {
        public static final int closeicon = 2130837510;
        public static final int notify_panel_notification_icon_bg = 2130837588;
    }

    public static final class id {
        public static final int com_galvarex_mabcore_apkx_background = 2131165258;
        public static final int com_galvarex_mabcore_apkx_downloaderDashboard = 2131165260;
        public static final int com_galvarex_mabcore_apkx_statusText = 2131165259;
        public static final int com_galvarex_mabcore_apkx_progressAsFraction = 2131165261;
        public static final int com_galvarex_mabcore_apkx_progressAsPercentage = 2131165262;
        public static final int com_galvarex_mabcore_apkx_progressBar = 2131165263;
        public static final int com_galvarex_mabcore_apkx_progressAverageSpeed = 2131165264;
        public static final int com_galvarex_mabcore_apkx_progressTimeRemaining = 2131165265;
        public static final int com_galvarex_mabcore_apkx_pauseButton = 2131165266;
        public static final int com_galvarex_mabcore_apkx_cancelButton = 2131165267;
        public static final int com_galvarex_mabcore_apkx_approveCellular = 2131165268;
        public static final int com_galvarex_mabcore_apkx_textPausedParagraph1 = 2131165269;
        public static final int com_galvarex_mabcore_apkx_textPausedParagraph2 = 2131165270;
        public static final int buttonRow = 2131165271;
        public static final int com_galvarex_mabcore_apkx_resumeOverCellular = 2131165272;
        public static final int com_galvarex_mabcore_apkx_wifiSettingsButton = 2131165273;
        public static final int name = 2131165274;
        public static final int like_view = 2131165275;
        public static final int notificationLayout = 2131165276;
        public static final int appIcon = 2131165277;
        public static final int progress_text = 2131165278;
        public static final int title = 2131165279;
        public static final int time_remaining = 2131165280;
        public static final int progress_bar_frame = 2131165281;
        public static final int progress_bar = 2131165282;
        public static final int description = 2131165283;
        public static final int com_galvarex_mabcore_decompress_background = 2131165253;
        public static final int com_galvarex_mabcore_decompress_dashboard = 2131165254;
        public static final int com_galvarex_mabcore_decompress_statusText = 2131165255;
        public static final int com_galvarex_mabcore_decompress_percentageText = 2131165256;
        public static final int com_galvarex_mabcore_decompress_progressBar = 2131165257;
    }

    public static final class layout {
        public static final int decompress = 2130903055;
        public static final int downloader = 2130903056;
        public static final int facebook_like = 2130903057;
        public static final int status_bar_ongoing_event_progress_bar = 2130903060;
    }

    public static final class string {
        public static final int notification_download_complete = 2131034112;
        public static final int notification_download_failed = 2131034113;
        public static final int state_unknown = 2131034114;
        public static final int state_idle = 2131034115;
        public static final int state_fetching_url = 2131034116;
        public static final int state_connecting = 2131034117;
        public static final int state_downloading = 2131034118;
        public static final int state_completed = 2131034119;
        public static final int state_paused_network_unavailable = 2131034120;
        public static final int state_paused_network_setup_failure = 2131034121;
        public static final int state_paused_by_request = 2131034122;
        public static final int state_paused_wifi_unavailable = 2131034123;
        public static final int state_paused_wifi_disabled = 2131034124;
        public static final int state_paused_roaming = 2131034125;
        public static final int state_paused_sdcard_unavailable = 2131034126;
        public static final int state_failed_unlicensed = 2131034127;
        public static final int state_failed_fetching_url = 2131034128;
        public static final int state_failed_sdcard_full = 2131034129;
        public static final int state_failed_cancelled = 2131034130;
        public static final int state_failed = 2131034131;
        public static final int kilobytes_per_second = 2131034132;
        public static final int time_remaining = 2131034133;
        public static final int time_remaining_notification = 2131034134;
        public static final int text_paused_cellular = 2131034135;
        public static final int text_paused_cellular_2 = 2131034136;
        public static final int text_button_resume_cellular = 2131034137;
        public static final int text_button_wifi_settings = 2131034138;
        public static final int text_button_pause = 2131034139;
        public static final int text_button_resume = 2131034140;
        public static final int text_button_cancel = 2131034141;
        public static final int decompressing = 2131034142;
        public static final int decompress_sdcard_unavailable = 2131034143;
        public static final int decompress_sdcard_unwritable = 2131034144;
        public static final int decompress_mkdirs_failed = 2131034145;
        public static final int decompress_remove_failed = 2131034146;
        public static final int decompress_sdcard_full = 2131034147;
        public static final int decompress_failed = 2131034148;
        public static final int retry = 2131034149;
    }

    public static final class style {
        public static final int NotificationText = 2131099648;
        public static final int NotificationTextShadow = 2131099649;
        public static final int NotificationTitle = 2131099650;
        public static final int ButtonBackground = 2131099651;
        public static final int NotificationTextSecondary = 2131099652;
    }
}
