package com.netease.unisdk.gmbridgelib;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int uni_gm_img_pick_dlg_items = 0x7f030001;
    }

    public static final class color {
        private color() {}

        public static int uni_gm_text_color = 0x7f060150;
        public static int uni_gm_text_focus_color = 0x7f060151;
    }

    public static final class dimen {
        private dimen() {}

        public static int uni_gm_avloading_wh = 0x7f0702a6;
        public static int uni_gm_f_confirm_dialog_height = 0x7f0702a7;
        public static int uni_gm_f_confirm_dialog_width = 0x7f0702a8;
        public static int uni_gm_f_expand_item_line_height = 0x7f0702a9;
        public static int uni_gm_f_expand_item_line_width = 0x7f0702aa;
        public static int uni_gm_f_expand_item_margin = 0x7f0702ab;
        public static int uni_gm_top_bar_margin = 0x7f0702ac;
    }

    public static final class drawable {
        private drawable() {}

        public static int uni_gm_c = 0x7f0802b2;
        public static int uni_gm_c_p = 0x7f0802b3;
        public static int uni_gm_c_s = 0x7f0802ac;
        public static int uni_gm_f_alert_dialog_bg = 0x7f0802b4;
        public static int uni_gm_f_baoxiang = 0x7f0802b5;
        public static int uni_gm_f_close = 0x7f0802b6;
        public static int uni_gm_f_expand_bg = 0x7f0802b7;
        public static int uni_gm_f_icon = 0x7f0802b8;
        public static int uni_gm_f_icon_press = 0x7f0802b9;
        public static int uni_gm_f_jingling = 0x7f0802ba;
        public static int uni_gm_f_libao = 0x7f0802bb;
        public static int uni_gm_f_luntan = 0x7f0802bc;
        public static int uni_gm_f_red = 0x7f0802bd;
        public static int uni_gm_f_xiaoxi = 0x7f0802be;
        public static int uni_gm_f_zhuanshu = 0x7f0802bf;
        public static int uni_gm_l_b = 0x7f0802c0;
        public static int uni_gm_l_b_p = 0x7f0802c1;
        public static int uni_gm_l_b_s = 0x7f0802ad;
        public static int uni_gm_l_q = 0x7f0802c2;
        public static int uni_gm_l_q_p = 0x7f0802c3;
        public static int uni_gm_l_q_s = 0x7f0802ae;
        public static int uni_gm_p_b = 0x7f0802c4;
        public static int uni_gm_p_b_d = 0x7f0802c5;
        public static int uni_gm_p_b_p = 0x7f0802c6;
        public static int uni_gm_p_b_s = 0x7f0802af;
        public static int uni_gm_p_q = 0x7f0802c7;
        public static int uni_gm_p_q_d = 0x7f0802c8;
        public static int uni_gm_p_q_p = 0x7f0802c9;
        public static int uni_gm_p_q_s = 0x7f0802b0;
        public static int uni_gm_r = 0x7f0802ca;
        public static int uni_gm_r_p = 0x7f0802cb;
        public static int uni_gm_r_s = 0x7f0802b1;
    }

    public static final class id {
        private id() {}

        public static int black_border_right = 0x7f0902d3;
        public static int black_border_top = 0x7f0902d4;
        public static int bottom_layout = 0x7f0902d5;
        public static int cancel_tv = 0x7f0902d6;
        public static int confirm1_tv = 0x7f0902d7;
        public static int confirm2_tv = 0x7f0902d8;
        public static int content_view = 0x7f0902d9;
        public static int full_video = 0x7f0902da;
        public static int icon_iv = 0x7f0902db;
        public static int icon_red_iv = 0x7f0902dc;
        public static int loading = 0x7f0902dd;
        public static int progressBar = 0x7f0902e2;
        public static int r_back = 0x7f0902e3;
        public static int r_close = 0x7f0902e4;
        public static int r_forward = 0x7f0902e5;
        public static int r_refresh = 0x7f0902e6;
        public static int right_navigation_bar = 0x7f0902e7;
        public static int sure_tv = 0x7f0902e8;
        public static int t_back = 0x7f0902e9;
        public static int t_close = 0x7f0902ea;
        public static int t_forward = 0x7f0902eb;
        public static int t_refresh = 0x7f0902ec;
        public static int top_navigation_bar = 0x7f0902ed;
        public static int web = 0x7f0902ee;
    }

    public static final class layout {
        private layout() {}

        public static int uni_gm_confirm_dialog = 0x7f0c00e7;
        public static int uni_gm_float_view = 0x7f0c00e8;
        public static int uni_gm_loading_dialog = 0x7f0c00e9;
        public static int uni_gm_web_act = 0x7f0c00ea;
    }

    public static final class string {
        private string() {}

        public static int uni_gm_camera_permission_tip = 0x7f1001e8;
        public static int uni_gm_f_close = 0x7f1001e9;
        public static int uni_gm_f_close_cancel = 0x7f1001ea;
        public static int uni_gm_f_close_confirm1 = 0x7f1001eb;
        public static int uni_gm_f_close_confirm2 = 0x7f1001ec;
        public static int uni_gm_f_close_sure = 0x7f1001ed;
        public static int uni_gm_need_camera_permission = 0x7f1001ee;
        public static int uni_gm_need_record_permission = 0x7f1001ef;
        public static int uni_gm_need_storage_permission = 0x7f1001f0;
        public static int uni_gm_open_camera_fail_tip = 0x7f1001f1;
        public static int uni_gm_permission_cancel = 0x7f1001f2;
        public static int uni_gm_permission_sure = 0x7f1001f3;
        public static int uni_gm_record_tip = 0x7f1001f4;
        public static int uni_gm_save_image_cancel = 0x7f1001f5;
        public static int uni_gm_save_image_fail_tip = 0x7f1001f6;
        public static int uni_gm_save_image_success_tip = 0x7f1001f7;
        public static int uni_gm_save_image_sure = 0x7f1001f8;
        public static int uni_gm_save_image_tittle = 0x7f1001f9;
        public static int uni_gm_storage_permission_tip = 0x7f1001fa;
    }

    public static final class style {
        private style() {}

        public static int uni_gm_AppCompat_dialog = 0x7f110310;
        public static int uni_gm_activity_theme = 0x7f110311;
        public static int uni_gm_activity_theme_no_translucent = 0x7f110312;
        public static int uni_gm_dialog = 0x7f110313;
    }

    public static final class xml {
        private xml() {}

        public static int gm_provider_paths = 0x7f13000b;
    }
}
