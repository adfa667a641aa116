/*
 * Builds the game's channel objects from a JSON config asset and keeps the main one in a static
 * field that the rest of the framework reads through getInst. init reads the asset and creates the
 * main channel by reflection, or uses the built-in BaseChannel. It loads the config into that
 * channel and publishes it, then creates each plug-in, loads the config into it and attaches it to
 * the main channel, and only then sets up the modules. createApplication reads the same asset for
 * an application class, and one lazily made Downloader is shared by all callers.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.netease.download.Downloader;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the channels from the config asset "ntunisdk_config" (a JSON object): every plain value
 * is a prop of the main channel, "CHANNEL_CLASS" names the main channel's class and "SDK_CLASSES"
 * the other plug-ins' classes. Each class is a SdkBase with a (Context) constructor.
 * "APPLICATION_CLASS" names the main channel's SdkApplication, if it has one. A config that names
 * no CHANNEL_CLASS gets the base channel (BaseChannel) as its main channel.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    private static final String CONFIG = "ntunisdk_config";
    private static final String BASE_VERSION = "2.0.4";
    private static final int BASE_VERSION_CODE = 204;

    /**
     * Volatile so getInst, which takes no lock, sees the channel that a synchronized init last
     * published; null until an init succeeds, and again after an init whose main class failed.
     */
    private static volatile SdkBase sInst;
    private static Downloader sDLInst;

    /**
     * Creates the main channel and its plug-ins for this context. A new context (a new activity)
     * gets new channels, which hold it; the same context keeps the ones it has. The modules
     * (ModulesManager) are set up with it too.
     */
    public static synchronized void init(Context ctx) {
        // Only the very same context object counts as a repeat; any other context rebuilds every
        // channel and the modules from a fresh read of the asset.
        if (sInst != null && sInst.myCtx == ctx) {
            return;
        }
        JSONObject config = readConfig(ctx);
        String mainClass = config.optString("CHANNEL_CLASS");
        // An empty or missing CHANNEL_CLASS picks BaseChannel; a name that is given but cannot be
        // created yields null here rather than falling back to BaseChannel.
        SdkBase main = TextUtils.isEmpty(mainClass) ? new BaseChannel(ctx) : create(ctx, mainClass, SdkBase.class);
        if (main == null) {
            UniSdkUtils.e(TAG, "no main channel: " + mainClass);
            // Cleared so the channel of an earlier init, which holds an older context, is not left
            // behind as the main channel; no plug-ins are made in this case.
            sInst = null;
            return;
        }
        main.setPropInt("BASE_VERSION_CODE", BASE_VERSION_CODE);
        main.loadConfig(config, true);
        // Published before the plug-ins are created, so any plug-in code that calls SdkMgr.getInst
        // during its constructor or loadConfig sees this main channel, not the previous one.
        sInst = main;
        JSONArray classes = config.optJSONArray("SDK_CLASSES");
        // A missing SDK_CLASSES runs no iterations; an entry that cannot be created is logged in
        // create and skipped, so the remaining plug-ins still load.
        for (int i = 0; classes != null && i < classes.length(); i++) {
            SdkBase plugin = create(ctx, classes.optString(i), SdkBase.class);
            if (plugin != null) {
                // Each plug-in reads the same whole config as the main channel, with false where
                // the main channel passes true.
                plugin.loadConfig(config, false);
                main.addPlugin(plugin);
            }
        }
        // The modules start only after the main channel and all plug-ins exist; an init that fails
        // on the main class returns before this and leaves the modules as they were.
        ModulesManager.getInst().init(ctx);
        UniSdkUtils.i(TAG, "main channel " + main.getChannel() + ", plug-ins " + main.getAllSdkInstMap().keySet());
    }

    /** The main channel's SdkApplication named in the config asset; null if it names none. */
    public static SdkApplication createApplication(Context ctx) {
        // Reads the asset again on every call and never looks at sInst, so it works before init;
        // an empty APPLICATION_CLASS returns null from create without a log.
        return create(ctx, readConfig(ctx).optString("APPLICATION_CLASS"), SdkApplication.class);
    }

    /**
     * Needs a public constructor taking one Context, since getConstructor finds only public ones.
     * Any Throwable is logged and turns into null, so callers only check for null: a missing
     * class, a missing constructor, an exception thrown inside the constructor, or a class that is
     * not a T (ClassCastException from type.cast).
     */
    private static <T> T create(Context ctx, String className, Class<T> type) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor(Context.class);
            return type.cast(ctor.newInstance(ctx));
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "cannot create " + className + ": " + t);
            return null;
        }
    }

    private static JSONObject readConfig(Context ctx) {
        // A missing asset, a read error or text that is not a JSON object all end in the catch and
        // give an empty object, so init then falls to BaseChannel with no props.
        try (InputStream in = ctx.getAssets().open(CONFIG, AssetManager.ACCESS_BUFFER)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read reports the end. The whole asset is collected
            // before decoding, so a multi-byte UTF-8 character split across two chunks is still
            // decoded whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, CONFIG + " unreadable: " + e);
            return new JSONObject();
        }
    }

    /** The main channel; null before init or when the config's CHANNEL_CLASS cannot be created. */
    public static GamerInterface getInst() {
        return sInst;
    }

    /** The app's download manager, one for all channels. */
    public static synchronized Downloader getDLInst() {
        // Made on first use; the method's lock keeps two threads from each making their own.
        if (sDLInst == null) {
            sDLInst = new Downloader();
        }
        return sDLInst;
    }

    public static String getBaseVersion() {
        return BASE_VERSION;
    }

    public static int getBaseVersionCode() {
        return BASE_VERSION_CODE;
    }

    /**
     * The main channel of an app whose config names none: the base alone, with no account of its
     * own. Its init answers at once, so ntInit answers once the plug-ins have; login, logout and
     * pay answer that it has none.
     */
    static final class BaseChannel extends SdkBase {
        BaseChannel(Context ctx) {
            super(ctx);
        }

        @Override
        public void init(OnFinishInitListener listener) {
            // Answers synchronously with 0, before init returns to its caller.
            listener.finishInit(0);
        }

        @Override
        public void login() {
            UniSdkUtils.w(TAG, "base channel has no login");
            // Fails the login at once with code 10 after a warning.
            loginDone(10);
        }

        /** Code 2: not logged in. */
        @Override
        public void logout() {
            UniSdkUtils.w(TAG, "base channel has no login");
            logoutDone(2);
        }

        /** Status 3: the order failed. */
        @Override
        public void checkOrder(OrderInfo order) {
            UniSdkUtils.w(TAG, "base channel has no pay");
            order.setOrderStatus(3);
            order.setOrderErrReason("no pay channel");
            checkOrderDone(order);
        }

        @Override
        public void upLoadUserInfo() {
            UniSdkUtils.w(TAG, "base channel has no upLoadUserInfo");
        }

        @Override
        public void openManager() {
            UniSdkUtils.w(TAG, "base channel has no manager");
        }

        @Override
        public String getChannel() {
            // "base" is the name init logs for the main channel when the config names no class.
            return "base";
        }

        /** The base is its own SDK, so the requests that send the main channel's version send the base's. */
        @Override
        public String getSDKVersion() {
            return BASE_VERSION;
        }

        @Override
        public String getLoginUid() {
            return "";
        }

        @Override
        public String getLoginSession() {
            return "";
        }
    }
}
