package com.netease.ntunisdk.order_assistant;

public final class R {
    private R() {}
    public static final class drawable {
        public static int order_assistant_toast_bg = 2131231519;

        public static int order_assistant_dialog_bg = 2131231516;

        public static int order_assistant_scrollbar_thumb = 2131231518;

        public static int order_assistant_btn_confirm_bg = 2131231515;

        public static int order_assistant_btn_cancel_bg = 2131231514;

        public static int order_assistant_icon_close_selector = 2131231517;

        public static int order_assistant_icon_close_normal = 2131231520;

        public static int order_assistant_icon_close_pressed = 2131231521;

        private drawable() {}
    }

    public static final class layout {
        public static int order_assistant_dialog_layout = 2131493115;

        public static int order_assistant_toast_layout = 2131493116;

        private layout() {}
    }

    public static final class id {
        public static int order_assistant_toast_text = 2131297082;

        public static int order_assistant_dialog_container = 2131297078;

        public static int order_assistant_dialog_title = 2131297081;

        public static int order_assistant_dialog_scroll = 2131297080;

        public static int order_assistant_dialog_content = 2131297079;

        public static int order_assistant_dialog_button_container = 2131297077;

        public static int order_assistant_dialog_btn_cancel = 2131297074;

        public static int order_assistant_dialog_btn_confirm = 2131297076;

        public static int order_assistant_dialog_btn_close = 2131297075;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int CCCTransparentActivityTheme = 2131821353;

        private style() {}
    }

    public static final class attr {
        public static int maxHeight = 2130969155;

        private attr() {}
    }

    public static final class styleable {

        public static int[] MaxHeightScrollView = {2130969155};
        /** <p>This symbol is the offset where the {@link com.netease.ntunisdk.order_assistant.R.attr#maxHeight}
        attribute's value can be found in the {@link #MaxHeightScrollView} array.
        */
        public static int MaxHeightScrollView_maxHeight = 0;

        private styleable() {}
    }

}
