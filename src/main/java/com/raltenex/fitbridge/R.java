package com.raltenex.fitbridge;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f07005d;
        public static int pikwalk_icon = 0x7f07006b;

        private drawable() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f0f0000;

        private xml() {}
    }

    public static final class color {
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int brand_soft = 0x7f050023;
        public static int ink = 0x7f050038;
        public static int muted = 0x7f050045;
        public static int surface = 0x7f050056;

        private color() {}
    }

    public static final class style {
        public static int Theme_FitStepBridge = 0x7f0d010a;

        private style() {}
    }
}
