package com.bellarix.fallguard;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int logo_icon = 0x7F040006;
        public static int logo_with_text = 0x7F040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F090001;
        public static int notification_channel_name = 0x7F09004A;
        public static int notification_text = 0x7F09004B;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FallGuard = 0x7F0A0008;

        private style() {
        }
    }
}
