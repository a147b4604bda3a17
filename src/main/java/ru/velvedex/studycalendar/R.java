package ru.velvedex.studycalendar;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_logo     = 0x7f040000;
        public static int ic_calendar  = 0x7f040001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round      = 0x7f080002;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class color {
        public static int launcher_background = 0x7f020004;
        private color() {}
    }
}
