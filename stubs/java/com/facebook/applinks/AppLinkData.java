// Stand-in for the Facebook core SDK (app links): the deferred app link of this install, which the ad click that led to it would give; with no ad service there is none.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;
    private JSONObject appLinkData;
    private Bundle argumentBundle;
    private String promotionCode;
    private String ref;
    private boolean autoAppLink;

    /**
     * Answers on the main thread. This install came from no ad click that a stand-in could know
     * of, so the answer is null, as it is on a device for an organic install.
     */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (!FacebookSdk.isFullyInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        Log.i("FacebookSdk", "fetchDeferredAppLinkData: none for this install");
        new Handler(Looper.getMainLooper()).post(() -> completionHandler.onDeferredAppLinkDataFetched(null));
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public JSONObject getAppLinkData() {
        return appLinkData;
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public String getRef() {
        return ref;
    }

    public boolean isAutoAppLink() {
        return autoAppLink;
    }
}
