package jp.obraro.imageresizepicker;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131034112;

        public static final int during_resize_and_save = 2131034113;
    }
}
