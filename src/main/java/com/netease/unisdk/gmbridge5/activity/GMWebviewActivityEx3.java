/*
 * Before the page is built, copies every setting the game process passed as intent extras into
 * this process: the static GmSettings fields, the NgLog debug flag and the I18nManager texts. Then
 * GMWebviewActivity.onCreate runs with them. The extra keys here must match the ones the sending
 * side writes; a key spelled differently is read as absent without any error.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;

/**
 * The GM page in its own process (GmSettings.GM_WEBVIEW_SINGLE_PROCESS on): the game's settings,
 * which that process does not share, come with the intent and are restored before the page is
 * built.
 */
public class GMWebviewActivityEx3 extends GMWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        // Int and boolean extras fall back to the value this process already holds, so a missing
        // key keeps the class default instead of zeroing it.
        GmSettings.ORIENTATION = in.getIntExtra("ORIENTATION", GmSettings.ORIENTATION);
        GmSettings.THEME_TRANSLUCENT = in.getIntExtra("THEME_TRANSLUCENT", GmSettings.THEME_TRANSLUCENT);
        GmSettings.CUTOUT_MODE_SHORT_EDGES = in.getIntExtra("CUTOUT_MODE_SHORT_EDGES", GmSettings.CUTOUT_MODE_SHORT_EDGES);
        GmSettings.CUTOUT_MARGIN = in.getIntExtra("CUTOUT_MARGIN", GmSettings.CUTOUT_MARGIN);
        // String extras have no fallback, so a key absent from the intent sets the setting to
        // null. The keys for the border color and the border flag drop the CUTOUT_ prefix of their
        // fields.
        GmSettings.CUTOUT_BLACK_BORDER_COLOR = in.getStringExtra("BLACK_BORDER_COLOR");
        GmSettings.WEBVIEW_BACKGROUND_COLOR = in.getStringExtra("WEBVIEW_BACKGROUND_COLOR");
        GmSettings.CUTOUT_BLACK_BORDER = in.getIntExtra("BLACK_BORDER", GmSettings.CUTOUT_BLACK_BORDER);
        GmSettings.ENABLE_UNISDK_PERMISSION_TIPS = in.getIntExtra("ENABLE_UNISDK_PERMISSION_TIPS", GmSettings.ENABLE_UNISDK_PERMISSION_TIPS);
        GmSettings.UNISDK_PERMISSION_TIPS = in.getStringExtra("UNISDK_PERMISSION_TIPS");
        GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS = in.getStringExtra("UNISDK_GM_PERMISSION_RECORD_TIPS");
        GmSettings.USERAGENT_CHANNEL = in.getStringExtra("USERAGENT_CHANNEL");
        GmSettings.USERAGENT_EXTEND = in.getStringExtra("USERAGENT_EXTEND");
        GmSettings.USERAGENT_UDID = in.getStringExtra("USERAGENT_UDID");
        GmSettings.USERAGENT_JF_GAME_ID = in.getStringExtra("USERAGENT_JF_GAME_ID");
        GmSettings.UNISDK_PERMISSION_TIPS2 = in.getStringExtra("UNISDK_PERMISSION_TIPS2");
        // These two reset to 0 when the extra is absent, rather than keeping the current value.
        GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = in.getIntExtra("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", 0);
        GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = in.getIntExtra("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", 0);
        GmSettings.GM_WEBVIEW_SINGLE_PROCESS = in.getIntExtra("GM_WEBVIEW_SINGLE_PROCESS", GmSettings.GM_WEBVIEW_SINGLE_PROCESS);
        NgLog.isDebug = in.getBooleanExtra("NGLOG_ISDEBUG", NgLog.isDebug);
        GmSettings.GM_SHOW_LOADING = in.getIntExtra("GM_SHOW_LOADING", GmSettings.GM_SHOW_LOADING);
        GmSettings.GM_USE_FONTS = in.getIntExtra("GM_USE_FONTS", GmSettings.GM_USE_FONTS);
        GmSettings.CAMERA_PERMISSION = in.getIntExtra("CAMERA_PERMISSION", GmSettings.CAMERA_PERMISSION);
        GmSettings.WEBVIEW_ORBIT_VERSION = in.getStringExtra("WEBVIEW_ORBIT_VERSION");
        GmSettings.IS_HAS_START_UP = in.getBooleanExtra("IS_HAS_START_UP", GmSettings.IS_HAS_START_UP);
        // The language texts travel as a Parcelable I18nInfo. Without one, I18nManager keeps
        // whatever it already holds.
        I18nInfo i18n = in.getParcelableExtra("GM_I18N_INFO");
        if (i18n != null) {
            I18nManager.setI18nInfo(i18n);
        }
        // super.onCreate comes only after every setting is restored, so anything it reads from
        // GmSettings or I18nManager already sees the game's values.
        super.onCreate(savedInstanceState);
    }
}
