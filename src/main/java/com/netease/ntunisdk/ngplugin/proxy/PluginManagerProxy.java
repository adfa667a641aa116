/*
 * getInstance keeps one manager per name, and initPlugin must run on a manager before its lookups,
 * because getResources, getId(type, name) and getDimensionPixelOffset read the resources and
 * package name it stores. Ids pass through unchanged and getProxyActivity returns the original
 * activity, so callers written against a skin-loading manager keep working. The skin-related calls
 * accept their arguments and do nothing.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;

import java.util.HashMap;

/**
 * One manager per SDK name: the resources, ids, dimensions and typeface that SDK's screens use.
 * No skin package is loaded here, so they are the app's own, handed in by initPlugin; the skin's
 * language, font, sounds and dynamic-text registration have nothing to act on.
 */
public class PluginManagerProxy {
    /**
     * Guarded by getInstance being synchronized. Entries are never removed, so a name keeps the
     * same manager for the life of the process.
     */
    private static final HashMap<String, PluginManagerProxy> managers = new HashMap<>();

    private Resources originResources;
    private String packageName;

    public static synchronized PluginManagerProxy getInstance(String name) {
        PluginManagerProxy manager = managers.get(name);
        if (manager == null) {
            manager = new PluginManagerProxy();
            managers.put(name, manager);
        }
        return manager;
    }

    /**
     * pluginDir and skinCheckInfo are not read. Calling this again replaces the stored resources
     * and package name.
     */
    public void initPlugin(Activity activity, Resources originResources, String pluginDir, SkinCheckInfo skinCheckInfo,
                           PluginCallback callback) {
        this.originResources = originResources;
        this.packageName = activity.getPackageName();
        PluginLogger.d("initPlugin: no skin package, the app's resources are used");
        if (callback != null) {
            // Answered on the calling thread before initPlugin returns, with false because no skin
            // is applied.
            callback.onFinish(false);
        }
    }

    /**
     * Nothing is registered, and the callback is never called. Only the name is kept, in the
     * returned handle.
     */
    public PluginHandler registerDynamic(Context context, String name, String version, String pluginDir,
                                         DynamicTextLanguage language, PluginCallback callback) {
        return new PluginHandler(name);
    }

    /**
     * Accepts the same calls as a skin-loading manager but has no effect, so callers need no
     * special case.
     */
    public void updateText(PluginHandler handler, DynamicTextLanguage language) {
    }

    public void setPluginLanguage(String language, String region, String font) {
    }

    public void updatePluginLanguage(String language, String region, String font) {
    }

    public void setPlaySoundVolume(float volume) {
    }

    public void loadSounds() {
    }

    public void playSound(int what) {
    }

    public void reset() {
    }

    public boolean getApplySkin() {
        return false;
    }

    public Resources getOriginResources() {
        return originResources;
    }

    /**
     * Same object as getOriginResources, because there is no skin resource set to prefer.
     */
    public Resources getResources() {
        return originResources;
    }

    public Activity getProxyActivity(Activity originActivity) {
        return originActivity;
    }

    /**
     * The app's own ids are used directly, so no mapping is needed.
     */
    public int getId(int id) {
        return id;
    }

    public int getId(String type, String name) {
        // Needs initPlugin first, since both fields are null until then. Returns 0 when the app
        // has no resource of that type and name.
        return originResources.getIdentifier(name, type, packageName);
    }

    public int getDimensionPixelOffset(String name) {
        int id = getId("dimen", name);
        // A missing dimen gives 0 instead of throwing: an unknown name yields id 0 and so an
        // offset of 0.
        return id == 0 ? 0 : originResources.getDimensionPixelOffset(id);
    }

    /** The skin's font; the app's default without a skin. */
    public Typeface getTypeface() {
        return null;
    }
}
