/*
 * Bridges the Play in-app update API to the game's JSON channel. checkAppUpdate and startAppUpdate
 * both first fetch the update info and copy its fields into the request. A start then launches
 * Play's flow and parks the request in pending until onActivityResult answers it. The
 * install-state listener pushes download progress on its own, and onResume relaunches an immediate
 * flow that Play reports as still in progress.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app update: "checkAppUpdate" tells what Play offers, "startAppUpdate" (updateType 0 flexible,
 * 1 immediate) starts Play's update flow, "completeAppUpdate" installs a downloaded flexible
 * update. Download progress comes as "onInstallStateUpdated".
 */
public class FuncInAppUpdate implements FuncInterface {
    private static final String TAG = "SdkPlayCore Update";
    /**
     * This request code marks the results of Play's update screen in onActivityResult.
     */
    private static final int REQ_UPDATE = 0x5550;
    private SdkBase sdk;
    /**
     * Must be an Activity, because it is cast for startUpdateFlowForResult.
     */
    private Context context;
    private AppUpdateManager manager;
    /**
     * The startAppUpdate request that is waiting for its screen result. Only one is kept; a newer
     * start replaces it.
     */
    private JSONObject pending;

    /**
     * These messages carry respCode 0 and no request fields, so the game can match them only by
     * methodId.
     */
    private final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            try {
                JSONObject json = new JSONObject().put("methodId", "onInstallStateUpdated")
                        .put("installStatus", state.installStatus())
                        .put("bytesDownloaded", state.bytesDownloaded())
                        .put("totalBytesToDownload", state.totalBytesToDownload());
                FuncInterface.reply(sdk, json, 0, "");
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "onStateUpdate: " + e);
            }
        }
    };

    @Override
    public void onCreate(SdkBase sdk, Context context) {
        this.sdk = sdk;
        this.context = context;
        manager = AppUpdateManagerFactory.create(context);
        manager.registerListener(listener);
    }

    @Override
    public void extendFunc(final JSONObject json) {
        final String methodId = json.optString("methodId");
        if ("completeAppUpdate".equals(methodId)) {
            // A failure answers respCode 1 with the exception's string form.
            manager.completeUpdate().addOnCompleteListener(t -> FuncInterface.reply(sdk, json,
                    t.isSuccessful() ? 0 : 1, t.isSuccessful() ? "" : String.valueOf(t.getException())));
            return;
        }
        // Unknown methodIds are ignored without a reply.
        if (!"checkAppUpdate".equals(methodId) && !"startAppUpdate".equals(methodId)) {
            return;
        }
        manager.getAppUpdateInfo().addOnCompleteListener(t -> {
            if (!t.isSuccessful()) {
                UniSdkUtils.w(TAG, "getAppUpdateInfo: " + t.getException());
                FuncInterface.reply(sdk, json, 1, String.valueOf(t.getException()));
                return;
            }
            AppUpdateInfo info = t.getResult();
            try {
                json.put("updateAvailability", info.updateAvailability());
                json.put("availableVersionCode", info.availableVersionCode());
                json.put("installStatus", info.installStatus());
                if ("checkAppUpdate".equals(methodId)) {
                    json.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                    json.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                    FuncInterface.reply(sdk, json, 0, "");
                    return;
                }
                // updateType defaults to IMMEDIATE when absent. Example: updateType 0 with
                // UPDATE_AVAILABLE and flexible allowed starts the flow. If flexible is not
                // allowed, the reply is respCode 1.
                int type = json.optInt("updateType", AppUpdateType.IMMEDIATE);
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(type)) {
                    FuncInterface.reply(sdk, json, 1, "update not available");
                    return;
                }
                // Set before the flow starts so that onActivityResult can answer this request; on
                // success no reply is sent from here.
                pending = json;
                manager.startUpdateFlowForResult(info, (Activity) context, AppUpdateOptions.defaultOptions(type), REQ_UPDATE);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, methodId + ": " + e);
                FuncInterface.reply(sdk, json, 1, String.valueOf(e));
            }
        });
    }

    /** The user's answer to Play's update screen. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending check drops results that have no outstanding start, such as those from the
        // flow that onResume relaunches.
        if (requestCode == REQ_UPDATE && pending != null) {
            // RESULT_OK answers respCode 0, and any other result, such as RESULT_CANCELED, answers
            // respCode 1. respMsg holds the raw code either way.
            FuncInterface.reply(sdk, pending, resultCode == Activity.RESULT_OK ? 0 : 1, "resultCode " + resultCode);
            // Cleared so the same request is not answered twice.
            pending = null;
        }
    }

    /** An immediate update that was left running goes on when the game comes back. */
    @Override
    public void onResume() {
        // Only success is observed; a failed info fetch changes nothing and logs nothing.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    manager.startUpdateFlowForResult(info, (Activity) context,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQ_UPDATE);
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "resume update: " + e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        manager.unregisterListener(listener);
    }
}
