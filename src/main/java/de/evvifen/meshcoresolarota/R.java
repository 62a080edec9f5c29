package de.evvifen.meshcoresolarota;

public final class R {

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }

    public static final class color {
        private color() {}
        public static int color_accent = 0x7f020004;
        public static int color_primary = 0x7f020005;
        public static int color_primary_dark = 0x7f020006;
        public static int surface = 0x7f020009;
        public static int text_primary = 0x7f02000a;
    }

    private R() {}
}
