/*
 * Connects the native game library to the NTCrashHunterKit crash reporter. initialize asks native
 * code, through the activity's AssetManager, for a project id, app key, engine version and upload
 * URL, then configures and starts the kit and sends its events back to native code. The static
 * instance and isInitialized fields are shared state: instance is set by initialize, and
 * isInitialized becomes true only once the kit has started. Until then the parameter, condition,
 * post and extendFunc calls return at once. Setters queue Runnables on the UI thread, while post
 * calls reach the kit on the caller's thread.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

import java.util.Map;

public class Dump
{
    private final String TAG = "Messiah Dump";
    
    /**
     * Set by initialize, not by the constructor, so getInstance returns null until initialize has
     * run.
     */
    public static Dump instance = null;
    
    /**
     * Set to true only after startHuntingCrash and never reset here.
     */
    public static boolean isInitialized = false;
    
    private Activity m_activity;
    
    public Dump(Activity act)
    {
        m_activity = act;
    }
    
    public static Dump getInstance() {
        Log.d("Messiah Dump", "getInstance");
        if (instance == null) {
            Log.d("Messiah Dump", "instance is null");
        }
        return instance;
    }
    
    public void initialize()
    {
        // Assigned before any native call, so the instance is published whichever branch runs
        // below.
        instance = this;
        AssetManager assetManager = m_activity.getAssets();
        
        String projectId    = NativeGetProjectId(assetManager);
        String appKey       = NativeGetAppKey(assetManager);
        String engineVer    = NativeGetEngineVersion(assetManager);
        
        // If all three strings come back empty, the kit is never set up: only the native class is
        // registered and isInitialized stays false, so every gated call below does nothing.
        if (projectId.equals("") && appKey.equals("") && engineVer.equals("")) {
            NativeRegisterClass();
        } else {
            String postUrl = NativeGetUploadUrl(assetManager);
            
            Log.d("Messiah Dump", projectId);
            Log.d("Messiah Dump", engineVer);
            Log.d("Messiah Dump", postUrl);
            
            NTCrashHunterKit.sharedKit().init(m_activity);
            NTCrashHunterKit.sharedKit().setParam("project", projectId);
            NTCrashHunterKit.sharedKit().setParam("appkey", appKey);
            // A placeholder until setResVersion or setEntityParam with key "resVersion" replaces
            // it.
            NTCrashHunterKit.sharedKit().setParam("res_version", "N/A");
            
            NTCrashHunterKit.sharedKit().setParam("engine_version", engineVer);
            // With an empty URL, setUrl is not called at all.
            if (!postUrl.equals("")) {
                NTCrashHunterKit.sharedKit().setUrl(postUrl);
            }
            
            // Tells the kit which native library and exported method to use as its dump callback;
            // the library name matches the one loaded in the static block.
            NTCrashHunterKit.sharedKit().setSoParam("callback_so_path", "libGame.so");
            NTCrashHunterKit.sharedKit().setSoParam("callback_method_name", "OnMessiahEngineDump");
            
            // Passes each kit event code and message unchanged into native code.
            NTCrashHunterKit.sharedKit().setNTEventOccurCallBack(new NTEventOccurCallBack() {
                @Override
                public void onNTEventOccurCallBack(int msgCode, String msg) {
                    NativeEventOccurCallback(msgCode, msg);
                }
            });
            
            NTCrashHunterKit.sharedKit().startHuntingCrash();
            
            // Set only after hunting has started, so gated calls never reach a kit that was not
            // started.
            isInitialized = true;
            
            NativeRegisterClass();
            // Native code receives the kit's upload file directory as the place for its dumps.
            NativeSetDumpDirPath(NTCrashHunterKit.sharedKit().getUploadFileDir());
        }
    }
    
    public void setEntityParam(String key, String param)
    {
        if (isInitialized == false) return;
        
        // Applied later on the UI thread, so a caller on another thread returns before the
        // parameter is set.
        m_activity.runOnUiThread(new EntityParamRunnable(key, param));
    }
    
    public class EntityParamRunnable implements Runnable
    {
        String _key = "";
        String _param = "";
        public EntityParamRunnable(String key, String param)
        {
            _key = key;
            _param = param;
        }
        
        @Override
        public void run()
        {
            // Aliases map to the kit's names: "userName" and "username" both become "username",
            // "serverName" becomes "server_name", "resVersion" becomes "res_version"; any other
            // key, such as "level", passes through unchanged. A null key throws
            // NullPointerException here.
            if (_key.equals("info"))
            {
                NTCrashHunterKit.sharedKit().setParam("info", _param);
            }
            else if (_key.equals("uid"))
            {
                NTCrashHunterKit.sharedKit().setParam("uid", _param);
            }
            else if (_key.equals("userName") || _key.equals("username"))
            {
                NTCrashHunterKit.sharedKit().setParam("username", _param);
            }
            else if (_key.equals("serverName") || _key.equals("server_name"))
            {
                NTCrashHunterKit.sharedKit().setParam("server_name", _param);
            }
            else if (_key.equals("resVersion"))
            {
                NTCrashHunterKit.sharedKit().setParam("res_version", _param);
            }
            else
            {
                NTCrashHunterKit.sharedKit().setParam(_key, _param);
            }
        }
    }
    
    public void safelyBindCondition(String key, String param)
    {
        if (isInitialized == false) return;
        
        // Bind and unbind share one Runnable class; the boolean picks the kit call made on the UI
        // thread.
        m_activity.runOnUiThread(new SafelyConditionRunnable(key, param, true));
    }
    
    public void safelyUnbindCondition(String key, String param)
    {
        if (isInitialized == false) return;
        
        m_activity.runOnUiThread(new SafelyConditionRunnable(key, param, false));
    }
    
    public class SafelyConditionRunnable implements Runnable
    {
        String _key = "";
        String _param = "";
        boolean _bind = true;
        public SafelyConditionRunnable(String key, String param, boolean bind)
        {
            _key = key;
            _param = param;
            _bind = bind;
        }
        
        @Override
        public void run()
        {
            if (_bind == true)
            {
                NTCrashHunterKit.sharedKit().safelyBindCondition(_key, _param);
            }
            else
            {
                NTCrashHunterKit.sharedKit().safelyUnbindCondition(_key, _param);
            }
        }
    }
    
    public void postScriptError(String retrieval, String back)
    {
        // Logged even before initialization; the post itself is skipped then.
        Log.d("Messiah Dump", "postScriptError");
        if (isInitialized == false) return;
        
        // The file name is the argument plus ".script", so "abc" becomes "abc.script"; back is the
        // file content, posted as "SCRIPT_ERROR".
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(retrieval+".script", back, "");
        NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
    }
    
    public void postScriptErrorWithIdentifier(String filename, String back)
    {
        Log.d("Messiah Dump", "postScriptErrorWithIdentifier");
        if (isInitialized == false) return;
        
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(filename+".script", back, "");
        NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
    }
    
    public void postOther(String retrieval, String back)
    {
        Log.d("Messiah Dump", "postOther");
        if (isInitialized == false) return;
        
        // Same pattern as postScriptError, but with the ".other" suffix and the "OTHER" category.
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(retrieval+".other", back, "");
        NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
    }
    
    public void postOtherWithIdentifier(String filename, String back)
    {
        Log.d("Messiah Dump", "postOtherWithIdentifier");
        if (isInitialized == false) return;
        
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(filename+".other", back, "");
        NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
    }
    
    public class SetResVersionRunnable implements Runnable
    {
        String _version = "";
        public SetResVersionRunnable(String version)
        {
            _version = version;
        }
        
        @Override
        public void run()
        {
            Log.d("Messiah Dump", "setResVersion");
            NTCrashHunterKit.sharedKit().setParam("res_version", _version);
        }
    }
    
    public void setResVersion(String version)
    {
        if (isInitialized == false) return;
        
        // Same effect as setEntityParam with key "resVersion", and gated the same way.
        m_activity.runOnUiThread(new SetResVersionRunnable(version));
    }
    
    /**
     * Not gated by isInitialized. A null string from DeviceInfo becomes "", so the suffix alone
     * can be returned.
     */
    public String getDeviceInfo()
    {
        try{
            String info = DeviceInfo.getInstance().getDeviceInfoStr(m_activity);
            if (info == null) {
                info = "";
            }
            
            // Appends "@chromebook" when the package manager reports this feature.
            if (m_activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                return (info + "@chromebook");
            } else {
                return info;
            }
        }
        catch(Exception e)
        {
            // Any exception, including one from DeviceInfo.getInstance, yields "".
            return "";
        }
    }
    
    public void extendFunc(String info)
    {
        Log.d("Messiah Dump", "ExtendFunc");
        if (isInitialized == false) return;
        
        // Runs on the caller's thread and is dropped before initialization.
        NTCrashHunterKit.sharedKit().ntExtendFunc(info);
    }
    
    public int getPss()
    {
        try{
            return DeviceInfo.getInstance().getPss();
        }
        catch(Exception e){
            // A real reading of 0 cannot be told apart from a failure.
            return 0;
        }
    }
    
    public Map<String, String> getDeviceInfoDict()
    {
        try{
            Map<String, String> deviceinfoDict = DeviceInfo.getInstance().getDeviceInfo();
            return deviceinfoDict;
        }
        catch(Exception e){
            // Callers must handle null.
            return null;
        }
    }
    
    /**
     * Implemented in the library loaded by the static block.
     */
    public static native String NativeGetProjectId(AssetManager assetManager);
    public static native String NativeGetAppKey(AssetManager assetManager);
    public static native String NativeGetEngineVersion(AssetManager assetManager);
    public static native String NativeGetUploadUrl(AssetManager assetManager);
    public static native void NativeRegisterClass();
    public static native void NativeSetDumpDirPath(String path);
    public static native String NativeGetScriptStack();
    public static native void NativeEventOccurCallback(int msgCode, String msg);
    
    static
    {
        // Runs when the class is first initialized, before any of its native methods can be
        // called.
        System.loadLibrary("Game");
    }
}
