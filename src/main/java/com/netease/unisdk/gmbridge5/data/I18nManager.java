/*
 * Builds the GM page's localized texts by resolving the app's string resources under a
 * configuration whose locale comes from a language tag, and keeps the result in one static slot.
 * loadData fills that slot from resources, setI18nInfo installs texts handed over from elsewhere,
 * and getI18nInfo returns whichever was stored last. The slot is volatile, so a write on one
 * thread is seen by readers on others. Each load builds a whole new I18nInfo and replaces the old
 * one rather than editing it in place.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.netease.unisdk.gmbridgelib.R;

import java.util.Locale;

/**
 * Loads the GM page's texts for a language ("en", "zh-TW", "pt_BR") from the app's resources.
 */
public final class I18nManager {
    private static volatile I18nInfo sInfo;

    private I18nManager() {
    }

    /** The texts of the last language loaded; null before any. */
    public static I18nInfo getI18nInfo() {
        return sInfo;
    }

    /** The texts handed to a GM page in its own process. */
    public static void setI18nInfo(I18nInfo info) {
        sInfo = info;
    }

    public static void loadData(Context context, String language) {
        // Works on a copy, so the app's own Resources keep their locale and only the derived
        // context below sees the change.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // A null or empty language keeps the device's current locale.
        if (!TextUtils.isEmpty(language)) {
            // Splits once, on the first '-' or '_': "zh-TW" gives language "zh" and country "TW",
            // "en" gives just "en", and "pt_BR_x" gives "pt" and "BR_x".
            String[] parts = language.split("[-_]", 2);
            config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        }
        Resources res = context.createConfigurationContext(config).getResources();
        I18nInfo info = new I18nInfo();
        // The array's first two items are the library and camera choices; an array with fewer than
        // two items throws here.
        String[] pick = res.getStringArray(R.array.uni_gm_img_pick_dlg_items);
        info.mASButtonTitleLibrary = pick[0];
        info.mASButtonTitleCamera = pick[1];
        info.mNeedCameraPermission = res.getString(R.string.uni_gm_need_camera_permission);
        info.mSetCameraPermissionInAppTip = res.getString(R.string.uni_gm_camera_permission_tip);
        info.mCameraPermissionInAppTip = res.getString(R.string.uni_gm_camera_permission_tip);
        info.mNeedStoragePermission = res.getString(R.string.uni_gm_need_storage_permission);
        info.mSetStoragePermissionInAppTip = res.getString(R.string.uni_gm_storage_permission_tip);
        info.mStoragePermissionInAppTip = res.getString(R.string.uni_gm_storage_permission_tip);
        info.mNeedRecordPermission = res.getString(R.string.uni_gm_need_record_permission);
        info.mSetRecordPermissionInAppTip = res.getString(R.string.uni_gm_record_tip);
        info.mRecordPermissionInAppTip = res.getString(R.string.uni_gm_record_tip);
        info.mFloatAlertOk = res.getString(R.string.uni_gm_permission_sure);
        info.mFloatAlertCancel = res.getString(R.string.uni_gm_permission_cancel);
        info.mOpenCameraFailTip = res.getString(R.string.uni_gm_open_camera_fail_tip);
        info.mSaveImageSuccessTip = res.getString(R.string.uni_gm_save_image_success_tip);
        info.mSaveImageFailTip = res.getString(R.string.uni_gm_save_image_fail_tip);
        info.mSaveImageTittle = res.getString(R.string.uni_gm_save_image_tittle);
        info.mSaveImageOk = res.getString(R.string.uni_gm_save_image_sure);
        info.mSaveImageCancel = res.getString(R.string.uni_gm_save_image_cancel);
        // Stored only after every field is set, so a reader never sees a half-filled I18nInfo.
        sInfo = info;
    }
}
