/*
 * Records analytics events and client logs, uploads them, and tracks clicks on views, activities
 * and dialogs. Everything is keyed by one appKey and libTag pair. init must run first: until it
 * sets context, isDisabled is true and logEvent and saveClientLog drop their input, while
 * updateConfig only stores options. Events are built on the caller's thread from shared state
 * (basicEventInfo, currentTransactionId). save then hands them to the single worker, which adds
 * device fields, stores them and starts the upload alarm in submission order.
 */
package com.netease.mcount;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.netease.mcount.autotrack.ActivityPageTracker;
import com.netease.mcount.autotrack.ClickListenerHooker;
import com.netease.mcount.autotrack.ViewTrackHelper;
import com.netease.mcount.clientlog.ClientLogAlarmer;
import com.netease.mcount.clientlog.ClientLogAssetCache;
import com.netease.mcount.clientlog.ClientLogConfigs;
import com.netease.mcount.clientlog.ClientLogEventListener;
import com.netease.mcount.clientlog.ClientLogUploader;
import com.netease.mcount.drpf.DRPFConfig;
import com.netease.mcount.model.ClientEvent;
import com.netease.mcount.net.HttpFacade;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.server.task.ConfigTask;
import com.netease.mcount.storage.PrefsStore;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.DeviceInfoCache;
import com.netease.mcount.util.DeviceUtils;
import com.netease.mcount.util.SdkClientLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCount sdk 入口: keeps events in the local database (ClientLogUploader), uploads them in batches
 * on the alarmer (EventBatchTask), fetches the server config (ConfigTask), starts DRPF and the
 * click auto-tracker. Database and network work run on one worker thread, in call order.
 */
public class MCountAgent {
    /**
     * Key pair for the main instance; every config, cache and alarmer lookup below uses appKey and
     * libTag.
     */
    private static final String MAIN_APP_KEY = "netease_mcount";
    private static final String MAIN_LIB_TAG = "mcount";
    /**
     * volatile so the double-checked locking in getMainInst never hands out a partly built
     * instance.
     */
    private static volatile MCountAgent mainInst;

    private final String appKey;
    private final String libTag;
    /**
     * One thread runs tasks in submit order, so init's config fetch is queued ahead of its
     * upload-start task and each event's storage.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until init; isDisabled and updateConfig read this volatile field from any thread to
     * tell whether setup ran.
     */
    private volatile Context context;
    private volatile ClientLogEventListener clientLogEventListener;
    /**
     * Replaced wholesale by setBasicEventInfoMap, never mutated, so logEvent copies a map no other
     * call is changing.
     */
    private volatile Map basicEventInfo = new HashMap();
    /**
     * When null, events carry no transaction_id key.
     */
    private volatile String currentTransactionId;
    private ViewTrackHelper viewTrackHelper;
    /**
     * Holds the last non-empty name across updateConfig calls, so an update without a name reloads
     * the previous asset.
     */
    private String mapFileName;

    private MCountAgent(String appKey, String libTag) {
        this.appKey = appKey;
        this.libTag = libTag;
    }

    public static MCountAgent getMainInst() {
        if (mainInst == null) {
            synchronized (MCountAgent.class) {
                if (mainInst == null) {
                    mainInst = new MCountAgent(MAIN_APP_KEY, MAIN_LIB_TAG);
                }
            }
        }
        return mainInst;
    }

