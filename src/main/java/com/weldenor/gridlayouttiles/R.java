package com.weldenor.gridlayouttiles;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020070;
    }
    public static final class id {
        public static final int grid=0x7f0c003f;
        public static final int label=0x7f0c010e;
        public static final int layout=0x7f0c010d;
        public static final int scroll=0x7f0c0041;
    }
    public static final class layout {
        public static final int activity_layout=0x7f030019;
        public static final int simple_tile=0x7f030048;
    }
    public static final class string {
        public static final int app_name=0x7f060265;
    }
    public static final class style {
        public static final int AppTheme=0x7f0a0068;
    }
    public static final class color {
        public static final int favourites_pink=0x7f0b001d;
        public static final int fox_blue=0x7f0b001f;
        public static final int hulu_green=0x7f0b0025;
        public static final int playlists_yellow=0x7f0b002f;
        public static final int radio_brown=0x7f0b0038;
        public static final int videos_violet=0x7f0b0061;
        public static final int youtube_red=0x7f0b0064;
    }
}
