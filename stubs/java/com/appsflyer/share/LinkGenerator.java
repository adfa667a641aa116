// Stand-in for the AppsFlyer SDK (attribution and in-app events): builds an invite OneLink from the template id and the parameters given, contacting nothing.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    /** The OneLink domain of this stand-in. */
    private static final String ONELINK_HOST = "onelink.example";

    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }

    private final Map<String, String> params = new LinkedHashMap<>();

    LinkGenerator(String mediaSource) {
        params.put("pid", mediaSource);
    }

    public LinkGenerator addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        params.put("c", campaign);
        return this;
    }

    public LinkGenerator setChannel(String channel) {
        params.put("af_channel", channel);
        return this;
    }

    /** Answers on the main thread: the link, or an error when no OneLink template id was set. */
    public void generateLink(Context context, final ResponseListener listener) {
        String templateId = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.ONELINK_ID);
        final String link;
        if (TextUtils.isEmpty(templateId)) {
            link = null;
        } else {
            // This stub builds the long link here from the fixed host, the template id and every
            // parameter, where the AppsFlyer SDK asks its servers for the link.
            Uri.Builder builder = new Uri.Builder().scheme("https").authority(ONELINK_HOST).appendPath(templateId);
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
            link = builder.build().toString();
        }
        Log.i("AppsFlyer", "generateLink " + link);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (link == null) {
                listener.onResponseError("OneLink template id is not set");
            } else {
                listener.onResponse(link);
            }
        });
    }
}
