/*
 * Modules are created once, by reflection, from a fixed name table. All of them share one host
 * context, set by init or reInit. Requests come in through extendFunc and get a synchronous string
 * answer. Asynchronous answers go out through callback, which fans them out to registrations keyed
 * by source and module name.
 */
package com.netease.ntunisdk.modules.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.ntunisdk.modules.base.ModuleBase;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message bus of the UniSDK modules. Callers name a module ("deviceInfo", "permission",
 * "ngWebViewGeneral") and send it a JSON request through extendFunc; the module answers at once
 * through the return value or later through the ModulesCallbacks registered for the caller's
 * source. The host activity's lifecycle is forwarded to every module.
 */
public class ModulesManager {

    private static final String TAG = "ModulesManager";

    /**
     * Module name to entry class. An entry whose class is not in the app is skipped, so a module
     * joins the bus simply by being packaged.
     */
    private static final Map<String, String> MODULE_CLASSES = new LinkedHashMap<>();

    static {
        // The insertion order here fixes the order of construction, init and every lifecycle
        // dispatch.
        MODULE_CLASSES.put("deviceInfo", "com.netease.ntunisdk.modules.deviceinfo.DeviceInfoModule");
        MODULE_CLASSES.put("permission", "com.netease.ntunisdk.modules.permission.PermissionModule");
        MODULE_CLASSES.put("ngWebViewGeneral", "com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewGeneralModule");
    }

    /**
     * volatile so that the double-checked locking in getInst never publishes a half-built manager.
     */
    private static volatile ModulesManager sInst;

    /**
     * Filled only in the constructor; all later code only reads it.
     */
    private final Map<String, ModuleBase> modules = new LinkedHashMap<>();
    /**
     * A ConcurrentHashMap lets callbacks be added or removed while callback iterates, without a
     * ConcurrentModificationException.
     */
    private final Map<Integer, Registration> callbacks = new ConcurrentHashMap<>();
    /**
     * incrementAndGet from 0 makes the first id 1, so 0 is never handed out.
     */
    private final AtomicInteger nextCallbackId = new AtomicInteger(0);
    private Context mContext;

    private static final class Registration {
        final String source;
        final String module;
        final ModulesCallback callback;

        Registration(String source, String module, ModulesCallback callback) {
            this.source = source;
            this.module = module;
            this.callback = callback;
        }
    }

    public static ModulesManager getInst() {
        if (sInst == null) {
            synchronized (ModulesManager.class) {
                if (sInst == null) {
                    sInst = new ModulesManager();
                }
            }
        }
        return sInst;
    }

    private ModulesManager() {
        for (Map.Entry<String, String> entry : MODULE_CLASSES.entrySet()) {
            try {
                // Each entry class needs a no-argument constructor. A class that is not a
                // ModuleBase fails the cast and is skipped like any other load failure.
                modules.put(entry.getKey(), (ModuleBase) Class.forName(entry.getValue()).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                LogModule.i(TAG, "module not packaged: " + entry.getKey());
            } catch (Exception e) {
                LogModule.w(TAG, "module " + entry.getKey() + " failed to load: " + e);
            }
        }
    }

    /**
     * Every SDK that uses a module calls init; the first activity it is given stays the modules'
     * host (an application context only until an activity comes). reInit moves the modules to
     * another host.
     */
    public synchronized void init(Context context) {
        // Worked cases: with no host yet, any context is attached. An application-context host is
        // replaced by an activity. An activity host is never replaced here. An application context
        // never replaces an application-context host. A null context is ignored.
        if (context == null || (mContext != null && (mContext instanceof Activity || !(context instanceof Activity)))) {
            return;
        }
        attach(context);
        LogModule.i(TAG, "init, modules: " + modules.keySet());
    }

    public synchronized void reInit(Context context) {
        if (context != null) {
            // Unlike init, this attaches any non-null context, replacing even an activity host.
            attach(context);
        }
    }

    private void attach(Context context) {
        // Only the very first attach calls module.init; every later one, whether from init or
        // reInit, calls module.reInit. If reInit comes first, the modules still get init.
        boolean first = mContext == null;
        mContext = context;
        for (ModuleBase module : modules.values()) {
            if (first) {
                module.init(context);
            } else {
                module.reInit(context);
            }
        }
    }

    /**
     * Sends a request to a module. Returns the module's synchronous answer; "" when the module is
     * not packaged.
     */
    public String extendFunc(String source, String moduleName, String json, Object... extras) {
        ModuleBase module = modules.get(moduleName);
        if (module == null) {
            LogModule.w(TAG, "extendFunc, no module " + moduleName + " (from " + source + ")");
            // A module that answers later also returns "", so an empty result alone does not show
            // whether the module exists.
            return "";
        }
        return module.extendFunc(source, json, extras);
    }

    /**
     * Registers callback for the answers that moduleName sends back to source. Returns the id
     * that removeModuleCallback takes.
     */
    public int addModuleCallback(String source, String moduleName, ModulesCallback callback) {
        // Registering the same source and module twice keeps both entries, and both will be
        // called.
        int id = nextCallbackId.incrementAndGet();
        callbacks.put(id, new Registration(source, moduleName, callback));
        return id;
    }

    public void removeModuleCallback(int callbackId) {
        // Removing an unknown id does nothing.
        callbacks.remove(callbackId);
    }

    /**
     * Hands data to every callback registered for this source and module.
     */
    public void callback(String source, String moduleName, String data) {
        // Example: with registrations (game, permission) and (web, permission), callback("game",
        // "permission", d) reaches only the first. Callbacks run on the caller's thread, in no
        // particular order.
        for (Registration registration : callbacks.values()) {
            if (registration.source.equals(source) && registration.module.equals(moduleName)) {
                registration.callback.extendFuncCallback(source, moduleName, data);
            }
        }
    }

    /**
     * These forwards reach the modules only if the host activity calls them, and each one visits
     * the modules in table order.
     */
    public void onCreate(Bundle savedInstanceState) {
        for (ModuleBase module : modules.values()) {
            module.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        for (ModuleBase module : modules.values()) {
            module.onStart();
        }
    }

    public void onRestart() {
        for (ModuleBase module : modules.values()) {
            module.onRestart();
        }
    }

    public void onResume() {
        for (ModuleBase module : modules.values()) {
            module.onResume();
        }
    }

    public void onPause() {
        for (ModuleBase module : modules.values()) {
            module.onPause();
        }
    }

    public void onStop() {
        for (ModuleBase module : modules.values()) {
            module.onStop();
        }
    }

    public void onDestroy() {
        for (ModuleBase module : modules.values()) {
            module.onDestroy();
        }
    }

    public void onBackPressed() {
        for (ModuleBase module : modules.values()) {
            module.onBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ModuleBase module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ModuleBase module : modules.values()) {
            module.onConfigurationChanged(newConfig);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        for (ModuleBase module : modules.values()) {
            module.onWindowFocusChanged(hasFocus);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ModuleBase module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
