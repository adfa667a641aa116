/*
 * Thin bridge to the PharosProxy singleton. setContext configures and inits it from the main
 * channel's props, setPharosListener routes its results, and pharosFunc either sets the probe
 * target and starts it or forwards the request.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import com.netease.pharos.PharosListener;
import com.netease.pharos.PharosProxy;

import org.json.JSONObject;

/**
 * Joins the game to the network probe library: the probe runs for the main channel's game id
 * (prop JF_GAMEID) and region (prop EB), and its results go to the game's PharosListener.
 */
public class SDKPharos {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final SDKPharos sInstance = new SDKPharos();

    public static SDKPharos getInstance() {
        return sInstance;
    }

    public void setContext(Context ctx) {
        PharosProxy proxy = PharosProxy.getInstance();
        GamerInterface inst = SdkMgr.getInst();
        // Only an EB prop of exactly 1 turns EB on; no SdkMgr instance, or any other value, leaves
        // it off.
        proxy.setmEB(inst != null && inst.getPropInt("EB", -1) == 1);
        proxy.setDebug(UniSdkUtils.isDebug);
        // Without an SdkMgr instance the probe is initialised with the game id "".
        proxy.init(ctx, inst == null ? "" : inst.getPropStr("JF_GAMEID", ""));
    }

    public void setPharosListener(PharosListener listener) {
        PharosProxy.getInstance().setPharosListener(listener);
    }

    /**
     * A game's request (ExtendFunc): "pharosprobe" starts the probe, at the ip, port and ports
     * that the request names, else those of the last probe; any other methodId goes to
     * PharosProxy.pharosFunc (netlag, its cancel, else a harbor probe with the request).
     */
    public void pharosFunc(JSONObject request) {
        PharosProxy proxy = PharosProxy.getInstance();
        // Anything other than pharosprobe, including a missing methodId, is forwarded whole.
        if (!"pharosprobe".equals(request.optString("methodId"))) {
            proxy.pharosFunc(request);
            return;
        }
        // A key absent from the request leaves its setter uncalled, so the proxy keeps what it
        // held.
        if (request.has("ip")) {
            proxy.setmIp(request.optString("ip"));
        }
        if (request.has("port")) {
            proxy.setmPort(request.optString("port"));
        }
        if (request.has("ports")) {
            proxy.setmPorts(request.optJSONArray("ports"));
        }
        proxy.start();
    }
}
