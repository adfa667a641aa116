package com.netease.ntunisdk.modules.ngwebviewgeneral;

/**
 * Helper class. Define a constant value of various resources.
 */
public final class R {
    private R() {}

    /**
     * Define clas stores a drawable resources
     */
    public static final class drawable {
        /**
         * The close button image
         */
        public static int unisdk_webview_close = 2131230925;
        /**
         * The reload button background selector
         */
        public static int unisdk_webview_reload_btn_selector = 2131231487;
        public static int ng_wv_c = 2131231489;
        public static int ng_wv_c_p = 2131231490;
        public static int ng_wv_c_s = 2131231476;
        public static int ng_wv_close_buttom = 2131231477;
        public static int ng_wv_drag_no_press = 2131231491;
        public static int ng_wv_drag_press = 2131231492;
        public static int ng_wv_drag_switch = 2131231478;
        public static int ng_wv_l_b = 2131231493;
        public static int ng_wv_l_b_p = 2131231494;
        public static int ng_wv_l_b_s = 2131231479;
        public static int ng_wv_l_q = 2131231495;
        public static int ng_wv_l_q_p = 2131231496;
        public static int ng_wv_l_q_s = 2131231480;
        public static int ng_wv_maxsize = 2131231481;
        public static int ng_wv_maxsize_no_press = 2131231497;
        public static int ng_wv_maxsize_press = 2131231498;
        public static int ng_wv_oj_close = 2131231499;
        public static int ng_wv_p_b = 2131231500;
        public static int ng_wv_p_b_d = 2131231501;
        public static int ng_wv_p_b_p = 2131231502;
        public static int ng_wv_p_b_s = 2131231482;
        public static int ng_wv_p_q = 2131231503;
        public static int ng_wv_p_q_d = 2131231504;
        public static int ng_wv_p_q_p = 2131231505;
        public static int ng_wv_p_q_s = 2131231483;
        public static int ng_wv_qst_close = 2131231506;
        public static int ng_wv_r = 2131231507;
        public static int ng_wv_r_p = 2131231508;
        public static int ng_wv_r_s = 2131231484;
        public static int ng_wv_restore = 2131231485;
        public static int ng_wv_restore_no_press = 2131231509;
        public static int ng_wv_restore_press = 2131231510;
        public static int ng_wv_rounded_bg = 2131231486;
        public static int ngwebview_close_button = 2131231488;
        public static int uni_wv_f_alert_dialog_bg = 2131231511;
        public static int unisdk_webview_reload = 2131231512;
        public static int unisdk_webview_reload_touch = 2131231513;

        private drawable() {}
    }

    /**
     * Define clas stores a strings resources
     */
    public static final class string {
        /**
         * To tell the user that loading failed.
         */
        public static int uni_wv_loading_error = 2131755592;
        /**
         * Loading text.
         */
        public static int uni_wv_loading = 2131755591;

        /**
         * To tell the user that opening the camera failed.
         */
        public static int ng_wv_open_camera_fail_tip = 2131755585;
        /**
         * To remind the user that the program need audio permission.
         */
        public static int ng_wv_need_audio_permission = 2131755583;

        /**
         * To remind the user that the program need camera permission.
         */
        public static int ng_wv_need_camera_permission = 2131755584;

        /**
         * The cancel button description text displayed in the dialog box
         */
        public static int ng_wv_cancel = 2131755581;

        /**
         * The continue button description text displayed in the dialog box
         */
        public static int ng_wv_continue = 2131755582;

        /**
         * The prompt text of the save picture dialog box
         */
        public static int uni_wv_save_image_tittle = 2131755597;

        /**
         * The text displayed on the cancel button of the save picture dialog box
         */
        public static int uni_wv_save_image_cancel = 2131755593;

        /**
         * The text displayed on the determine button of the save picture dialog box
         */
        public static int uni_wv_save_image_sure = 2131755596;

        /**
         * Save picture successfully
         */
        public static int uni_wv_save_image_success_tip = 2131755595;

        /**
         * Save image failed
         */
        public static int uni_wv_save_image_fail_tip = 2131755594;

        /**
         * Storage permission description
         */
        public static int ng_wv_storage_description = 2131755589;

        /**
         * Location permission description
         */
        public static int ng_wv_position_description = 2131755588;

        /**
         * To guide users to go to the settings to open the location service permissions
         */
        public static int ng_wv_open_position_tips = 2131755586;

        /**
         * To guide users to the settings to open the storage permissions
         */
        public static int ng_wv_open_storage_tips = 2131755587;

        /**
         * Audio permission tip
         */
        public static int ng_wv_audio_permission_tip = 2131755579;

        /**
         * Camera permission tip
         */
        public static int ng_wv_camera_permission_tip = 2131755580;

        /**
         * Alipay is not installed
         */
        public static int ng_wv_alipay_not_installed = 2131755577;

        /**
         * WeChat is not installed
         */
        public static int ng_wv_wechat_not_installed = 2131755590;

        /**
         * The target application is not installed
         */
        public static int ng_wv_app_not_installed = 2131755578;

