package com.netease.ntunisdk.catchdcreenshot;

public final class R {
    private R() {
    }

    public static final class string {
        public static int unisdk_scr_permission_deny = 2131755454;
        public static int unisdk_scr_permission_deny_dialog_pos_btn = 2131755455;
        public static int unisdk_scr_permission_deny_more = 2131755456;
        public static int unisdk_scr_permission_message = 2131755457;
        public static int unisdk_scr_permission_tips = 2131755458;

        private string() {
        }
    }
}
