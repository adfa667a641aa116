/*
 * Parses a channel user-id lookup response on the UI thread and copies its fields into SdkMgr
 * string properties. It reads the uid and gas token directly, and reads the access token, expiry
 * and refresh token from a Base64-encoded login JSON. A response with code 200 ends in
 * handleChannelSdkUidSuccess. An empty result, any other code, or a parse or decode exception ends
 * in handleChannelSdkUidFailure(10).
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

final class SdkBase$35$1 implements Runnable {
    final /* synthetic */ String val$result;
    final /* synthetic */ SdkBase$35 this$1;

    SdkBase$35$1(SdkBase$35 this$1, String str) {
        this.this$1 = this$1;
        this.val$result = str;
    }

    @Override
    public final void run() {
        // the result carries tokens, so only its size is logged
        UniSdkUtils.d("UniSDK Base", "handleChannelSdkUid result length:" + (this.val$result == null ? 0 : this.val$result.length()));
        // A null or empty result skips parsing and falls through to the failure call at the end of
        // run.
        if (!TextUtils.isEmpty(this.val$result)) {
            try {
                JSONObject jsonData = new JSONObject(this.val$result);
                // optInt returns 0 when "code" is missing or not numeric, so such responses are
                // treated as failures.
                if (200 == jsonData.optInt("code")) {
                    String sdkuid = jsonData.optString("sdkuid");
                    // Empty fields leave the existing property as it was rather than clearing it.
                    if (!TextUtils.isEmpty(sdkuid)) {
                        SdkMgr.getInst().setPropStr("UIN", sdkuid);
                    }
                    String gas_token = jsonData.optString("gas_token");
                    if (!TextUtils.isEmpty(gas_token)) {
                        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS_TOKEN", gas_token);
                    }
                    String unisdkLoginJson = jsonData.optString("unisdk_login_json");
                    if (!TextUtils.isEmpty(unisdkLoginJson)) {
                        // Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 JSON and
                        // passed to channelSpecialParams before the tokens are read.
                        unisdkLoginJson = new String(Base64.decode(unisdkLoginJson, 0), "UTF-8");
                        this.this$1.this$0.channelSpecialParams(unisdkLoginJson);
                        JSONObject channelJson = new JSONObject(unisdkLoginJson);
                        String strToken = channelJson.optString("access_token");
                        String expiresIn = channelJson.optString("expires_in");
                        String refreshToken = channelJson.optString("refresh_token");
                        UniSdkUtils.d("UniSDK Base", "access_token = " + (TextUtils.isEmpty(strToken) ? "" : "***") + ", expires_in = " + expiresIn + ", refresh_token=" + (TextUtils.isEmpty(refreshToken) ? "" : "***"));
                        if (!TextUtils.isEmpty(strToken)) {
                            SdkMgr.getInst().setPropStr("SESSION", strToken);
                        }
                        if (!TextUtils.isEmpty(expiresIn)) {
                            SdkMgr.getInst().setPropStr("TIMESTAMP", expiresIn);
                        }
                        if (!TextUtils.isEmpty(refreshToken)) {
                            SdkMgr.getInst().setPropStr("REFRESH_TOKEN", refreshToken);
                        }
                    }
                    // The success handler receives the original, still-encoded response string.
                    this.this$1.this$0.handleChannelSdkUidSuccess(this.val$result);
                    return;
                }
                this.this$1.this$0.handleChannelSdkUidFailure(10);
                return;
            } catch (Exception e) {
                UniSdkUtils.d("UniSDK Base", "channelSpecialParams exception:" + e.getMessage());
            }
        }
        this.this$1.this$0.handleChannelSdkUidFailure(10);
    }
}
