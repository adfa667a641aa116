/*
 * Runs one runtime permission request on its own activity screen and hands a yes/no answer back to
 * a PermissionCallback. request() parks the callback in a static SparseArray under its hash code,
 * then starts the screen with that id, the permission and an is_option flag. onCreate takes the
 * callback back out and either explains and asks, or goes to the denied path when a request was
 * already made and the system offers no rationale. A grant result, the retry dialog or a return
 * from the settings screen then reports to the callback and finishes the activity, and
 * retrySetting, kept in the saved state, marks that the retry was used.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.SettingsStore;
import com.netease.mpay.oversea.AccountBindState;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.SdkUtils;
import com.netease.mpay.oversea.UiUtils;
import com.netease.mpay.oversea.AccountInfoRequest;
import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.widget.ConfirmDialog;

public class LoadingPageHandler extends LoginHandler {
    /**
     * Callbacks cannot travel in an Intent, so they wait here keyed by hashCode until onCreate
     * removes them; two callbacks with equal hash codes share one slot and the later one replaces
     * the earlier.
     */
    private static SparseArray pendingCallbacks = new SparseArray();

    private String gameId;
    /**
     * Set when the retry button asks again; read by onResume and handlePermissionResult and saved
     * under RETRY_SETTING.
     */
    private boolean retrySetting = false;
    /**
     * True selects the general rationale and refuse texts, false the album ones; false also turns
     * a prior final denial into a dialog offering the app settings screen instead of an immediate
     * false.
     */
    private boolean isOption = false;
    private String rationaleMessage, retryMessage, refuseMessage, permission;
    private PermissionCallback callback;

    public LoadingPageHandler(Activity activity) {
        super(activity);
    }

    /**
     * Storage uses the general texts and, after a final denial, reports false at once.
     */
    public static void requestStorage(Activity activity, PermissionCallback callback) {
        request(activity, true, "android.permission.WRITE_EXTERNAL_STORAGE", callback);
    }

    /**
     * With a null callback no extras are added, so onCreate finds no permission name and finishes
     * at once with nobody to notify.
     */
    public static void request(Activity activity, boolean isOption, String permission, PermissionCallback callback) {
        Intent intent = new Intent();
        if (callback != null) {
            // Example: a callback whose hashCode is 42 is stored under 42, and the same 42 goes
            // into callback_id, which onCreate uses to look it up.
            pendingCallbacks.put(callback.hashCode(), callback);
            intent.putExtra("is_option", isOption);
            intent.putExtra("callback_id", callback.hashCode());
            intent.putExtra("permission", permission);
        }
        ActivityNavigator.startIntentWithLoginType(activity, 20, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the flag here, before checkPermissionState runs, lets a recreated screen start
        // with its retry state.
        if (savedInstanceState != null) {
            this.retrySetting = savedInstanceState.getBoolean("RETRY_SETTING", false);
         }
        Intent intent = this.activity.getIntent();
        int callbackId = intent.getIntExtra("callback_id", -1);
        if (callbackId != -1) {
            // The entry is removed as soon as it is read, so another onCreate with the same id
            // finds no callback and reports to nobody.
            this.callback = (PermissionCallback)pendingCallbacks.get(callbackId);
            pendingCallbacks.remove(callbackId);
        }
        this.gameId = SdkContext.getInstance().getGameId();
        // is_option defaults to true when the extra is absent.
        this.isOption = intent.getBooleanExtra("is_option", true);
        this.permission = intent.getStringExtra("permission");
        // Without a permission name there is nothing to ask, so the caller hears false and the
        // screen closes.
        if (TextUtils.isEmpty(this.permission)) {
            if (this.callback != null) {
                this.callback.onPermissionResult(false);
            }
            this.activity.finish();
        } else {
            checkPermissionState();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state == null) {
            return;
        }
        this.retrySetting = state.getBoolean("RETRY_SETTING", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        outState.putBoolean("RETRY_SETTING", this.retrySetting);
    }

    @Override
    public void onResume() {
        // Only after the retry dialog has been used, and when no result has closed the activity
        // yet, does a resume report the current permission state and close.
        if (!this.retrySetting || this.activity.isFinishing()) {
            return;
        }
        if (this.callback != null) {
            this.callback.onPermissionResult(SdkUtils.hasPermission(this.activity, this.permission));
        }
        this.activity.finish();
    }

    private void checkPermissionState() {
        // The rationale flag is false both before a first request and after the user has blocked
        // further prompts; the stored hasRequestPermission flag tells these two cases apart.
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, this.permission);
        Logger2.log("checkPermission:" + shouldShowRequestPermissionRationale + ", hasRequestPermission:" + SdkContext.getSettings().hasRequestPermission);
        // Asked before with no rationale offered means the system prompt will not appear again, so
        // the denied path runs instead of a request.
        if (SdkContext.getSettings().hasRequestPermission && !shouldShowRequestPermissionRationale) {
            handleDenied();

        } else {
            String resultMsg;
            String btnOk;
            // Both branches use the same confirm button; only the message differs.
            if (this.isOption) {
                resultMsg = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_rationale);
                btnOk = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_sure);
            } else {
                resultMsg = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_album);
                btnOk = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_sure);
            }
            this.rationaleMessage = resultMsg;
            ConfirmDialog.DialogBuilder.create(this.activity, resultMsg, btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Before asking, the settings store records forceLogin true with the current
                    // auto-login state, and hasRequestPermission copies it, so a later visit knows
                    // a request was already made.
                    AccountInfoRequest request = new AccountInfoRequest(activity, gameId);
                    SettingsStore store = request.getSettingsStore();
                    AccountBindState state = store.load();
                    state.autoLogin = SdkContext.getInstance().isAutoLoginEnabled();
                    state.forceLogin = true;
                    store.save(state);
                    SdkContext.getSettings().hasRequestPermission = state.forceLogin;
                    // The system prompt is shown only after the user confirms this explanation.
                    requestPermissionNow();
                }
            }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.log("onActivityResult:enter");
        // This is where the app settings screen opened by showRefuseDialog returns; the permission
        // is rechecked directly, whatever request and result codes arrive.
        if (SdkUtils.hasPermission(this.activity, this.permission)) {
            if (this.callback != null) {
                this.callback.onPermissionResult(true);
            }
        } else {
            if (this.isOption) {
                this.refuseMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_refuse);
            } else {
                this.refuseMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_album_refuse);
            }

            Toast.makeText(this.activity, this.refuseMessage, Toast.LENGTH_LONG).show();
            if (this.callback != null) {
                this.callback.onPermissionResult(false);
            }
        }
        this.activity.finish();
    }

    private void requestPermissionNow() {
        // 101 is the request code handlePermissionResult accepts; any other code counts as a
        // denial there.
        ActivityCompat.requestPermissions(this.activity, new String[]{this.permission}, 101);
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == 101) {
            // A null or empty array (an interrupted request) or a first result other than 0,
            // PackageManager.PERMISSION_GRANTED, counts as denied; only the first entry is checked
            // since one permission is requested.
            if ((grantResults == null) || (grantResults.length <= 0) || (grantResults[0] != 0)) {
                // Denial is final when the retry was already used, notifications are disabled in
                // SdkContext, or the system no longer offers a rationale; otherwise one retry
                // dialog is offered.
                if (retrySetting || (!SdkContext.getInstance().isNotifyEnabled()) || !ActivityCompat.shouldShowRequestPermissionRationale(this.activity, this.permission)) {
                    if (this.isOption) {
                        this.refuseMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_refuse);
                    } else {
                        this.refuseMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_album_refuse);
                    }
                    Toast.makeText(this.activity, this.refuseMessage, Toast.LENGTH_LONG).show();
                    if (this.callback != null) {
                        this.callback.onPermissionResult(false);
                    }
                    this.activity.finish();
                } else {
                    String resultMessage;
                    String btnRetry;
                    String btnCancel ;
                    if (this.isOption) {
                        resultMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_rationale);
                        btnCancel = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_cancel);
                        btnRetry = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_retry);
                    } else {
                        resultMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_album_retry);
                        btnCancel = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_cancel);
                        btnRetry = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_retry);
                    }
                    this.retryMessage = resultMessage;
                    // Retry asks again and sets retrySetting, so a second denial takes the final
                    // branch above; Cancel reports false and closes.
                    ConfirmDialog.DialogBuilder.create(this.activity, this.retryMessage, btnRetry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionNow();
                            retrySetting = true;
                        }
                    }, btnCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onPermissionResult(false);
                            }
                            activity.finish();
                        }
                    }).show();
                }
            } else {
                if (this.callback != null) {
                    this.callback.onPermissionResult(true);
                }
                this.activity.finish();
            }
        } else {
            // A result for any other request code is reported as a denial.
            if (this.callback != null) {
                this.callback.onPermissionResult(false);
            }
            this.activity.finish();
        }
    }

    /**
     * Reached only when the system will not prompt again: option requests fail at once, album
     * requests offer the settings screen.
     */
    private void handleDenied() {
        if (this.isOption) {
            finishWithDenied();
        } else {
            showRefuseDialog();
        }
    }

    private void showRefuseDialog() {
        this.refuseMessage = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__permission_album_refuse);
        String btnCancel = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_cancel);
        String btnSet = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_sure);
        ConfirmDialog.DialogBuilder.create(this.activity, this.refuseMessage, btnSet, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The settings screen opens with request code 102; its return lands in
                // onActivityResult, which rechecks the permission.
                UiUtils.openAppSettings(activity, 102);
            }
        }, btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPermissionResult(false);
                }
                activity.finish();
            }
        }).show();
    }

    private void finishWithDenied() {
        if (this.callback != null) {
            this.callback.onPermissionResult(false);
        }
        this.activity.finish();
    }

    /**
     * Receives true only when the permission was granted at the time the screen reports.
     */
    public interface PermissionCallback {
        void onPermissionResult(boolean result);
    }
}
