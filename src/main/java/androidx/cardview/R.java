package androidx.cardview;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130837573;
        public static final int cardCornerRadius = 2130837574;
        public static final int cardElevation = 2130837575;
        public static final int cardMaxElevation = 2130837576;
        public static final int cardPreventCornerOverlap = 2130837577;
        public static final int cardUseCompatPadding = 2130837578;
        public static final int cardViewStyle = 2130837579;
        public static final int contentPadding = 2130837613;
        public static final int contentPaddingBottom = 2130837614;
        public static final int contentPaddingLeft = 2130837615;
        public static final int contentPaddingRight = 2130837616;
        public static final int contentPaddingTop = 2130837617;

        private attr() {
        }
    }

    private R() {
    }

    public static final class color {
        public static final int cardview_dark_background = 2130968620;
        public static final int cardview_light_background = 2130968621;
        public static final int cardview_shadow_end_color = 2130968622;
        public static final int cardview_shadow_start_color = 2130968623;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131034190;
        public static final int cardview_default_elevation = 2131034191;
        public static final int cardview_default_radius = 2131034192;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131492876;
        public static final int CardView = 2131493027;
        public static final int CardView_Dark = 2131493028;
        public static final int CardView_Light = 2131493029;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130837573, 2130837574, 2130837575, 2130837576, 2130837577, 2130837578, 2130837613, 2130837614, 2130837615, 2130837616, 2130837617};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
