package com.google.android.gms.plus;

public final class R {

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 2131230861;
        public static final int ic_plusone_small_off_client = 2131230862;
        public static final int ic_plusone_standard_off_client = 2131230863;
        public static final int ic_plusone_tall_off_client = 2131230864;

        private drawable() {
        }
    }

    private R() {
    }
}
