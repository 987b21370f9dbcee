package com.solrizo.drivertrack;

/**
 * Resource ids.
 */
public final class R {
    private R() {}

    /** Launcher and notification icons. */
    public static final class drawable {
        public static int ic_launcher_bg = 2131165302;
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_stat_location = 2131165308;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558430;
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034176;
        private color() {}
    }
}
