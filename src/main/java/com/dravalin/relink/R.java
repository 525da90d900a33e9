package com.dravalin.relink;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2130771968;
        public static int colorPrimary = 2130771969;
        public static int colorPrimaryDark = 2130771970;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_background = 2130837505;
        public static int ic_launcher_foreground = 2130837506;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130903040;
        public static int online_session_channel = 2130903041;
        public static int online_session_text = 2130903042;
        public static int online_session_title = 2130903043;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {}
    }

    public static final class xml {
        public static int game_mode_config = 2131034112;

        private xml() {}
    }
}
