package com.netease.androidcrashhandler;

/**
 * Resource association mapping.
 *
 */
public final class R {
    private R() {}

    public static final class array {
        public static final int unisdk_country_codes = 0x7f030000;
        private array() {}
    }


    public static final class bool {
        public static final int unisdk__config_landscape = 0x7f050003;
        public static final int unisdk_common_isTablet = 0x7f050004;
        private bool() {}
    }


    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 0x7f0600e2;
        public static final int unisdk__anti_addiction_font_15 = 0x7f0600e3;
        public static final int unisdk__font_h15 = 0x7f0600e4;
        public static final int unisdk__font_h15_pressed = 0x7f0600e5;
        public static final int unisdk__font_h16 = 0x7f0600e6;
        public static final int unisdk__transparent = 0x7f0600e7;
        public static final int unisdk_alert_dialog__selector_font_h15 = 0x7f0600e8;
        private color() {}
    }


    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 0x7f070190;
        public static final int unisdk__anti_addiction_font_13 = 0x7f070191;
        public static final int unisdk__anti_addiction_font_15 = 0x7f070192;
        public static final int unisdk__btn_02_height = 0x7f070193;
        public static final int unisdk__btn_02_width = 0x7f070194;
        public static final int unisdk__dialog_content_max_height = 0x7f070195;
        public static final int unisdk__font_h15 = 0x7f070196;
        public static final int unisdk__font_h16 = 0x7f070197;
        public static final int unisdk__shadow_btn_02_landscape_height = 0x7f070198;
        public static final int unisdk__space_10 = 0x7f070199;
        public static final int unisdk__space_15 = 0x7f07019a;
        public static final int unisdk__space_20 = 0x7f07019b;
        public static final int unisdk__space_5 = 0x7f07019c;
        public static final int unisdk__space_53 = 0x7f07019d;
        public static final int unisdk__space_6 = 0x7f07019e;
        public static final int unisdk__space_9 = 0x7f07019f;
        public static final int unisdk__window_inner_02_height = 0x7f0701a0;
        public static final int unisdk__window_inner_02_width = 0x7f0701a1;
        private dimen() {}
    }


    public static final class drawable {
        public static final int uni_comm_btn = 0x7f0800b5;
        public static final int uni_comm_form_bkg = 0x7f0800b6;
        public static final int uni_comm_ibtn_close = 0x7f0800b7;
        public static final int uni_comm_ibtn_eyes = 0x7f0800b8;
        public static final int uni_comm_ic_account = 0x7f0800b9;
        public static final int uni_comm_ic_close_normal = 0x7f0800ba;
        public static final int uni_comm_ic_close_pressed = 0x7f0800bb;
        public static final int uni_comm_ic_delete = 0x7f0800bc;
        public static final int uni_comm_ic_eye_close = 0x7f0800bd;
        public static final int uni_comm_ic_eye_open = 0x7f0800be;
        public static final int uni_comm_ic_password = 0x7f0800bf;
        public static final int uni_comm_tiffany_bkg_normal = 0x7f0800c0;
        public static final int uni_comm_tiffany_bkg_pressed = 0x7f0800c1;
        public static final int uni_comm_white_bkg = 0x7f0800c2;
        public static final int unisdk_alert_dialog__img_bg = 0x7f0800c3;
        public static final int unisdk_alert_dialog__negative_btn = 0x7f0800c4;
        public static final int unisdk_alert_dialog__negative_btn_normal = 0x7f0800c5;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 0x7f0800c6;
        public static final int unisdk_alert_dialog__positive_btn = 0x7f0800c7;
        public static final int unisdk_alert_dialog__positive_btn_normal = 0x7f0800c8;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 0x7f0800c9;
        public static final int unisdk_webview_close = 0x7f0800cd;
        private drawable() {}
    }


    public static final class id {
        public static final int progressBar1 = 0x7f09013a;
        public static final int uni_comm_btn_exit = 0x7f0901b6;
        public static final int uni_comm_btn_login = 0x7f0901b7;
        public static final int uni_comm_btn_order_fail = 0x7f0901b8;
        public static final int uni_comm_btn_order_suc = 0x7f0901b9;
        public static final int uni_comm_btn_order_unknown = 0x7f0901ba;
        public static final int uni_comm_btn_protocol_agree = 0x7f0901bb;
        public static final int uni_comm_btn_protocol_confirm = 0x7f0901bc;
        public static final int uni_comm_btn_protocol_reject = 0x7f0901bd;
        public static final int uni_comm_btn_todo = 0x7f0901be;
        public static final int uni_comm_edit_account = 0x7f0901bf;
        public static final int uni_comm_edit_psw = 0x7f0901c0;
        public static final int uni_comm_ibtn_cancel_apis = 0x7f0901c1;
        public static final int uni_comm_ibtn_cancel_exit = 0x7f0901c2;
        public static final int uni_comm_ibtn_cancel_manager = 0x7f0901c3;
        public static final int uni_comm_ibtn_cancel_protocol = 0x7f0901c4;
        public static final int uni_comm_ibtn_cancel_usrinfo = 0x7f0901c5;
        public static final int uni_comm_ic_account_left = 0x7f0901c6;
        public static final int uni_comm_ic_account_right = 0x7f0901c7;
        public static final int uni_comm_ic_cancel_login = 0x7f0901c8;
        public static final int uni_comm_ic_cancel_pay = 0x7f0901c9;
        public static final int uni_comm_ic_psw_left = 0x7f0901ca;
        public static final int uni_comm_ic_psw_right = 0x7f0901cb;
        public static final int uni_comm_id_apis = 0x7f0901cc;
        public static final int uni_comm_id_logout = 0x7f0901cd;
        public static final int uni_comm_id_orders = 0x7f0901ce;
        public static final int uni_comm_tv_apis1 = 0x7f0901cf;
        public static final int uni_comm_tv_apis2 = 0x7f0901d0;
        public static final int uni_comm_tv_pid = 0x7f0901d1;
        public static final int uni_comm_tv_price = 0x7f0901d2;
        public static final int uni_comm_tv_product_info = 0x7f0901d3;
        public static final int uni_comm_tv_usrinfo = 0x7f0901d4;
        public static final int uni_comm_tv_usrinfo_title = 0x7f0901d5;
        public static final int unisdk__alert_btn_divider = 0x7f0901d7;
        public static final int unisdk__alert_dialog_footer = 0x7f0901d8;
        public static final int unisdk__alert_dialog_selector = 0x7f0901d9;
        public static final int unisdk__alert_message = 0x7f0901da;
        public static final int unisdk__alert_negative = 0x7f0901db;
        public static final int unisdk__alert_positive = 0x7f0901dc;
        public static final int unisdk__alert_title = 0x7f0901dd;
        private id() {}
    }


    public static final class layout {
        public static final int uni_comm_apis = 0x7f0c0080;
        public static final int uni_comm_exit = 0x7f0c0081;
        public static final int uni_comm_login = 0x7f0c0082;
        public static final int uni_comm_manager = 0x7f0c0083;
        public static final int uni_comm_pay = 0x7f0c0084;
        public static final int uni_comm_protocol = 0x7f0c0085;
        public static final int uni_comm_uerinfo = 0x7f0c0086;
        public static final int unisdk_alert_dialog_view = 0x7f0c0087;
        public static final int unisdk_login_loading_progressdialog = 0x7f0c0088;
        public static final int unisdk_webview_progressdialog = 0x7f0c0089;
        private layout() {}
    }


    public static final class string {
        public static final int app_name = 0x7f10001c;
        public static final int button_testA = 0x7f100020;
        public static final int export_ef_alert_cancel = 0x7f10003f;
        public static final int export_ef_alert_confirm = 0x7f100040;
        public static final int export_ef_alert_message = 0x7f100041;
        public static final int export_ef_alert_title = 0x7f100042;
        public static final int hello_world = 0x7f100049;
        public static final int unisdk_alert_dialog_info = 0x7f100092;
        public static final int unisdk_alert_dialog_positive = 0x7f100094;
        public static final int unisdk_alert_dialog_tips = 0x7f100095;
        private string() {}
    }


    public static final class style {
        public static final int UniAlertDialog = 0x7f11020f;
        public static final int UniAlertDialog_AlertDialog = 0x7f11021c;
        public static final int UniAlertDialog_AntiAddiction = 0x7f110210;
        public static final int UniAlertDialog_AntiAddiction_FontTheme = 0x7f110211;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H13 = 0x7f110212;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H15 = 0x7f110213;
        public static final int UniAlertDialog_FontTheme = 0x7f110214;
        public static final int UniAlertDialog_FontTheme_H15 = 0x7f110215;
        public static final int UniAlertDialog_FontTheme_H16 = 0x7f110216;
        public static final int UniAlertDialog_Shadow = 0x7f110217;
        public static final int UniAlertDialog_Shadow_02 = 0x7f110218;
        public static final int UniAlertDialog_Window = 0x7f110219;
        public static final int UniAlertDialog_Window_02 = 0x7f11021a;
        public static final int UniAlertDialog_Window_02_Dialog = 0x7f11021b;
        public static final int UniCommTransparent = 0x7f11021d;
        public static final int unisdk_webview_dialog = 0x7f1102e7;
        private style() {}
    }

}
