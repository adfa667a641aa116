// Stand-in for the Facebook app-links library (facebook-applinks, not served): asks the Graph API through the served facebook-core for this install's deferred app link; where Facebook's servers are absent the library answers an error, and there is no link.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;
    private JSONObject appLinkData;

    /** Answers on the library's executor, null when the Graph API gives no link for this install. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (!FacebookSdk.isFullyInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        FacebookSdk.getExecutor().execute(() -> {
            GraphResponse response = GraphRequest.newPostRequest(null,
                    FacebookSdk.getApplicationId() + "/activities", new JSONObject(), null).executeAndWait();
            JSONObject answer = response.getError() == null ? response.getJSONObject() : null;
            AppLinkData data = null;
            if (answer != null && answer.has("target_url")) {
                data = new AppLinkData();
                data.appLinkData = answer;
                data.targetUri = Uri.parse(answer.optString("target_url"));
            } else if (response.getError() != null) {
                Log.i("FacebookSdk", "fetchDeferredAppLinkData: " + response.getError().getErrorMessage());
            }
            completionHandler.onDeferredAppLinkDataFetched(data);
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public JSONObject getAppLinkData() {
        return appLinkData;
    }

    public Bundle getArgumentBundle() {
        return null;
    }

    public String getPromotionCode() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public boolean isAutoAppLink() {
        return false;
    }
}
