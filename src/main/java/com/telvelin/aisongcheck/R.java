package com.telvelin.aisongcheck;

/**
 * Resource IDs for the app's colors, drawables, mipmaps, strings and styles.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_fg   = 0x7f040006;
        public static int ic_launcher_mono = 0x7f040007;
        public static int ic_qs            = 0x7f040008;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f020004;
        public static int splash_bg      = 0x7f020007;
        private color() {}
    }

    public static final class string {
        public static int app_name                = 0x7f090005;
        public static int close                   = 0x7f090010;
        public static int asking_grok             = 0x7f090006;
        public static int percent_ai              = 0x7f090058;
        public static int nothing_playing         = 0x7f090053;
        public static int nothing_playing_body    = 0x7f090054;
        public static int checking_track          = 0x7f09000f;
        public static int check_again             = 0x7f09000e;
        public static int notification_access_title  = 0x7f090057;
        public static int notification_access_body   = 0x7f090055;
        public static int notification_access_button = 0x7f090056;
        public static int settings                = 0x7f09005c;
        public static int api_key_title           = 0x7f090004;
        public static int api_key_body            = 0x7f090001;
        public static int api_key_hint            = 0x7f090002;
        public static int api_key_save            = 0x7f090003;
        private string() {}
    }

    public static final class style {
        public static int Theme_AICheck = 0x7f0a000a;
        private style() {}
    }
}
