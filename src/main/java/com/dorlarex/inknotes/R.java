package com.dorlarex.inknotes;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05005f;
        public static int ic_launcher_bg = 0x7f050060;
        public static int ic_launcher_ink = 0x7f050061;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_launcher_mark = 0x7f070091;
        public static int ic_launcher_mono = 0x7f070092;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_InkNotes = 0x7f100227;
        public static int Theme_InkNotes_Invisible = 0x7f100228;
    }
}
