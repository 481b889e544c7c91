package jp.obraro.inputtext;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_input_text = 0x7f030000;
        private layout() {}
    }

    public static final class id {
        public static final int focusView = 0x7f020001;
        public static final int editText = 0x7f020000;
        private id() {}
    }

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int white = 0x7f010001;
        private color() {}
    }
}
