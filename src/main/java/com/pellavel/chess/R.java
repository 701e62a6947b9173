package com.pellavel.chess;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040007;
        public static int ic_history = 0x7f040006;
        public static int ic_more_vert = 0x7f040008;
        public static int icon_512x512 = 0x7f040009;
    }
    public static final class style {
        private style() {}
        public static int Theme_Chess = 0x7f0a000a;
    }
}
