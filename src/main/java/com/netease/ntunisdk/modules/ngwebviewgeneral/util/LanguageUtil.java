/*
 * Builds localized texts for the webview's permission, camera and save-image dialogs and stores
 * them in public static String fields that other code reads after each call. init first sets
 * mTargetLocale from the params' language code and then fills the camera-fail and save-image
 * texts; getPermissionText fills the permission texts on demand for one request code. Each text is
 * looked up in Android string resources under mTargetLocale, or the context's own locale when it
 * is null. When getGmbridgeLauangeInfo() returns an object, its fields replace the resource texts,
 * and for permissions the SDK params can override again. All state is static and shared, so init
 * must run before the text getters for the target locale to apply.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.Locale;

public class LanguageUtil {
    private static final String TAG = "UniSDK LanguageUtil";

    /**
     * Null until initLanguageSettings succeeds. An empty language code or a null mapping returns
     * early without resetting it, so a value from an earlier init stays in force.
     */
    public static Locale mTargetLocale;

    /**
     * The locale is set first because each of the four getters below resolves resource strings
     * through getStringForLanguageCode, which reads mTargetLocale.
     */
    public static void init(Context context, WebviewParams webviewParams) {
        initLanguageSettings(webviewParams.getLanguageCode());
        getOpenCameraFailTipText(context, webviewParams);
        getSaveImageSuccessText(context, webviewParams);
        getSaveImageFailText(context, webviewParams);
        getSaveImageDialogText(context, webviewParams);
    }
    private static void initLanguageSettings(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            NgWebviewLog.e(TAG, "initLanguageSettings languageCode is null");
            return;
        }
        Locale targetLocale = null;
        String targetLanguageCode = languageCode;
        // StrUtil maps the SDK code to language and optional country parts. For example, if it
        // returns {"zh", "tw"}, the two-element branch builds Locale("zh", "TW"), with case
        // normalized below.
        String[] languageStrArr = StrUtil.uniSDKLanguageCodeToLocalCode(targetLanguageCode);
        if (languageStrArr == null) {
            NgWebviewLog.e(TAG, "initLanguageSettings languageStrArr is null");
            return;
        }
        if (languageStrArr.length == 2) {
            NgWebviewLog.d(TAG, "languageStrArr[0]: " + languageStrArr[0] + ", " + "languageStrArr[1]: " + languageStrArr[1]);
            targetLocale = new Locale(languageStrArr[0].toLowerCase(), languageStrArr[1].toUpperCase());
        } else {
            // Any length other than two uses only the first element, as a language-only locale.
            NgWebviewLog.d(TAG, "languageStrArr[0]: " + languageStrArr[0]);
            targetLocale = new Locale(languageStrArr[0].toLowerCase());
        }
        mTargetLocale = targetLocale;
    }
    /**
     * Output slots filled by the getters below and read by dialog code after each call; they stay
     * empty until the matching getter runs.
     */
    public static String msg = "";
    public static String settingTip = "";
    public static  String refuseTip = "";
    public static String sure = "";
    public static String cancel = "";
    public static String enablePermissionTip = "false";
    public static String saveImageTittle = "";
    public static String saveImageSure = "";
    public static String saveImageCancel = "";
    public static String saveImageSuccessTip = "";
    public static String saveImageFailTip = "";
    public static String cameraTip = "";

    // request codes: 327 camera, 329 storage, 330 record audio
    public static  void getPermissionText(Context con, int requestCode, WebviewParams webviewParams){
        switch (requestCode) {
            case 327:
                msg = getStringForLanguageCode(con, R.string.ng_wv_need_camera_permission);
                settingTip = getStringForLanguageCode(con, R.string.ng_wv_camera_permission_tip);
                break;
            case 329:
                msg = getStringForLanguageCode(con, R.string.ng_wv_storage_description);
                settingTip = getStringForLanguageCode(con, R.string.ng_wv_open_storage_tips);
                break;
            case 330:
                msg = getStringForLanguageCode(con, R.string.ng_wv_need_audio_permission);
                settingTip = getStringForLanguageCode(con, R.string.ng_wv_audio_permission_tip);
                break;
            default:
                msg = "";
                settingTip = "";
                break;
        }
        NgWebviewLog.d(TAG, "getPermissionReason--local msg: " + msg);
        NgWebviewLog.d(TAG, "getPermissionSettingTip--local msg: " + settingTip);
        // The confirm and cancel labels do not depend on the request code, so they are set for
        // every code, including unknown ones.
        sure = getStringForLanguageCode(con, R.string.ng_wv_continue);
        cancel = getStringForLanguageCode(con, R.string.ng_wv_cancel);

        // Bridge values are assigned as they are, replacing the resource texts for the same code
        // and the button labels.
        if(webviewParams.getGmbridgeLauangeInfo() != null){
            switch (requestCode) {
                case 327:
                    msg = webviewParams.getGmbridgeLauangeInfo().mNeedCameraPermission;
                    settingTip = webviewParams.getGmbridgeLauangeInfo().mSetCameraPermissionInAppTip;
                    refuseTip = webviewParams.getGmbridgeLauangeInfo().mCameraPermissionInAppTip;
                    break;
                case 329:
                    msg = webviewParams.getGmbridgeLauangeInfo().mNeedStoragePermission;
                    settingTip = webviewParams.getGmbridgeLauangeInfo().mSetStoragePermissionInAppTip;
                    refuseTip = webviewParams.getGmbridgeLauangeInfo().mStoragePermissionInAppTip;
                    break;
                case 330:
                    msg = webviewParams.getGmbridgeLauangeInfo().mNeedRecordPermission;
                    settingTip = webviewParams.getGmbridgeLauangeInfo().mSetRecordPermissionInAppTip;
                    refuseTip = webviewParams.getGmbridgeLauangeInfo().mRecordPermissionInAppTip;
                    break;
                default:
                    msg = "";
                    break;
            }
            NgWebviewLog.d(TAG, "getPermissionReason--file msg: " + msg);
            NgWebviewLog.d(TAG, "getPermissionSettingTip--file msg: " + settingTip);
            NgWebviewLog.d(TAG, "getPermissionRefuseTip--file msg: " + refuseTip);
            sure = webviewParams.getGmbridgeLauangeInfo().mFloatAlertOk;
            cancel = webviewParams.getGmbridgeLauangeInfo().mFloatAlertCancel;
        }
        // The plain tips override applies only to 327 and 329, so 330 keeps the text chosen above.
        if (!TextUtils.isEmpty(webviewParams.getPermissionTips())
                && (requestCode == 327
                || requestCode == 329)) {
            msg = webviewParams.getPermissionTips();
        }

        //优先使用SDK参数设置
        if (!TextUtils.isEmpty(webviewParams.getPermissionTipsOfRefuse())){
            // refuseTip is only written by the bridge branch or here; otherwise it keeps the value
            // from an earlier call.
            refuseTip = webviewParams.getPermissionTipsOfRefuse();
        }
    }

    /**
     * Bridge info takes precedence; the resource text is used only when no bridge info exists.
     */
    public static void getOpenCameraFailTipText(Context con, WebviewParams webviewParams) {
        if (webviewParams.getGmbridgeLauangeInfo() != null) {
            cameraTip = webviewParams.getGmbridgeLauangeInfo().mOpenCameraFailTip;
        } else {
            cameraTip = getStringForLanguageCode(con, R.string.ng_wv_open_camera_fail_tip);
        }
    }

    public static void getSaveImageSuccessText(Context con, WebviewParams webviewParams) {
        if (webviewParams.getGmbridgeLauangeInfo() != null) {
            saveImageSuccessTip = webviewParams.getGmbridgeLauangeInfo().mSaveImageSuccessTip;
        } else {
            saveImageSuccessTip = getStringForLanguageCode(con, R.string.uni_wv_save_image_success_tip);
        }
    }

    public static void getSaveImageFailText(Context con, WebviewParams webviewParams){
        if (webviewParams.getGmbridgeLauangeInfo() != null) {
            saveImageFailTip = webviewParams.getGmbridgeLauangeInfo().mSaveImageFailTip;
        } else {
            saveImageFailTip = getStringForLanguageCode(con, R.string.uni_wv_save_image_fail_tip);
        }
    }

    /**
     * The title and both button labels always come from the same source, so the dialog never mixes
     * bridge and resource texts.
     */
    public static  void getSaveImageDialogText(Context con, WebviewParams webviewParams){
        if (webviewParams.getGmbridgeLauangeInfo() != null) {
            saveImageTittle = webviewParams.getGmbridgeLauangeInfo().mSaveImageTittle;
            saveImageSure = webviewParams.getGmbridgeLauangeInfo().mSaveImageOk;
            saveImageCancel = webviewParams.getGmbridgeLauangeInfo().mSaveImageCancel;
        } else {
            saveImageTittle = getStringForLanguageCode(con, R.string.uni_wv_save_image_tittle);
            saveImageSure = getStringForLanguageCode(con, R.string.uni_wv_save_image_sure);
            saveImageCancel = getStringForLanguageCode(con, R.string.uni_wv_save_image_cancel);
        }
    }

    /**
     * Returns the resource text for id in mTargetLocale, or in the context's current locale when
     * that is null. Any exception from the lookup, such as an unknown id, is logged and yields an
     * empty string.
     */
    public static String getStringForLanguageCode(Context context, int id) {
        NgWebviewLog.d(TAG, "getStringForLanguageCode....");
        String languageStrResult = "";
        String languageStrOfLocal = "";
        String languageStrOfCustom = "";
        try {
            if (mTargetLocale == null) {
                languageStrOfLocal = context.getResources().getString(id);
                NgWebviewLog.d(TAG, "getStringForLanguageCode languageStrOfLocal: " + languageStrOfLocal);
                languageStrResult = languageStrOfLocal;
            } else {
                Resources resources = context.getResources();
                Configuration config = resources.getConfiguration();

                // From API 24, a separate configuration context resolves the string, leaving the
                // caller's context unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(mTargetLocale);
                    Context customContext = context.createConfigurationContext(config);
                    languageStrOfCustom = customContext.getResources().getString(id);
                } else {
                    // Before API 24, the shared Resources are updated in place, so later lookups
                    // through this context also use the target locale.
                    config.locale = mTargetLocale;
                    resources.updateConfiguration(config, resources.getDisplayMetrics());
                    languageStrOfCustom = context.getResources().getString(id);
                }
                NgWebviewLog.d(TAG, "getStringForLanguageCode languageStrOfCustom: " + languageStrOfCustom);
                languageStrResult = languageStrOfCustom;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "getStringForLanguage Exception: " + e.getMessage());
        }

        return languageStrResult;
    }
}
