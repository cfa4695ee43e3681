package com.weldenor.homemonitor;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020070;
    }
    public static final class raw {
        public static final int cacerts=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060265;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a0068;
    }
}
