/*
 * Resolves string resources by name, shows a two-button dialog, and reports denied permissions.
 * showFailureHint is the main path. From API level 23 on, it can toast a deny hint and collects
 * the permissions still not granted. If a Handler is given, it posts a JSON report of them to the
 * SDK's extendFuncCall. Two static flags remember whether the Alerter class can be loaded, so that
 * check runs only once.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.sharecompat.Alerter;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class ScrPermissionUtil
{
    private static boolean sHasCheckAlter;
    private static boolean sHasAlter;
    
    /**
     * getIdentifier returns 0 when no string resource has that name.
     */
    private static int getStringId(Context context, String strName) {
        return context.getResources().getIdentifier(strName, "string", context.getPackageName());
    }
    
    
    public static String getString(Context context, String strName) {
        int id = getStringId(context, strName);
        // A missing resource yields an empty string instead of an exception.
        if (id <= 0)
        {
            return "";
        }
        else {
            return context.getString(id);
        }
    }
    
    private static String getString(Context context, int resId) {
        return context.getString(resId);
    }
    
    private static void showDialog(Activity activity, String msg, String txtLeft, String txtRight, DialogInterface.OnClickListener leftAction,
                            DialogInterface.OnClickListener rightAction) {
        // check once whether the base Alerter is available
        if (!sHasCheckAlter) {
            try {
                Class.forName("com.netease.ntunisdk.sharecompat.Alerter");
                sHasAlter = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            sHasCheckAlter = true;
        }
        if (sHasAlter) {
            final Alerter alerter = new Alerter(activity);
            alerter.showDialog(null, msg, txtLeft, leftAction, txtRight, rightAction, null);
        } else {
            // The left action becomes the positive button and the right action the neutral button.
            AlertDialog dlg = new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(txtLeft, leftAction).
                    setNeutralButton(txtRight, rightAction).create();
            dlg.show();
        }
    }
    
    interface OnDenyCallback { void onDeny(); }

    static void showFailureHint(final Activity activity, final Handler handler, final String channel, final String... permissions) {
        // checkSelfPermission and shouldShowRequestPermissionRationale on Activity need API level
        // 23, so older devices get no hint and no report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean ui = SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_UI");
        if (ui)
        {
            // true if any denied permission is marked "don't ask again"
            boolean dialogDontAsk = false;
            for (String perm : permissions)
            {
                int res = activity.checkSelfPermission(perm);
                // A denied permission with rationale false is read as "don't ask again", and the
                // loop stops at the first one. E.g. two denied permissions where only the second
                // has rationale false still pick the deny_more message.
                dialogDontAsk = (res != PackageManager.PERMISSION_GRANTED) && !activity.shouldShowRequestPermissionRationale(perm);
                if (dialogDontAsk)
                {
                    break;
                }
            }
            if (dialogDontAsk) {
                String msg = ScrPermissionUtil.getString(activity, "unisdk_scr_permission_deny_more");
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else {
                String msg = getString(activity, "unisdk_scr_permission_deny");
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }

        // Denied permissions are collected even when the UI feature is off; the HashSet drops
        // duplicates and does not keep the argument order.
        final HashSet<String> denys = new HashSet<String>();
        for (String perm : permissions) {
            int res = activity.checkSelfPermission(perm);
            if (res != PackageManager.PERMISSION_GRANTED) {
                denys.add(perm);
            }
        }

        // Without a Handler the toast may still have shown, but nothing is reported.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkBase sdkMgr = (SdkBase) SdkMgr.getInst();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.putOpt("channel", channel);
                        jsonObject.putOpt("methodId", "uniSDKPermissionDenied");
                        JSONArray denysJsonArray = new JSONArray();
                        JSONArray dontAskAgainJsonArray = new JSONArray();
                        // The two arrays are filled in step, so index i of dontAskAgain belongs to
                        // index i of permissions. The rationale is read again when the runnable
                        // runs, not when the permission was checked.
                        for (String perm : denys) {
                            denysJsonArray.put(perm);
                            //noinspection ConstantConditions
                            dontAskAgainJsonArray.put(!activity.shouldShowRequestPermissionRationale(perm));
                        }
                        jsonObject.putOpt("permissions", denysJsonArray);
                        jsonObject.putOpt("dontAskAgain", dontAskAgainJsonArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sdkMgr.extendFuncCall(jsonObject.toString());
                } catch (Throwable e) {
                    if (UniSdkUtils.isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
