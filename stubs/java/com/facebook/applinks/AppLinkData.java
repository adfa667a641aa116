// Stand-in for the Facebook app-links library (facebook-applinks, not served): asks the Graph server that the setting facebook.graph_url names (the stand-in server in the tests) for the deferred app link of facebook-core's app id; with no such setting there is no server to ask, and no link.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private Uri targetUri;
    private JSONObject appLinkData;

    /** Answers on the library's executor, null when the server gives no link (no target_url) for this app. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (!FacebookSdk.isFullyInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        final String graph = System.getProperty("facebook.graph_url");
        FacebookSdk.getExecutor().execute(() -> {
            JSONObject answer = null;
            if (graph != null) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            graph + "/" + FacebookSdk.getApplicationId() + "/activities").openConnection();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        StringBuilder body = new StringBuilder();
                        for (String line; (line = in.readLine()) != null; ) {
                            body.append(line);
                        }
                        answer = new JSONObject(body.toString());
                    }
                } catch (IOException | JSONException e) {
                    Log.i("FacebookSdk", "fetchDeferredAppLinkData: " + e);
                }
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
