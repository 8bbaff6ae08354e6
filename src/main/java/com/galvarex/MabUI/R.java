package com.galvarex.MabUI;

public final class R {
    public static final class style {
        public static final int ButtonBackground=0x7f060003;
        public static final int NotificationText=0x7f060000;
        public static final int NotificationTextSecondary=0x7f060004;
        public static final int NotificationTextShadow=0x7f060001;
        public static final int NotificationTitle=0x7f060002;
    }
    public static final class string {
        public static final int decompress_failed=0x7f050024;
        public static final int decompress_mkdirs_failed=0x7f050021;
        public static final int decompress_remove_failed=0x7f050022;
        public static final int decompress_sdcard_full=0x7f050023;
        public static final int decompress_sdcard_unavailable=0x7f05001f;
        public static final int decompress_sdcard_unwritable=0x7f050020;
        public static final int decompressing=0x7f05001e;
        public static final int kilobytes_per_second=0x7f050014;
        public static final int notification_download_complete=0x7f050000;
        public static final int notification_download_failed=0x7f050001;
        public static final int retry=0x7f050025;
        public static final int state_completed=0x7f050007;
        public static final int state_connecting=0x7f050005;
        public static final int state_downloading=0x7f050006;
        public static final int state_failed=0x7f050013;
        public static final int state_failed_cancelled=0x7f050012;
        public static final int state_failed_fetching_url=0x7f050010;
        public static final int state_failed_sdcard_full=0x7f050011;
        public static final int state_failed_unlicensed=0x7f05000f;
        public static final int state_fetching_url=0x7f050004;
        public static final int state_idle=0x7f050003;
        public static final int state_paused_by_request=0x7f05000a;
        public static final int state_paused_network_setup_failure=0x7f050009;
        public static final int state_paused_network_unavailable=0x7f050008;
        public static final int state_paused_roaming=0x7f05000d;
        public static final int state_paused_sdcard_unavailable=0x7f05000e;
        public static final int state_paused_wifi_disabled=0x7f05000c;
        public static final int state_paused_wifi_unavailable=0x7f05000b;
        public static final int state_unknown=0x7f050002;
        public static final int text_button_cancel=0x7f05001d;
        public static final int text_button_pause=0x7f05001b;
        public static final int text_button_resume=0x7f05001c;
        public static final int text_button_resume_cellular=0x7f050019;
        public static final int text_button_wifi_settings=0x7f05001a;
        public static final int text_paused_cellular=0x7f050017;
        public static final int text_paused_cellular_2=0x7f050018;
        public static final int time_remaining=0x7f050015;
        public static final int time_remaining_notification=0x7f050016;
    }
    public static final class layout {
        public static final int decompress=0x7f03000f;
        public static final int downloader=0x7f030010;
        public static final int facebook_like=0x7f030011;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030014;
    }
    public static final class id {
        public static final int appIcon=0x7f07005d;
        public static final int buttonRow=0x7f070057;
        public static final int com_galvarex_mabcore_apkx_approveCellular=0x7f070054;
        public static final int com_galvarex_mabcore_apkx_background=0x7f07004a;
        public static final int com_galvarex_mabcore_apkx_cancelButton=0x7f070053;
        public static final int com_galvarex_mabcore_apkx_downloaderDashboard=0x7f07004c;
        public static final int com_galvarex_mabcore_apkx_pauseButton=0x7f070052;
        public static final int com_galvarex_mabcore_apkx_progressAsFraction=0x7f07004d;
        public static final int com_galvarex_mabcore_apkx_progressAsPercentage=0x7f07004e;
        public static final int com_galvarex_mabcore_apkx_progressAverageSpeed=0x7f070050;
        public static final int com_galvarex_mabcore_apkx_progressBar=0x7f07004f;
        public static final int com_galvarex_mabcore_apkx_progressTimeRemaining=0x7f070051;
        public static final int com_galvarex_mabcore_apkx_resumeOverCellular=0x7f070058;
        public static final int com_galvarex_mabcore_apkx_statusText=0x7f07004b;
        public static final int com_galvarex_mabcore_apkx_textPausedParagraph1=0x7f070055;
        public static final int com_galvarex_mabcore_apkx_textPausedParagraph2=0x7f070056;
        public static final int com_galvarex_mabcore_apkx_wifiSettingsButton=0x7f070059;
        public static final int com_galvarex_mabcore_decompress_background=0x7f070045;
        public static final int com_galvarex_mabcore_decompress_dashboard=0x7f070046;
        public static final int com_galvarex_mabcore_decompress_percentageText=0x7f070048;
        public static final int com_galvarex_mabcore_decompress_progressBar=0x7f070049;
        public static final int com_galvarex_mabcore_decompress_statusText=0x7f070047;
        public static final int description=0x7f070063;
        public static final int like_view=0x7f07005b;
        public static final int name=0x7f07005a;
        public static final int notificationLayout=0x7f07005c;
        public static final int progress_bar=0x7f070062;
        public static final int progress_bar_frame=0x7f070061;
        public static final int progress_text=0x7f07005e;
        public static final int time_remaining=0x7f070060;
        public static final int title=0x7f07005f;
    }
    public static final class drawable {
        public static final int closeicon=0x7f020006;
        public static final int notify_panel_notification_icon_bg=0x7f020054;
    }
}
