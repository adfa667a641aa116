package com.netease.ntunisdk.ngsharecompat;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int share_compat__anti_addiction_font_13 = 2131100012;
        public static final int share_compat__anti_addiction_font_15 = 2131100013;
        public static final int share_compat__font_h15 = 2131100014;
        public static final int share_compat__font_h15_pressed = 2131100015;
        public static final int share_compat__font_h16 = 2131100016;
        public static final int share_compat__transparent = 2131100017;
        public static final int share_compat_alert_dialog__selector_font_h15 = 2131100018;

        private color() {
        }
    }

    public static final class dimen {

        public static final int share_compat__anti_addiction_dialog_width = 2131165924;
        public static final int share_compat__anti_addiction_font_13 = 2131165925;
        public static final int share_compat__anti_addiction_font_15 = 2131165926;
        public static final int share_compat__btn_02_height = 2131165927;
        public static final int share_compat__btn_02_width = 2131165928;
        public static final int share_compat__dialog_content_max_height = 2131165929;
        public static final int share_compat__font_h15 = 2131165930;
        public static final int share_compat__font_h16 = 2131165931;
        public static final int share_compat__shadow_btn_02_landscape_height = 2131165932;
        public static final int share_compat__space_10 = 2131165933;
        public static final int share_compat__space_15 = 2131165934;
        public static final int share_compat__space_20 = 2131165935;
        public static final int share_compat__space_5 = 2131165936;
        public static final int share_compat__space_53 = 2131165937;
        public static final int share_compat__space_6 = 2131165938;
        public static final int share_compat__space_9 = 2131165939;
        public static final int share_compat__window_inner_02_height = 2131165940;
        public static final int share_compat__window_inner_02_width = 2131165941;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int share_compat_alert_dialog__img_bg = 2131231468;
        public static final int share_compat_alert_dialog__negative_btn = 2131231469;
        public static final int share_compat_alert_dialog__negative_btn_normal = 2131231470;
        public static final int share_compat_alert_dialog__negative_btn_pressed = 2131231471;

        public static final int share_compat_alert_dialog__positive_btn = 2131231472;
        public static final int share_compat_alert_dialog__positive_btn_normal = 2131231473;

        public static final int share_compat_alert_dialog__positive_btn_pressed = 2131231474;
        public static final int unishare_compat_floating_circle = 2131231475;

        private drawable() {
        }
    }

    public static final class id {
        public static final int share_compat__alert_btn_divider = 2131297046;
        public static final int share_compat__alert_dialog_footer = 2131297047;
        public static final int share_compat__alert_dialog_selector = 2131297048;
        public static final int share_compat__alert_message = 2131297049;

        public static final int share_compat__alert_negative = 2131297050;

        public static final int share_compat__alert_positive = 2131297051;

        public static final int share_compat__alert_title = 2131297052;

        private id() {
        }
    }

    public static final class layout {
        public static final int share_compat_alert_dialog_view = 2131493108;
        private layout() {
        }
    }

    public static final class string {
        public static final int unishare_compat_float_again_to_back = 2131755557;

        public static final int unishare_compat_float_agree = 2131755558;

        public static final int unishare_compat_float_message = 2131755559;

        public static final int unishare_compat_float_reject = 2131755560;

        public static final int unishare_compat_noapp_btn_cancel = 2131755561;

        public static final int unishare_compat_noapp_btn_download = 2131755562;

        public static final int unishare_compat_noapp_message = 2131755563;

        public static final int unishare_compat_noapp_title = 2131755564;

        private string() {
        }
    }

    public static final class style {

        public static final int ShareCompatAlertDialog = 2131821335;

        public static final int ShareCompatAlertDialog_AlertDialog = 2131821348;

        public static final int ShareCompatAlertDialog_AntiAddiction = 2131821336;

        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme = 2131821337;

        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme_H13 = 2131821338;

        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme_H15 = 2131821339;

        public static final int ShareCompatAlertDialog_FontTheme = 2131821340;

        public static final int ShareCompatAlertDialog_FontTheme_H15 = 2131821341;

        public static final int ShareCompatAlertDialog_FontTheme_H16 = 2131821342;

        public static final int ShareCompatAlertDialog_Shadow = 2131821343;

        public static final int ShareCompatAlertDialog_Shadow_02 = 2131821344;

        public static final int ShareCompatAlertDialog_Window = 2131821345;

        public static final int ShareCompatAlertDialog_Window_02 = 2131821346;

        public static final int ShareCompatAlertDialog_Window_02_Dialog = 2131821347;

        private style() {
        }
    }

    public static final class xml {
        public static final int sharecompat_file_paths = 2131951628;

        private xml() {
        }
    }
}
