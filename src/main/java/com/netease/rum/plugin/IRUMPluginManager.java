/*
 * Routes plugin calls by name. LagPlugin calls are passed whole to JankProxy with the graph path
 * and parameters. UnexpectedCrash calls map the graph path start, stop or exit onto
 * CheckNormalExitManager's refresh, terminate and normal-exit calls. Any other plugin name is only
 * logged.
 */
package com.netease.rum.plugin;

import android.content.Context;
import android.util.Log;

import com.netease.rum.plugin.jank.JankProxy;
import com.netease.rum.plugin.unknowcrash.CheckNormalExitManager;

public class IRUMPluginManager {

    public static Context sContext;

    private static final String TAG = "RUMPluginManager";

    public static final String LAG_PLUGIN = "LagPlugin";

    /**
     * The lag and crash plugins both use the values start and stop; they are told apart only by
     * plugin name.
     */
    public static final String LAG_START = "start";

    public static final String LAG_STOP = "stop";

    public static final String UNEXPECTEDCRASH_PLUGIN = "UnexpectedCrash";

    public static final String UNEXPECTEDCRASH_START = "start";

    public static final String UNEXPECTEDCRASH_STOP = "stop";

    public static final String UNEXPECTEDCRASH_EXIT = "exit";

    private static IRUMPluginManager sIRUMPluginManager = null;

    private IRUMPluginManager(){

    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static IRUMPluginManager sharedPluginManagerInstance() {
        if(sIRUMPluginManager == null){
            sIRUMPluginManager = new IRUMPluginManager();
        }
        return sIRUMPluginManager;
    }

    /**
     * Names are compared by calling equals on the constant, so a null pluginName matches no
     * plugin.
     */
    public void rum_invoke_plugin(String pluginName, String graphPath, String parameters) {

        Log.i("RUM", "IRUMPluginManager [invoke_plugin] start");
        Log.i("RUM", "IRUMPluginManager [invoke_plugin] pluginName=" + pluginName +
                ", graphPath=" + graphPath +
                ", parameters=" + parameters);
        //在一个插件中添加所有所需动作,通过graph识别

        if (LAG_PLUGIN.equals(pluginName)) {
            Log.i("RUM", "IRUMPluginManager [invoke_plugin] 调用卡顿检测插件");
            JankProxy.getInstance().invokeFunc(graphPath, parameters);
        }

        if (UNEXPECTEDCRASH_PLUGIN.equals(pluginName)) {
            Log.i("RUM", "IRUMPluginManager [invoke_plugin] 调用异常捕获插件");
            // A null graphPath throws NullPointerException in this String switch. Values other
            // than start, stop and exit fall through with no effect.
            switch (graphPath){
                case UNEXPECTEDCRASH_START:
                    //刷新时间，
                    CheckNormalExitManager.getInstance().refreshStartTime();
                    break;
                case UNEXPECTEDCRASH_STOP:
                    //检测结束
                    CheckNormalExitManager.getInstance().terminal();
                    break;
                case UNEXPECTEDCRASH_EXIT:
                    CheckNormalExitManager.getInstance().setNormalExit();
                    break;
            }
        }
    }
}
