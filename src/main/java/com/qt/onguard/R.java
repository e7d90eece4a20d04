package com.qt.onguard;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05004f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg_service_small = 0x7f070071;
        public static int ic_launcher_foreground = 0x7f07007b;
        public static int launch_background = 0x7f070086;
        public static int launch_logo = 0x7f070087;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f0f004c;
        public static int google_api_key = 0x7f0f004d;
        public static int google_app_id = 0x7f0f004e;
        public static int google_crash_reporting_api_key = 0x7f0f004f;
        public static int google_storage_bucket = 0x7f0f0050;
        public static int hw_ptt_accessibility_description = 0x7f0f0058;
        public static int hw_ptt_accessibility_label = 0x7f0f0059;
        public static int project_id = 0x7f0f0064;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f1000a7;
        public static int NormalTheme = 0x7f1000a8;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int hardware_key_accessibility_service = 0x7f120004;
    }
}
