package jp.obraro.game.gradosil;

public final class R {
    public static final class color {
        public static final int black = 0x7f010000;
        public static final int white = 0x7f010001;
    }

    public static final class id {
        public static final int editText = 0x7f020000;
        public static final int focusView = 0x7f020001;
        public static final int unitySurfaceView = 0x7f020002;
    }

    public static final class layout {
        public static final int activity_input_text = 0x7f030000;
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f040000;
        public static final int app_icon_round = 0x7f040001;
        public static final int ic_launcher_background = 0x7f040002;
        public static final int ic_launcher_foreground = 0x7f040003;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int during_resize_and_save = 0x7f050001;
        public static final int game_view_content_description = 0x7f050002;
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f060000;
        public static final int UnityThemeSelector = 0x7f060001;
        public static final int UnityThemeSelector_Translucent = 0x7f060002;
        public static final int VrActivityTheme = 0x7f060003;
    }
}
