package top.evvorix.app;

public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class id {
        public static final int content = 0x7f030001;
        public static final int web_view = 0x7f030003;
        public static final int connection_error = 0x7f030000;
        public static final int retry = 0x7f030002;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int page_unavailable = 0x7f050007;
        public static final int retry = 0x7f050009;
        public static final int download_started = 0x7f050005;
        public static final int download_saved = 0x7f050004;
        public static final int download_failed = 0x7f050002;
        public static final int download_paused = 0x7f050003;
        public static final int picker_unavailable = 0x7f050008;
        public static final int browser_unavailable = 0x7f050001;
        public static final int email_unavailable = 0x7f050006;
    }

    public static final class drawable {
        public static final int evvorix_mark = 0x7f020000;
    }

    public static final class color {
        public static final int surface = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
