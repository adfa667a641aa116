package com.netease.mpay.oversea.web;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge's native end. A page's script calls the app with
 * {@code alert(JSON.stringify({"method": name, "data": text}))}; onError also carries "code".
 */
class InjectedBridgeApi {
    private final Activity activity;
    private final Config config;
    private final InjectedJsInterface jsInterface;

    InjectedBridgeApi(Activity activity, Config config, InjectedJsInterface jsInterface) {
        this.activity = activity;
        this.config = config;
        this.jsInterface = jsInterface;
    }

    /** The values the bridge script is given: orientation and SDK version. */
    String getSdkConfig() {
        try {
            return new JSONObject().put("is_landscape", config.isLandscape).put("version_code", config.versionCode).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Runs the call an alert message carries; false when the message is no bridge call, or a token request that is not allowed. */
    boolean dispatch(String message, boolean tokenAllowed) {
        final JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            return false;
        }
        final String method = call.optString("method");
        final String data = call.optString("data");
        final Runnable action;
        switch (method) {
            case "alert": action = () -> jsInterface.alert(data); break;
            case "saveToClipboard": action = () -> jsInterface.saveToClipboard(data); break;
            case "screenShot": action = jsInterface::screenShot; break;
            case "closeWindow": action = jsInterface::closeWindow; break;
            case "openLinkInNativeBrowser": action = () -> jsInterface.openLinkInNativeBrowser(data); break;
            case "toast": action = () -> jsInterface.toast(data); break;
            case "saveMigrateCode": action = () -> jsInterface.saveMigrateCode(data); break;
            case "getSDKToken": if (!tokenAllowed) return false; action = jsInterface::getSDKToken; break;
            case "postMsgToNative": action = () -> jsInterface.postMsgToNative(data); break;
            case "onVerify": action = () -> jsInterface.onVerify(data); break;
            case "onUserLogin": action = () -> jsInterface.onUserLogin(data); break;
            case "onSetSpwd": action = () -> jsInterface.onSetSpwd(data); break;
            case "onPNLogin": action = () -> jsInterface.onPNLogin(data); break;
            case "onReady": action = jsInterface::onReady; break;
            case "onError": action = () -> jsInterface.onError(call.optInt("code"), data); break;
            default:
                return false;
        }
        Logger2.log("bridge call: " + method);
        activity.runOnUiThread(action);
        return true;
    }
}
