/*
 * Receives the TikTok SDK's callback intent and reports share outcomes to the unisdk base object.
 * onCreate builds the open API and hands it the launching intent, with this activity as handler.
 * The SDK then reports back through onReq, onResp or onErrorIntent. onResp and onErrorIntent both
 * close the activity, so it never stays on screen after a callback.
 */
package com.netease.newspikeme.tiktokapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.bytedance.sdk.open.tiktok.share.Share;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

public class TikTokEntryActivity extends Activity implements IApiEventHandler {

	private TikTokOpenApi ttOpenApi;
	private SdkBase base;
	public static final String TAG = "TikTokEntryActivity";
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UniSdkUtils.d(TAG, "BdEntryActivity init!");
		// The instance is fetched here, but each branch in onResp fetches it again before
		// reporting, so onResp does not rely on this assignment.
		base = (SdkBase)SdkMgr.getInst();
        ttOpenApi = TikTokOpenApiFactory.create(this);
        // Must come after the API is created; any of the handler callbacks below may run as a
        // result of this call.
        ttOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    	
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 4: share response
        if (baseResp.getType() == 4) {
            // The cast is valid only because type 4 was checked first; another response type cast
            // to Share.Response would throw ClassCastException.
            Share.Response response = (Share.Response) baseResp;
            UniSdkUtils.d(TAG, " " +
                    "code：" + response.errorCode +
                    "suberrorcode: " + response.subErrorCode +
                    "msg：" + response.errorMsg);

            // Only 0 reports success; -1 (failure), -2 (cancel) and any other code all call
            // shareFinished(false), and the branches differ only in their log text.
            switch(baseResp.errorCode){
				case 0:
					UniSdkUtils.d(TAG, "share success!");
					base = (SdkBase)SdkMgr.getInst();
					base.shareFinished(true);
					break;
				case -1:
					UniSdkUtils.d(TAG, "share failed!");
					base = (SdkBase)SdkMgr.getInst();
					base.shareFinished(false);
					break;
				case -2:
					UniSdkUtils.d(TAG, "share cancel!");
					base = (SdkBase)SdkMgr.getInst();
					base.shareFinished(false);
					break;
				default:
					UniSdkUtils.d(TAG, "share failed!");
					base = (SdkBase)SdkMgr.getInst();
					base.shareFinished(false);
					break;
			}
        }
        // Reached for every response type, including ones that are not share responses, which
        // finish without calling shareFinished.
        finish();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // A malformed callback intent closes the activity without calling shareFinished, so no
        // share result is reported for it.
        finish();
    }
}
