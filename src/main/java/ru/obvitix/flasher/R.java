package ru.obvitix.flasher;

public final class R {
    private R() {}
    public static final class string {
        private string() {}

        public static int app_name = 2131558428;

        public static int badge_checking = 2131558429;

        public static int badge_no_adapter = 2131558430;

        public static int badge_no_permission = 2131558431;

        public static int badge_no_programmer = 2131558432;

        public static int baud_label = 2131558433;

        public static int clear_log = 2131558441;

        public static int dlg_abort_msg = 2131558442;

        public static int dlg_abort_title = 2131558443;

        public static int dlg_abort_yes = 2131558444;

        public static int dlg_cancel = 2131558445;

        public static int dlg_erase_msg = 2131558446;

        public static int dlg_erase_title = 2131558447;

        public static int dlg_erase_yes = 2131558448;

        public static int dlg_flash_msg = 2131558449;

        public static int dlg_flash_tft_msg = 2131558450;

        public static int dlg_flash_tft_title = 2131558451;

        public static int dlg_flash_title = 2131558452;

        public static int dlg_not_tft_msg = 2131558453;

        public static int dlg_not_tft_title = 2131558454;

        public static int dlg_ok = 2131558455;

        public static int dlg_yes = 2131558456;

        public static int erase = 2131558457;

        public static int erase_hint = 2131558458;

        public static int flash_display = 2131558459;

        public static int flash_main = 2131558460;

        public static int flash_main_devices = 2131558461;

        public static int flash_pua = 2131558462;

        public static int hex_not_selected = 2131558463;

        public static int home_display = 2131558464;

        public static int home_display_hint = 2131558465;

        public static int home_pcb = 2131558466;

        public static int home_pcb_hint = 2131558467;

        public static int pick_hex = 2131558468;

        public static int probe = 2131558469;

        public static int probe_display = 2131558470;

        public static int ready = 2131558471;

        public static int section_detect = 2131558473;

        public static int section_detect_display = 2131558474;

        public static int section_display = 2131558475;

        public static int section_flash = 2131558476;

        public static int section_state = 2131558477;

        public static int tft_not_selected = 2131558479;

        public static int verify_note = 2131558480;

        public static int wiring_btn = 2131558481;
    }

    public static final class style {
        private style() {}

        public static int Theme_ObviTixFlasher = 2131624202;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131755008;
    }

    public static final class color {
        private color() {}

        public static int blue = 2131034145;

        public static int card_border = 2131034156;

        public static int gray = 2131034165;

        public static int green = 2131034166;

        public static int hint = 2131034169;

        public static int log_bg = 2131034170;

        public static int log_fg = 2131034171;

        public static int ps_blue = 2131034194;

        public static int ps_blue_dark = 2131034195;

        public static int ps_blue_disabled = 2131034196;

        public static int ps_blue_hover = 2131034197;

        public static int ps_blue_press = 2131034198;

        public static int ps_blue_text = 2131034199;

        public static int red = 2131034200;

        public static int status_bg = 2131034207;

        public static int status_border = 2131034208;

        public static int white = 2131034217;
    }

    public static final class id {
        private id() {}

        public static int adapterBadge = 2131230778;

        public static int badgeText = 2131230783;

        public static int baudSpinner = 2131230784;

        public static int clearLogBtn = 2131230793;

        public static int displayMenuBtn = 2131230803;

        public static int displayView = 2131230804;

        public static int eraseBtn = 2131230808;

        public static int flashDisplayBtn = 2131230811;

        public static int flashMainBtn = 2131230812;

        public static int flashPuaBtn = 2131230813;

        public static int hexPathText = 2131230817;

        public static int homeView = 2131230821;

        public static int logScroll = 2131230832;

        public static int logText = 2131230833;

        public static int pcbMenuBtn = 2131230846;

        public static int pcbView = 2131230847;

        public static int pickBtn = 2131230848;

        public static int pickTftBtn = 2131230849;

        public static int probeBtn = 2131230850;

        public static int probeDisplayBtn = 2131230851;

        public static int progressBar = 2131230852;

        public static int statusBanner = 2131230884;

        public static int statusPanel = 2131230885;

        public static int tftPathText = 2131230906;

        public static int wiringBtn = 2131230922;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_gradient = 2131165263;

        public static int btn_primary = 2131165268;

        public static int btn_secondary = 2131165273;

        public static int card_white = 2131165274;

        public static int ic_launcher_background = 2131165281;

        public static int ic_launcher_foreground = 2131165282;

        public static int status_box = 2131165296;

        public static int wiring_diagram = 2131165300;
    }
}
