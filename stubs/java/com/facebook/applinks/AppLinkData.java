// Stand-in for the Facebook app-links library (facebook-applinks is served only at 16.0.0, not beside the facebook-core 17.0.0 in use): asks the Graph API through the served facebook-core (whose domain the tests point at the stand-in server) for this install's deferred app link, and answers from the link it gets.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.Iterator;

import org.json.JSONObject;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;
    private JSONObject appLinkData;

    /** Answers on the library's executor, null when the Graph API gives no link (no target_url) for this install. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (!FacebookSdk.isFullyInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        FacebookSdk.getExecutor().execute(() -> {
            // This stub posts an empty body, where Facebook's library sends the deferred app link
            // event with the device's advertising fields.
            GraphResponse response = GraphRequest.newPostRequest(null,
                    FacebookSdk.getApplicationId() + "/activities", new JSONObject(), null).executeAndWait();
            JSONObject answer = response.getError() == null ? response.getJSONObject() : null;
            if (response.getError() != null) {
                Log.i("FacebookSdk", "fetchDeferredAppLinkData: " + response.getError().getErrorMessage());
            }
            AppLinkData data = null;
            if (answer != null && answer.has("target_url")) {
                data = new AppLinkData();
                data.appLinkData = answer;
                data.targetUri = Uri.parse(answer.optString("target_url"));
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

    /** The link's arguments (its "arguments" object), null when it has none. */
    public Bundle getArgumentBundle() {
        JSONObject args = appLinkData.optJSONObject("arguments");
        if (args == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, args.optString(key));
        }
        return bundle;
    }

    public String getPromotionCode() {
        return appLinkData.optString("promotion_code", null);
    }

    public String getRef() {
        return appLinkData.optString("ref", null);
    }

    public boolean isAutoAppLink() {
        return appLinkData.optBoolean("is_auto_app_link");
    }
}