        private string() {}
    }

    /**
     * Definition class preservation color value of resources.
     */
    public static final class color {
        public static int loading_blackgroud_black = 2131100019;
        public static int loading_text_white = 2131100020;

        /**
         * The text color of the main web page
         */
        public static int uni_wv_text_color = 2131100021;

        /**
         * The focused text color of the main web page
         */
        public static int uni_wv_text_focus_color = 2131100022;

        public static int unisdk_webview_black = 2131100023;
        public static int unisdk_webview_white = 2131100024;

        private color() {}
    }

    /**
     * Defining the dimension value resource
     */
    public static final class dimen {
        /**
         * The size of the loading view
         */
        public static int uni_wv_avloading_wh = 2131165942;

        /**
         * The height of the custom pop up dialog box
         */
        public static int uni_wv_f_confirm_dialog_height = 2131165943;

        /**
         * The width of the custom pop up dialog box
         */
        public static int uni_wv_f_confirm_dialog_width = 2131165944;

        /**
         * The height of the expand item line
         */
        public static int uni_wv_f_expand_item_line_height = 2131165945;

        /**
         * The width of the expand item line
         */
        public static int uni_wv_f_expand_item_line_width = 2131165946;

        /**
         * Extended item margin
         */
        public static int uni_wv_f_expand_item_margin = 2131165947;

        /**
         * The margin of the top navigation bar
         */
        public static int uni_wv_top_bar_margin = 2131165948;

        private dimen() {}
    }

    /**
     * Layout. The definition class of the resource
     */
    public static final class layout {
        public static int ng_wv_main_act = 2131493110;
        /**
         * Error page layout
         */
        public static int unisdk_webview_error = 2131493112;

        /**
         * Out jump dialog layout
         */
        public static int unisdk_webview_out_jump_dialog = 2131493113;

        /**
         * The layout of the embedded pdf file
         */
        public static int unisdk_webview_pdf = 2131493114;

        public static int unisdk_webview_confirm_dialog = 2131493111;

        public static int activity_uni_we_chat_pay = 2131493109;

        private layout() {}
    }

    /**
     * Array. The definition class of the resource
     */
    public static final class array {
        public static int ng_wv_img_pick_dlg_items = 2130903043;

        private array() {}
    }

    /**
     * The definition class of the resource id
     */
    public static final class id {
        /**
         * Top navigation bar
         */
        public static int top_navigation_bar = 2131297005;

        public static int right_navigation_bar = 2131296999;

        /**
         * All content of the loaded WebView page
         */
        public static int webview_Container = 2131297072;

        public static int wv_root_view = 2131297073;

        public static int flVideoContainer = 2131297053;

        /**
         * The reload icon
         */
        public static int unisdk_webview_icon_iv = 2131297069;

        /**
         * The reload text
         */
        public static int unisdk_webview_reload_text = 2131297071;

        /**
         * The reload button
         */
        public static int unisdk_webview_reload_btn = 2131297070;

        /**
         * The content view
         */
        public static int content_view = 2131296985;

        /**
         * The content view of the loading page
         */
        public static int loading_content_view = 2131297056;

        /**
         * Loading animation
         */
        public static int gif_loading = 2131297054;

        /**
         * The page loaded by the embedded pdf file
         */
        public static int pdfView = 2131297061;

        /**
         * The black border to the right edge of the screen
         */
        public static int black_border_right = 2131296979;

        /**
         * The black border to the top of the screen
         */
        public static int black_border_top = 2131296980;

        /**
         * Button to close the web page
         */
        public static int ngwebview_close = 2131297059;

        public static int bottom_layout = 2131296981;

        public static int main = 2131297057;

        /**
         * The loading text
         */
        public static int qst_loading_text = 2131297063;

        public static int qst_loading_view = 2131297064;

        public static int qst_loading_close = 2131297062;

        public static int oj_close = 2131297060;

        public static int qstn_close = 2131297065;

        // navigation bar buttons
        public static int r_back = 2131296995;
        public static int r_close = 2131296996;
        public static int r_forward = 2131296997;
        public static int r_refresh = 2131296998;
        public static int r_restore = 2131297066;
        public static int t_back = 2131297001;
        public static int t_close = 2131297002;
        public static int t_drag = 2131297067;
        public static int t_forward = 2131297003;
        public static int t_maxSize = 2131297068;
        public static int t_refresh = 2131297004;

        // confirm dialog and native progressbar
        public static int cancel_tv = 2131296982;
        public static int confirm1_tv = 2131296983;
        public static int confirm2_tv = 2131296984;
        public static int sure_tv = 2131297000;
        public static int native_progressBar = 2131297058;

        private id() {}
    }

    public static final class xml {
        public static int ngwebview_file_paths = 2131951629;

        private xml() {}
    }

    public static final class style {
        public static int uni_wv_dialog = 2131821352;

        public static int uni_ng_activity_theme = 2131821349;
        public static int uni_ng_activity_theme_no_translucent = 2131821350;

        public static int uni_ng_wechat_pay_activity_theme = 2131821351;

        private style() {}
    }
}
