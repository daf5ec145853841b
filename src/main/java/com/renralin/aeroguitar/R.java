package com.renralin.aeroguitar;

public final class R {
    private R() {
    }

    public static final class id {
        public static int unitySurfaceView = 2131296725;
        private id() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        private mipmap() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131689472;
        public static int FreeformWindowOrientation_portrait = 2131689473;
        public static int FreeformWindowSize_maximize = 2131689474;
        public static int FreeformWindowSize_phone = 2131689475;
        public static int FreeformWindowSize_tablet = 2131689476;
        public static int app_name = 2131689504;
        public static int game_view_content_description = 2131689528;
        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131755170;
        public static int UnityThemeSelector = 2131755294;
        public static int UnityThemeSelector_Translucent = 2131755295;
        private style() {
        }
    }
}
