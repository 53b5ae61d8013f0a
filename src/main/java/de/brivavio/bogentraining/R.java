package de.brivavio.bogentraining;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050038;
        public static int splash_background = 0x7f050055;
        private color() {}
    }

    public static final class drawable {
        public static int ic_bm_foreground = 0x7f070059;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class plurals {
        public static int club_message_notification_title = 0x7f0d0000;
        public static int club_message_unread_count = 0x7f0d0001;
        private plurals() {}
    }

    public static final class raw {
        public static int bow_flight = 0x7f0e0000;
        public static int bow_impact = 0x7f0e0001;
        public static int bow_release = 0x7f0e0002;
        public static int start_combined = 0x7f0e0003;
        public static int start_rifle = 0x7f0e0004;
        public static int start_shot = 0x7f0e0005;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int club_message_channel_description = 0x7f0f0024;
        public static int club_message_channel_name = 0x7f0f0025;
        public static int club_message_default_subject = 0x7f0f0026;
        public static int club_message_listener_service_label = 0x7f0f0027;
        public static int club_message_new_subject = 0x7f0f0028;
        public static int custom_url_scheme = 0x7f0f0029;
        public static int native_pdf_close = 0x7f0f002a;
        public static int native_pdf_default_title = 0x7f0f002b;
        public static int native_pdf_error_not_found = 0x7f0f002c;
        public static int native_pdf_error_open_failed = 0x7f0f002d;
        public static int native_pdf_next = 0x7f0f002e;
        public static int native_pdf_page = 0x7f0f002f;
        public static int native_pdf_previous = 0x7f0f0030;
        public static int package_name = 0x7f0f0032;
        public static int title_activity_main = 0x7f0f0035;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120003;
        private xml() {}
    }
}
