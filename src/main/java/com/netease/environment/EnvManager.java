/*
 * Runs the text-review library. initSDK stores the context and channel in SettingsStore, fills in
 * the default host when none was set, and queues the init-box fetch on the shared pool without
 * blocking the caller. Both review entry points share one path: when the "un" setting is on, the
 * text is normalized, and WordReplacer then runs on a worker for at most REVIEW_TIMEOUT_MS. A
 * review can run before the init box has answered, and then uses whatever settings and patterns
 * were stored before.
 */
package com.netease.environment;

import android.content.Context;
import android.text.TextUtils;

import com.netease.environment.http.HttpUtils;
import com.netease.environment.patterns.PatternLoader;
import com.netease.environment.settings.ExceptionReporter;
import com.netease.environment.settings.InitBoxUrl;
import com.netease.environment.settings.SettingsStore;
import com.netease.environment.textfilter.WordReplacer;
import com.netease.environment.utils.Log2;
import com.netease.environment.utils.ResultFactory;
import com.netease.environment.utils.TextNormalizer;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Entry of the text-review library. initSDK fetches the settings and review patterns from the
 * init box of the channel; the reviews mask what the patterns match and answer with the
 * ResultFactory JSON.
 */
public class EnvManager {

    private static final String TAG = "EnvManager";
    /** The init box host unless SettingsStore.setHost named another before initSDK. */
    private static final String DEFAULT_HOST = "environment.example";
    /**
     * A review waits at most this long, 2000 ms, for its worker before it answers with the
     * time-out result.
     */
    private static final long REVIEW_TIMEOUT_MS = 2000;

    /**
     * Cached pool shared by the init-box fetch and the review workers; idle threads are reused and
     * a new one starts when all are busy, so reviews never queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void initSDK(Context context, String clientId, String clientKey, String channel) {
        SettingsStore.setAppContext(context);
        SettingsStore.setChannel(channel);
        if (TextUtils.isEmpty(SettingsStore.getHost())) {
            SettingsStore.setHost(DEFAULT_HOST);
        }
        // Returns at once, so a review made right after initSDK may still see the settings and
        // patterns stored by an earlier run.
        EXECUTOR.execute(() -> fetchInitBox(clientId, clientKey));
    }

    public static void enableLog(boolean enable) {
        Log2.setEnabled(enable);
    }

    public static String reviewNicknameV2(String nickname) {
        return review(nickname);
    }

    public static String reviewWordsV2(String userName, String words, String uid) {
        // userName and uid only reach the debug log; the result depends on the words alone.
        Log2.debug(TAG, "review words of " + userName + " (" + uid + ")");
        return review(words);
    }

    /**
     * The patterns run on the normalized text on a worker thread; past the time limit the worker
     * is interrupted, which WordReplacer checks, and a time-out result is returned.
     */
    private static String review(String text) {
        final Context context = SettingsStore.getAppContext();
        // WordReplacer gets both the original text and the copy the patterns run on;
        // TextNormalizer keeps their positions aligned, as WordReplacer requires. With the setting
        // off, both are the same string.
        final String formatted = SettingsStore.isUnEnabled() ? TextNormalizer.normalize(text) : text;
        Future<String> task = EXECUTOR.submit(() -> WordReplacer.replaceWords(context, text, formatted));
        try {
            return task.get(REVIEW_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker so WordReplacer can stop early; the caller
            // already has its answer either way.
            task.cancel(true);
            return ResultFactory.build(100, "time out", "-1", "R_7");
        } catch (Exception e) {
            ExceptionReporter.report(e, "review");
            return ResultFactory.build(e, "R_8");
        }
    }

    /**
     * Posts the client's id and key to the init box and takes the settings and patterns of its
     * answer; without an answer the stored ones stay in force.
     */
    private static void fetchInitBox(String clientId, String clientKey) {
        try {
            String version = SettingsStore.getVersion();
            // A null stored version is sent as an empty value, so that encode is never passed
            // null.
            String body = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&client_key=" + URLEncoder.encode(clientKey, "UTF-8")
                    + "&version=" + URLEncoder.encode(version == null ? "" : version, "UTF-8");
            String response = HttpUtils.post(InitBoxUrl.getInitBoxUrl(), body);
            Log2.debug(TAG, "init box: " + response);
            // A missing answer leaves the settings, patterns, version and update time untouched.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            JSONObject json = new JSONObject(response);
            JSONObject settings = json.optJSONObject("settings");
            if (settings != null) {
                // Each setting changes only when the answer names it. A key of the wrong type
                // throws, and the catch below then skips every step after it.
                if (settings.has("un")) SettingsStore.setUnEnabled(settings.getBoolean("un"));
                if (settings.has("rstr")) SettingsStore.setReplacementText(settings.getString("rstr"));
            }
            JSONObject patterns = json.optJSONObject("patterns");
            if (patterns != null) {
                // Saving drops PatternLoader's compiled cache, so the next review compiles the new
                // set.
                PatternLoader.savePatterns(SettingsStore.getAppContext(), patterns);
            }
            // Version and update time are written even when the answer carried no settings or
            // patterns.
            SettingsStore.setVersion(json.optString("version"));
            SettingsStore.setLastUpdateTime(System.currentTimeMillis());
        } catch (Exception e) {
            ExceptionReporter.report(e, "init");
        }
    }
}
