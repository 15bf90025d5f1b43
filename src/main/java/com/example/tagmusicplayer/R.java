package com.example.tagmusicplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f010000;
        public static int bg_play_circle = 0x7f010001;
        public static int default_cover = 0x7f010002;
        public static int ic_mode_repeat_one = 0x7f010003;
        public static int ic_mode_sequential = 0x7f010004;
        public static int ic_mode_shuffle = 0x7f010005;
        public static int ic_more_vert = 0x7f010006;
        public static int ic_pause = 0x7f010007;
        public static int ic_play_arrow = 0x7f010008;
        public static int ic_playlist = 0x7f010009;
        public static int ic_settings = 0x7f01000a;
        public static int ic_skip_next = 0x7f01000b;
        public static int ic_skip_previous = 0x7f01000c;
        public static int ic_sort = 0x7f01000d;
        public static int ic_tag_grid = 0x7f01000e;
        public static int ic_tag_list = 0x7f01000f;

        private drawable() {
        }
    }

    public static final class raw {
        public static int builtin_denki_jidai = 0x7f020000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }
}
