/*
 * Bridges the Play asset-pack API to the game's JSON channel. onCreate creates the manager and
 * registers one state listener. extendFunc answers fetch and location requests by adding respCode
 * and respMsg to the request object itself. onDestroy unregisters the listener. Progress is not
 * tied to any request: every state change of any pack is pushed as its own message.
 */
package com.netease.ntunisdk.func;

import android.content.Context;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play asset packs: "fetchAssetPack" downloads the pack packName (its progress comes as
 * "onAssetPackStateUpdate"), "getAssetPackLocation" tells where its assets lie once it is there.
 */
public class FuncAssetPack implements FuncInterface {
    private static final String TAG = "SdkPlayCore AssetPack";
    private SdkBase sdk;
    private AssetPackManager manager;

    /**
     * One listener serves all packs. Each update builds a fresh JSON instead of reusing a request,
     * and it always carries respCode 0.
     */
    private final AssetPackStateUpdateListener listener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState state) {
            try {
                JSONObject json = new JSONObject().put("methodId", "onAssetPackStateUpdate")
                        .put("packName", state.name()).put("status", state.status())
                        .put("errorCode", state.errorCode()).put("bytesDownloaded", state.bytesDownloaded())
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
        // onCreate must run before extendFunc, because manager stays null until this line.
        manager = AssetPackManagerFactory.getInstance(context);
        manager.registerListener(listener);
    }

    @Override
    public void extendFunc(final JSONObject json) {
        String methodId = json.optString("methodId");
        // optString gives "" when packName is absent, so the Play call then gets an empty name.
        String pack = json.optString("packName");
        if ("fetchAssetPack".equals(methodId)) {
            // A failure answers respCode 1 with the exception's message; String.valueOf turns a
            // null message into "null".
            manager.fetch(Collections.singletonList(pack)).addOnCompleteListener(t -> FuncInterface.reply(sdk, json,
                    t.isSuccessful() ? 0 : 1, t.isSuccessful() ? "" : String.valueOf(t.getException().getMessage())));
        } else if ("getAssetPackLocation".equals(methodId)) {
            AssetPackLocation location = manager.getPackLocation(pack);
            // Play returns no location while the pack is not installed.
            if (location == null) {
                FuncInterface.reply(sdk, json, 1, "pack not installed");
                return;
            }
            try {
                json.put("assetsPath", location.assetsPath());
            } catch (JSONException e) {
                // The reply below still goes out with respCode 0, but without assetsPath.
                UniSdkUtils.w(TAG, "getAssetPackLocation: " + e);
            }
            FuncInterface.reply(sdk, json, 0, "");
        }
    }

    @Override
    public void onDestroy() {
        manager.unregisterListener(listener);
    }
}
