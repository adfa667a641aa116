/*
 * Manages the overlay-permission prompt and the floating button service. shouldReqPermission loads
 * a saved state (0 unasked, 1 agreed, 2 rejected) and must run before reqPermission, whose buttons
 * write it; agreeing opens the system overlay settings and the callback fires when
 * onActivityResult gets the matching request code, while rejecting fires it at once. startSingle
 * and stop drive FloatingButtonService through a static Intent, so a second start is skipped until
 * stop.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.sharecompat.Alerter;
import com.netease.ntunisdk.sharecompat.LanguageUtil;

import java.util.Locale;

class FloatingButtonUtil {

    private static final String TAG = "FloatingButtonUtil";

    /**
     * Masked to the low 16 bits, keeping the request code within 0..65535.
     */
    private final static int REQ_CODE = Math.abs(-1867025638) & 0xffff;

    private final static int STATE_AGREE = 1;

    private final static int STATE_NULL = 0;

    private final static int STATE_REJECT = 2;

    /**
     * Static, so a later reqPermission call replaces an earlier callback.
     */
    private static Callback sCallback;

    private static Intent sIntent;

    /**
     * Set lazily by shouldReqPermission; the dialog handlers use it without a null check, inside
     * try.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Below API 23 there is no runtime overlay grant to check, so this returns true.
     */
    static boolean canShowFloatBtn(Context con) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(con);
        }
        return true;
    }

    /**
     * True only when the manifest requests SYSTEM_ALERT_WINDOW and isOppoR9s is false; a lookup
     * error gives false.
     */
    static boolean hasFloatingPermission(Context con) {
        try {
            PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return false;
            }
            else {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                for (String permission : requestedPermissions) {
                    if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                        return !(FloatingButtonUtil.isOppoR9s());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looks up by resource name in the context's package; a missing name yields 0, which getString
     * rejects with an exception.
     */
    private static int getStringId(Context con, String target) {
        return con.getResources().getIdentifier(target, "string", con.getPackageName());
    }

    private static boolean isOppoR9s() {
        return Build.MODEL.toLowerCase(Locale.ROOT).contains("r9s") && "OPPO".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Only the agree path reaches the callback here, so the host must forward its activity results
     * to this method.
     */
    static void onActivityResult(int reqCode) {
        if (REQ_CODE == reqCode) {
            Callback callback = FloatingButtonUtil.sCallback;
            if (callback != null) {
                callback.done();
            }
        }
    }

    static void reqPermission(Activity activity, Callback callback) {
        String languageText;
        FloatingButtonUtil.sCallback = callback;
        Context finalConfigurationContext = activity;
        // From API 17, a non-empty mapped LANGUAGE_CODE builds a context in that locale, so the
        // three dialog strings use the configured language instead of the device's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            languageText = LanguageUtil.languageMap(SdkMgr.getInst().getPropStr("LANGUAGE_CODE", ""));
            if (!TextUtils.isEmpty(languageText)) {
                Configuration localeTemp = new Configuration(finalConfigurationContext.getResources().getConfiguration());
                localeTemp.setLocale(LanguageUtil.createLocal(languageText));
                finalConfigurationContext = activity.createConfigurationContext(localeTemp);
            }
        }
        Alerter alerter = new Alerter(activity);
        if (LanguageUtil.isAr(finalConfigurationContext) || SdkMgr.getInst().getPropInt("ENABLE_RTL", 0) != 0) {
            alerter.setRTL();
        }
        alerter.showDialog(null, finalConfigurationContext.getString(FloatingButtonUtil.getStringId(activity, "unishare_compat_float_message")), finalConfigurationContext.getString(FloatingButtonUtil.getStringId(activity, "unishare_compat_float_agree")), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // commit writes synchronously, so the state is stored before the settings
                    // screen opens.
                    FloatingButtonUtil.sharedPreferences.edit().putInt("state", STATE_AGREE).commit();
                    activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), FloatingButtonUtil.REQ_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, finalConfigurationContext.getString(FloatingButtonUtil.getStringId(activity, "unishare_compat_float_reject")), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Once stored, shouldReqPermission returns false and the prompt is not offered
                    // again.
                    FloatingButtonUtil.sharedPreferences.edit().putInt("state", STATE_REJECT).commit();
                    if (FloatingButtonUtil.sCallback != null) {
                        FloatingButtonUtil.sCallback.done();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    static boolean shouldReqPermission(Context con) {
        if (FloatingButtonUtil.sharedPreferences == null) {
            FloatingButtonUtil.sharedPreferences = con.getSharedPreferences("FloatingButtonUtil", Context.MODE_PRIVATE);
        }
        // Only a state never answered asks again; either saved answer suppresses later prompts.
        return FloatingButtonUtil.sharedPreferences.getInt("state", STATE_NULL) == STATE_NULL;
    }

    static void stop(Context con) {
        if (FloatingButtonUtil.sIntent != null) {
            con.stopService(FloatingButtonUtil.sIntent);
            FloatingButtonUtil.sIntent = null;
        }
    }

    static void startSingle(Context con) {
        // Needs the overlay grant; a call while sIntent is set is ignored.
        if (FloatingButtonUtil.canShowFloatBtn(con) && FloatingButtonUtil.sIntent == null) {
            FloatingButtonUtil.sIntent = new Intent(con, FloatingButtonService.class);
            con.startService(FloatingButtonUtil.sIntent);
        }
    }

    interface Callback {

        void done();
    }
}