    public static void setDebugMode(boolean enable) {
        ClientLogConfigs.setDebugMode(enable);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getLibTag() {
        return libTag;
    }

    private ClientLogConfigs configs() {
        return ClientLogConfigs.getInstance(appKey, libTag);
    }

    /**
     * Only the first call sets up; later calls only update the config. The config may be null.
     */
    public void init(Context context, MCountConfig config) {
        // The check and set are atomic: of concurrent callers, exactly one sees null and does the
        // one-time setup; the rest only update the config.
        synchronized (this) {
            if (this.context != null) {
                updateConfig(config);
                return;
            }
            // Prefers the application context so the agent does not keep an Activity; falls back
            // to the given context when none is returned.
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }
        DebugLog.init(this.context);
        HttpFacade.init(this.context, SdkClientLog.getClientLogUrl());
        DRPFAgent.getInst().init(this.context);
        viewTrackHelper = new ViewTrackHelper(appKey, libTag);
        viewTrackHelper.setClickListener(new ViewClickListener() {
            @Override
            public void onViewClicked(String pageName, String clickName, Map trackProperties) {
                // trackProperties go in first, so page_name and button_name replace any same keys
                // it holds.
                HashMap eventData = new HashMap();
                if (trackProperties != null) {
                    eventData.putAll(trackProperties);
                }
                eventData.put("page_name", pageName);
                eventData.put("button_name", clickName);
                logEvent(MCountAgent.this.context, "click", eventData);
            }
        });
        // Activity pages are tracked automatically only when the kept context is an Application.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(
                    new ActivityPageTracker(appKey, libTag, viewTrackHelper));
        }
        // context is set now, so this queues the asset reload and server config fetch before the
        // upload task below.
        updateConfig(config);
        // Events left by an earlier run go out now.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The event alarmer starts only if stored events remain; the DRPF upload alarm
                // starts every time.
                if (!ClientLogUploader.isCacheEmpty(MCountAgent.this.context, appKey, libTag)) {
                    ClientLogAlarmer.getInstance(appKey, libTag).start(MCountAgent.this.context);
                }
                DRPFAgent.getInst().startUploadAlarmTask();
            }
        });
    }

    /**
     * Sets the options that the config names, loads its mapping asset, and fetches the server
     * config again (once init has run, and when a config server is set).
     */
    public void updateConfig(MCountConfig config) {
        // A null config changes no option but still reloads the asset and refetches once init has
        // run.
        if (config != null) {
            ClientLogConfigs configs = configs();
            // Empty values are skipped, so an update cannot clear a value set before.
            if (!TextUtils.isEmpty(config.subAppKey)) {
                configs.subAppKey = config.subAppKey;
            }
            if (!TextUtils.isEmpty(config.appUniqueId)) {
                configs.deviceId = config.appUniqueId;
            }
            if (!TextUtils.isEmpty(config.appChannel)) {
                configs.gameId = config.appChannel;
            }
            if (!TextUtils.isEmpty(config.loginChannel)) {
                configs.channelName = config.loginChannel;
            }
            if (!TextUtils.isEmpty(config.mapFileName)) {
                mapFileName = config.mapFileName;
            }
        }
        // Before init, nothing is queued; the stored options take effect at init's own
        // updateConfig call.
        final Context ctx = context;
        if (ctx == null) {
            return;
        }
        // Captured now, so the queued task uses the name in effect at this call even if a later
        // update changes it.
        final String assetName = mapFileName;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (assetName != null) {
                    ClientLogAssetCache.reload(ctx, appKey, libTag, assetName);
                }
                fetchServerConfig(ctx);
            }
        });
    }

    private void fetchServerConfig(Context ctx) {
        // With no server set, the stored config is kept as is.
        if (TextUtils.isEmpty(ClientLogConfigs.getServer())) {
            return;
        }
        try {
            // Old logs are cleaned only after a new config is saved; on ApiCallException neither
            // step runs and the error is only logged.
            configs().saveConfig(ctx, new ConfigTask(ctx, appKey, libTag).send());
            ClientLogUploader.cleanupLogs(ctx, appKey, libTag);
        } catch (ApiCallException e) {
            DebugLog.logError(appKey, libTag, "fetchServerConfig: " + e.getDetailMessage());
        }
    }

    /**
     * Disabled until init, and while the server config switches mcount off.
     */
    public boolean isDisabled() {
        Context ctx = context;
        // Reads the stored config on each call, so a fetched config that turns mcount off takes
        // effect on the next event.
        return ctx == null || !configs().loadConfig(ctx).enabled;
    }

    public DRPFConfig getDRPFConfig(Context context) {
        return configs().loadConfig(context).drpfConfig;
    }

    public void setClientLogEventListener(ClientLogEventListener listener) {
        clientLogEventListener = listener;
    }

    /**
     * Fields added to every event; the event's own fields win.
     */
    public void setBasicEventInfoMap(HashMap basicEventInfo) {
        // Copies the map so later changes to the caller's map do not reach events; null becomes an
        // empty map.
        this.basicEventInfo = basicEventInfo == null ? new HashMap() : new HashMap(basicEventInfo);
    }

    public void setAppUniqueId(String appUniqueId) {
        configs().deviceId = appUniqueId;
    }

    /**
     * A new transaction id, the server's base id (or the device id) with a suffix that counts up
     * until the next server config; events carry it as transaction_id.
     */
    public synchronized void startTransaction(Context context) {
        // synchronized so two calls on this agent cannot read the same stored suffix. Example:
        // stored suffix 4 and base "abc" give "abc_5"; the suffix 5 is saved for the next call.
        PrefsStore prefs = new PrefsStore(context, appKey, libTag);
        int suffix = prefs.getTransactionIdSuffix() + 1;
        prefs.saveTransactionIdSuffix(suffix);
        String base = configs().loadConfig(context).baseTransactionId;
        currentTransactionId = (TextUtils.isEmpty(base) ? DeviceInfoCache.getUdid(context) : base) + "_" + suffix;
    }

    public void clearCurrentTransactionId() {
        currentTransactionId = null;
    }

    public String getCurrentTransactionId() {
        return currentTransactionId;
    }

    public void logPageSwitch(Context context, String pageName) {
        HashMap eventData = new HashMap();
        eventData.put("page_name", pageName);
        logEvent(context, "page", eventData);
    }

    /**
     * Names the view for the click tracker, so its clicks are logged under viewDesc.
     */
    public void trackViewClicked(View view, String viewDesc) {
        // Ignored before init, when the helper does not exist yet.
        if (viewTrackHelper != null) {
            viewTrackHelper.setViewClickName(view, viewDesc);
        }
    }

    /**
     * Tracks clicks in the dialog's views (contentView, or its whole window when null) on every
     * layout pass, as the page tracker does for activities.
     */
    public void hookDialogViewsClicked(Dialog dialog, ViewGroup contentView) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        final View root = contentView != null ? contentView : dialog.getWindow().getDecorView();
        // Hooks again on every layout pass, so views added after the dialog shows get their clicks
        // tracked too.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ClickListenerHooker.getInstance().hookView(appKey, libTag, root);
            }
        });
    }

    public void logEvent(Context context, String eventId, HashMap eventData) {
        // Dropped before init, when disabled, or when the event id is null or empty.
        if (isDisabled() || TextUtils.isEmpty(eventId)) {
            return;
        }
        // Merge order: basic info, then the event's data, then transaction_id. For example, basic
        // {channel: a} and data {channel: b} give channel b.
        HashMap segmentation = new HashMap(basicEventInfo);
        if (eventData != null) {
            segmentation.putAll(eventData);
        }
        // Read once, so a concurrent clearCurrentTransactionId cannot act between the null check
        // and the put.
        String transactionId = currentTransactionId;
        if (transactionId != null) {
            segmentation.put("transaction_id", transactionId);
        }
        save(new ClientEvent(eventId, segmentation));
    }

    /**
     * Saves a client log. withBasicInfo adds the host's common fields; its raw_info gives the key
     * and segmentation, and steps that match the server's exclude pattern are dropped.
     */
    public void saveClientLog(Context context, String json, boolean withBasicInfo) {
        if (isDisabled()) {
            return;
        }
        JSONObject info;
        if (withBasicInfo) {
            info = ClientLogAgent.getInst().getClientLogInfo(json);
        } else {
            try {
                info = new JSONObject(json);
            } catch (JSONException e) {
                DebugLog.logException(e);
                return;
            }
        }
        String step = info.optString("step");
        // isDisabled above already ensured this.context is set. A missing step is the empty string
        // and is tested against the pattern too; pattern "debug_.*" drops step "debug_ui".
        String excludePattern = configs().loadConfig(this.context).excludeStepPattern;
        if (!TextUtils.isEmpty(excludePattern) && step.matches(excludePattern)) {
            DebugLog.logDebug(appKey, libTag, "saveClientLog: excluded step " + step);
            return;
        }
        JSONObject rawInfo = info.optJSONObject("raw_info");
        // Key fallback: raw_info.key, then step, then "clientlog".
        String key = rawInfo != null ? rawInfo.optString("key") : "";
        if (TextUtils.isEmpty(key)) {
            key = TextUtils.isEmpty(step) ? "clientlog" : step;
        }
        // Segmentation is null when raw_info is absent.
        ClientEvent event = new ClientEvent(key, rawInfo != null ? rawInfo.optJSONObject("segmentation") : null);
        event.setRawInfo(info);
        save(event);

        // Runs on the caller's thread after save has only queued the event, so the listener may
        // hear of it before it is stored.
        ClientLogEventListener listener = clientLogEventListener;
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("ts", event.getTimestamp());
            data.put("raw_info", info.opt("raw_info"));
            data.put("unisdk_code", info.opt("unisdk_code"));
            listener.onClientLogSave(appKey, libTag, step, data);
        }
    }

    /**
     * Adds the device fields, stores the event and starts the upload alarm.
     */
    private void save(final ClientEvent event) {
        // The device fields are filled on the worker thread, not at the time of the call.
        final Context context = this.context;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                event.setCarrier(DeviceUtils.getCarrierName(context));
                event.setNetworkType(DeviceInfoCache.getNetworkType());
                event.setVpn(DeviceUtils.getVpnStatus(context));
                event.setInstallTime(DeviceUtils.getAppLastUpdateTime(context));
                ClientLogUploader.cacheLog(context, appKey, libTag, event);
                // Started after every stored event.
                ClientLogAlarmer.getInstance(appKey, libTag).start(context);
            }
        });
    }
}
