/*
 * Process-wide static settings that GmBridge reads when it chooses and configures the webview.
 * Besides the constant VERSION, only CUTOUT_BLACK_BORDER has a starting value here; the rest start
 * as Java defaults (0, false, null) until assigned.
 */
package com.netease.unisdk.gmbridge5;

public class GmSettings {
    public static final String VERSION = "6.0.4";
    public static String GM_SCHEME_PFEFIX;
    // 即将打开客服时作为参数传入NGWebview
    public static String NGWEBVIEW_PARAM;
    // 是否直接打开NGWebview
    public static boolean IS_OPEN_BY_NGWEBVIEW;
    public static boolean IS_ENABLE_RTL;
    public static String WEBVIEW_ORBIT_VERSION;
    // 是否在客服打开时关闭感应器
    public static boolean IS_TURN_OFF_SENSOR;
    // 是否已经开始打开客服页面
    public static boolean IS_HAS_START_UP;

    /**
     * Only the value 1 suppresses the loading dialog; any other value shows it.
     */
    public static int DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN;
    public static int DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO;

    public static int ORIENTATION;
    public static int CAMERA_PERMISSION;
    /**
     * Nonzero selects the separate webview activity and an IPC binding. For NGWebView it is sent
     * inverted as isSingleProcess.
     */
    public static int GM_WEBVIEW_SINGLE_PROCESS;
    public static int GM_SHOW_LOADING;

    // 是否使用自定义字体
    public static int GM_USE_FONTS;
    public static int THEME_TRANSLUCENT;
    public static int CUTOUT_MARGIN;
    /**
     * The default 1 makes NGWebView receive isFullScreen "1"; setting 0 sends "2".
     */
    public static int CUTOUT_BLACK_BORDER = 1;
    public static int CUTOUT_MODE_SHORT_EDGES;
    public static String CUTOUT_BLACK_BORDER_COLOR;
    public static String WEBVIEW_BACKGROUND_COLOR;
    public static int WEBVIEW_BACKGROUND_IMAGE;
    // UA渠道号
    public static String USERAGENT_CHANNEL;
    // Gmbridge中的User-Agent游戏ID
    public static String USERAGENT_JF_GAME_ID;
    // Gmbridge中的User-Agent追加参数
    public static String USERAGENT_EXTEND;
    // Gmbridge中的User-Agent追加UDID
    public static String USERAGENT_UDID;
    // 是否开启通道权限提示窗
    public static int ENABLE_UNISDK_PERMISSION_TIPS;
    // Gmbridge中的通道权限提示窗文案
    public static String UNISDK_PERMISSION_TIPS;
    // Gmbridge中的拒绝权限提示窗文案
    public static String UNISDK_PERMISSION_TIPS2;
    // Gmbridge中的录音权限提示窗文案
    public static String UNISDK_GM_PERMISSION_RECORD_TIPS;
}
