package com.netease.ntunisdk.modules.permission;

/**
 * SDK的相关资源
 *
 */

public final class R {
    private R() {}

    /**
     * 颜色
     */
    public static final class color {
        private color() {}

        public static final int netease_permissionkit_sdk__pe_1                 = 0x7f060168;
        public static final int netease_permissionkit_sdk__pe_2                 = 0x7f060169;
        public static final int netease_permissionkit_sdk__pe_3                 = 0x7f06016a;
        public static final int netease_permissionkit_sdk__pe_5                 = 0x7f06016b;
    }

    /**
     * 尺寸
     */
    public static final class dimen {
        private dimen() {}

        public static final int netease_permissionkit_sdk__height_15             = 0x7f0702d8;
        public static final int netease_permissionkit_sdk__height_35             = 0x7f0702d9;
        public static final int netease_permissionkit_sdk__margin_15             = 0x7f0702da;
        public static final int netease_permissionkit_sdk__margin_20             = 0x7f0702db;
        public static final int netease_permissionkit_sdk__margin_minus_2        = 0x7f0702dc;
        public static final int netease_permissionkit_sdk__margin_minus_7        = 0x7f0702dd;
        public static final int netease_permissionkit_sdk__padding_5             = 0x7f0702de;
        public static final int netease_permissionkit_sdk__text_12               = 0x7f0702df;
        public static final int netease_permissionkit_sdk__text_15               = 0x7f0702e0;
        public static final int netease_permissionkit_sdk__width_1               = 0x7f0702e1;
        public static final int netease_permissionkit_sdk__width_280             = 0x7f0702e2;
    }

    /**
     * 资源ID
     */
    public static final class id {
        private id() {}

        public static final int dialog_ui_btn_2                                 = 0x7f090306;
        public static final int netease_permissionkit_sdk__content              = 0x7f090307;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative   = 0x7f090308;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive   = 0x7f090309;
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg      = 0x7f09030a;
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl      = 0x7f09030b;
        public static final int netease_permissionkit_sdk__dialog_ui_cb             = 0x7f09030c;
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv          = 0x7f09030d;
        public static final int netease_permissionkit_sdk__dialog_ui_rl             = 0x7f09030e;
        public static final int netease_permissionkit_sdk__dialog_ui_rootview       = 0x7f09030f;
        public static final int netease_permissionkit_sdk__divide_line              = 0x7f090310;
        public static final int netease_permissionkit_sdk__toast_content            = 0x7f090311;
        public static final int permission_02_selector                          = 0x7f090312;
        public static final int permission_btn_01_pressed                       = 0x7f090313;
        public static final int permission_btn_02_normal                        = 0x7f090314;
        public static final int permission_btn_02_pressed                       = 0x7f090315;
    }

    /**
     * 布局
     */
    public static final class layout {
        private layout() {}

        public static final int netease_permissionkit_sdk__dialog_ui                        = 0x7f0c00f2;
        public static final int netease_permissionkit_sdk__toast_layout                     = 0x7f0c00f3;
    }

    /**
     * 图片
     */
    public static final class drawable {
        private drawable() {}

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn              = 0x7f0802e3;
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn             = 0x7f0802e4;
        public static final int netease_permissionkit_sdk__permission_btn_01_normal        = 0x7f0802e5;
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed       = 0x7f0802e6;
        public static final int netease_permissionkit_sdk__permission_btn_02_normal        = 0x7f0802e7;
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed       = 0x7f0802e8;
        public static final int netease_permissionkit_sdk__permission_line                 = 0x7f0802e9;
        public static final int netease_permissionkit_sdk__permission_popup_bg             = 0x7f0802eb;
        public static final int netease_permissionkit_sdk__toast_background                = 0x7f0802ea;
    }

    /**
     * 字符串
     */
    public static final class string {
        private string() {}

        public static final int netease_permissionkit_sdk__cancel                 = 0x7f10021c;
        public static final int netease_permissionkit_sdk__continue               = 0x7f10021d;
        public static final int netease_permissionkit_sdk__goto_settings          = 0x7f10021e;
        public static final int netease_permissionkit_sdk__goto_settings_tip      = 0x7f10021f;
        public static final int netease_permissionkit_sdk__refuse_tip             = 0x7f100220;
    }
}
