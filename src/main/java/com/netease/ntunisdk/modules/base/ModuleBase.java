/*
 * Subclasses get the host context from init and reInit, handle JSON requests in extendFunc, and
 * push later answers with callback. callback routes through the manager singleton using
 * moduleName. The lifecycle hooks are empty, so a module overrides only what it needs.
 */
package com.netease.ntunisdk.modules.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.ntunisdk.modules.api.ModulesManager;

/**
 * Entry class of a module. ModulesManager creates one instance per registered module name, hands
 * it the host context and forwards the extendFunc requests and the host activity's lifecycle to
 * it. A module answers asynchronously through callback.
 */
public abstract class ModuleBase {

    /**
     * Must equal the key the manager registers the module under, or callback answers reach no
     * registration.
     */
    protected final String moduleName;
    /**
     * Replaced on every reInit, so read it at use time rather than keeping an earlier value.
     */
    protected Context mContext;

    protected ModuleBase(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * First context of the module, normally the game activity.
     */
    public void init(Context context) {
        // Overrides should call super so that mContext gets set.
        mContext = context;
    }

    /**
     * Points the module at another host, e.g. a web view activity, and back at the game activity
     * when that closes.
     */
    public void reInit(Context context) {
        mContext = context;
    }

    /**
     * Handles one request; json carries its "methodId". Returns the synchronous answer, or "" when
     * the answer comes later through callback.
     */
    public abstract String extendFunc(String source, String json, Object... extras);

    /**
     * Hands an answer to the callbacks that source registered for this module.
     */
    protected void callback(String source, String data) {
        // The registered callbacks run synchronously on the calling thread.
        ModulesManager.getInst().callback(source, moduleName, data);
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onRestart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onBackPressed() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onWindowFocusChanged(boolean hasFocus) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
