package com.vallatec.panel;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_widget_setup = 2131427357;
        public static int panel_widget = 2131427372;
        private layout() {}
    }

    public static final class id {
        public static int setup_intro = 2131230890;
        public static int setup_link = 2131230891;
        public static int setup_account = 2131230884;
        public static int setup_get_code = 2131230889;
        public static int setup_form = 2131230888;
        public static int setup_pin = 2131230892;
        public static int setup_code = 2131230887;
        public static int setup_status = 2131230893;
        public static int setup_choices = 2131230885;
        public static int setup_title = 2131230894;
        public static int setup_close = 2131230886;
        public static int widget_root = 2131230949;
        public static int widget_header = 2131230944;
        public static int widget_message = 2131230945;
        public static int widget_pick = 2131230947;
        public static int widget_updated = 2131230950;
        public static int widget_refresh = 2131230948;
        public static int row1 = 2131230853;
        public static int row1_dot = 2131230854;
        public static int row1_name = 2131230855;
        public static int row1_status = 2131230856;
        public static int row2 = 2131230857;
        public static int row2_dot = 2131230858;
        public static int row2_name = 2131230859;
        public static int row2_status = 2131230860;
        public static int row3 = 2131230861;
        public static int row3_dot = 2131230862;
        public static int row3_name = 2131230863;
        public static int row3_status = 2131230864;
        public static int row4 = 2131230865;
        public static int row4_dot = 2131230866;
        public static int row4_name = 2131230867;
        public static int row4_status = 2131230868;
        public static int widget_more = 2131230946;
        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int panel_widget_bg = 2131165296;
        public static int panel_widget_input = 2131165298;
        public static int panel_widget_button = 2131165297;
        public static int splash = 2131165299;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034172;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131558400;
        public static int isrg_root_x2 = 2131558401;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623973;
        public static int package_name = 2131623978;
        public static int panel_widget_description = 2131623979;
        public static int panel_widget_label = 2131623980;
        public static int title_activity_main = 2131623983;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820547;
        public static int panel_widget_info = 2131820548;
        private xml() {}
    }
}
