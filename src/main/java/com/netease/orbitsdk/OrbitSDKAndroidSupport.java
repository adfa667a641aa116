/*
 * Bridges the OrbitSDK native libraries to Android. initOrbitJava stores the application Context,
 * initializes a ModulesManager found by reflection, then hands a class loader to the native
 * initOrbit. The static getters answer device and app queries either straight from Build and the
 * stored Context or by sending a small JSON request through ModulesManager.extendFunc. All state
 * is static, so the Context saved by the first initOrbitJava call is the one every later getter
 * and backgroundAlive use. backgroundAlive switches DaemonUtil on or off only when the requested
 * state differs from the last one.
 */
package com.netease.orbitsdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.netease.ntunisdk.kas.DaemonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class OrbitSDKAndroidSupport {

    static String TAG = "OrbitSDK";
    static Boolean initDeviceInfoModule = false;

    /**
     * Read outside the lock by initOrbitJava; volatile makes the write at the end of the locked
     * block visible to those unlocked reads.
     */
    private static volatile boolean hasInit = false;
    private static final Object initLock = new Object();

    static{
        // Runs once when the class is first used, loading OrbitSDK before OrbitSDKAndroidSupport
        // so native methods such as initOrbit are bound before any call; a missing library fails
        // class initialization with UnsatisfiedLinkError.
        System.loadLibrary("OrbitSDK");
        System.loadLibrary("OrbitSDKAndroidSupport");
    }
    /**
     * Written only by initOrbitJava and null until then, so the getters use it to tell whether
     * initialization has happened.
     */
    static Context context = null;
    
    // 是否开启后台保活
    private static boolean backgroundAlive = false;

    /**
     * Java 侧初始化入口，保存 Context 后调用 native 的 initOrbit
    */
    public static void initOrbitJava(Context applicationContext){
        Log.i(TAG, "OrbitSDKAndroidSupport [initOrbitJava], initOrbitJava");

        // 幂等保护：只初始化一次
        if (!hasInit) {
            synchronized (initLock) {
                // The second check under the lock stops two threads that both saw hasInit false
                // from initializing twice.
                if (!hasInit) {
                    context = applicationContext;
                    initDeviceInfoModule(context);
                    // Native init gets the loader of the Context's own class. If it throws,
                    // hasInit stays false so a later call retries, but initDeviceInfoModule then
                    // returns early because its own flag is already set.
                    initOrbit(context.getClass().getClassLoader());
                    hasInit = true;
                }
            }
        }

        if (hasInit) {
            Log.i(TAG, "OrbitSDKAndroidSupport [initOrbitJava],initOrbitJava completed");
        }
    }


    /**
     * 初始化 NTUnisdk 三方库模块
     */
    public static void initDeviceInfoModule(Context context){
        Log.i(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule]");

        if (initDeviceInfoModule) {
            return;
        }

        if (context != null) {
            // Set before the reflective calls, so a failed ModulesManager init is not attempted
            // again on later calls.
            initDeviceInfoModule = true;
            Log.i(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], init ModulesManager");
            try {
                // 1. 动态加载 ModulesManager 类
                Class<?> modulesManagerClass = Class.forName("com.netease.ntunisdk.modules.api.ModulesManager");

                // 2. 获取 getInst() 方法并调用，获取 ModulesManager 实例
                Method getInstMethod = modulesManagerClass.getDeclaredMethod("getInst");
                Object modulesManagerInstance = getInstMethod.invoke(null); // getInst 是静态方法，所以这里 target 是 null

                // 3. 获取 init(Context) 方法并调用
                Method initMethod = modulesManagerClass.getDeclaredMethod("init", Context.class);
                initMethod.invoke(modulesManagerInstance, context);

            } catch (ClassNotFoundException e) {
                Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], ModulesManager class not found", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], getInst or init method not found", e);
            } catch (Exception e) {
                // Any other failure, including an exception thrown inside init that arrives as
                // InvocationTargetException, is only logged; the caller is not told initialization
                // failed.
                Log.e(TAG, "OrbitSDKAndroidSupport [initDeviceInfoModule], Error during reflective call to ModulesManager.init", e);
            }
        }
    }

    /**
     * native 初始化入口
    */
    public static native void initOrbit(ClassLoader classLoader);

    /**
     * 获取安卓操作系统版本
     */
    public static String getOSVersion(){
        Log.i(TAG,"OrbitSDKAndroidSupport [getOSVersion]");
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel(){
        Log.i(TAG,"OrbitSDKAndroidSupport [getDeviceModel]");
        return Build.MODEL;
    }

    /**
     * 获取游戏包名
     */
    public static String getBundleName(){
        Log.i(TAG,"OrbitSDKAndroidSupport [getBundleName]");
        if (context == null) {
            // Unlike the ModulesManager-backed getters, the fallback here is the literal
            // "unknown", not an empty string.
            return "unknown";
        }
        return context.getPackageName();
    }

    /**
     * 获取 transId（未初始化时返回空字符串）
     */
    public static String getTransId(){
        Log.i(TAG,"OrbitSDKAndroidSupport [getTransId]");
        // Before initOrbitJava no ModulesManager request is made and the empty string is returned
        // at once.
        if (context == null) {
            return "";
        }
        String transId = "";
        try {
            JSONObject jobj = new JSONObject();
            // The request is {"methodId":"getTransId","from":"OrbitSDKAndroidSupport"} sent to
            // module "orbitsdk", function "deviceInfo"; getUdid, getUnisdkDeviceId and
            // getAppChannel use the same shape with their own methodId.
            jobj.put("methodId", "getTransId");
            jobj.put("from","OrbitSDKAndroidSupport");
            // If extendFunc itself returns null, the cast lets it through and this getter returns
            // null rather than an empty string.
            transId = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jobj.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getTransId] getTransId=" + transId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getTransId] Exception=" + e.toString());
        }
        return transId;
    }

    /**
     * 获取UDID（未初始化时返回空字符串）
     */
    public static String getUdid(){
        if (context == null) {
            return "";
        }
        String udid = "";
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("methodId", "getUDID");
            jobject.put("from","OrbitSDKAndroidSupport");
            udid = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jobject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getUdid] udid=" + udid);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getUdid] Exception=" + e.toString());
        }
        return udid;
    }

    /**
     * 获取unisdkDeviceId（未初始化时返回空字符串）
     */
    public static String getUnisdkDeviceId(){
        if (context == null) {
            return "";
        }
        String unisdkDeviceId = "";
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("methodId", "getUnisdkDeviceId");
            jobject.put("from","OrbitSDKAndroidSupport");
            unisdkDeviceId = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jobject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getFirstDeviceId] firstDeviceId=" + unisdkDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getUnisdkDeviceId] Exception=" + e.toString());
        }
        return unisdkDeviceId;
    }

    /**
     * 获取游戏渠道（未初始化时返回空字符串）
     */
    public static String getAppChannel(){
        if (context == null) {
            return "";
        }
        String appChannel = "";
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("methodId", "getAppChannel");
            jobject.put("from","OrbitSDKAndroidSupport");
            appChannel = invokeExtendFuncReflectively("orbitsdk", "deviceInfo", jobject.toString());
            Log.i(TAG, "OrbitSDKAndroidSupport [getAppChannel] appChannel=" + appChannel);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "OrbitSDKAndroidSupport [getAppChannel] Exception=" + e.toString());
        }
        return appChannel;
    }

    /**
     * 获取 SdkMgr 的 base 版本
     */
    public static String getBaseVersion(){

        // Does not read the Context, so it works before initOrbitJava; every failure, from a
        // missing class to an exception inside the call, leaves the empty string.
        Log.i(TAG,"OrbitSDKAndroidSupport [getBaseVersion] start");
        String baseVersion = "";
        try {
            Class<?> clazz = Class.forName("com.netease.ntunisdk.base.SdkMgr");
            Method aboutMethod = clazz.getDeclaredMethod("getBaseVersion");
            // A non-String result throws ClassCastException, which ends in the final catch.
            baseVersion = (String)aboutMethod.invoke(clazz);
            Log.i(TAG,"CUtil [getBaseVersion] baseVersion ="+baseVersion);
        } catch (ClassNotFoundException e1) {
            Log.w(TAG,"CUtil [getBaseVersion] ClassNotFoundException="+e1);
            e1.printStackTrace();
        } catch (NoSuchMethodException e2) {
            Log.w(TAG,"CUtil [getBaseVersion] NoSuchMethodException="+e2);
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            Log.w(TAG,"CUtil [getBaseVersion] IllegalArgumentException="+e3);
            e3.printStackTrace();
        } catch (IllegalAccessException e4) {
            Log.w(TAG,"CUtil [getBaseVersion] IllegalAccessException="+e4);
            e4.printStackTrace();
        } catch (InvocationTargetException e5) {
            Log.w(TAG,"CUtil [getBaseVersion] InvocationTargetException="+e5);
            e5.printStackTrace();
        } catch(Exception e6) {
            Log.w(TAG,"CUtil [getBaseVersion] Exception="+e6);
            e6.printStackTrace();
        }
        return baseVersion;
    }

    /**
     * 开启或关闭后台进程保活
     */
    public static void backgroundAlive(boolean needAlive){
        Log.i(TAG,"OrbitSDKAndroidSupport [backgroundAlive]");
        if (null == context) {
            Log.w(TAG,"OrbitSDKAndroidSupport [backgroundAlive] context is error");
        }

        // Only a change acts: calling with true twice runs DaemonUtil.init once, and a first call
        // with false does nothing because the flag starts false.
        if (backgroundAlive != needAlive) {
            backgroundAlive = needAlive;
            if (backgroundAlive) {
                Log.i(TAG,"OrbitSDKAndroidSupport [backgroundAlive] call DaemonUtil");
                DaemonUtil.init(context);
            }else {
                DaemonUtil.disable();
            }
        }
    }

    /**
     * Looks up ModulesManager, getInst and extendFunc again on every call. customArgs goes through
     * as one Object[] argument matching extendFunc's fourth parameter; callers here pass none, so
     * it is an empty array. Any failure returns an empty string.
     */
    private static String invokeExtendFuncReflectively(String moduleName, String func, String jsonParam, Object... customArgs) {
        try {
            // 1. 动态加载 ModulesManager 类
            Class<?> modulesManagerClass = Class.forName("com.netease.ntunisdk.modules.api.ModulesManager");

            // 2. 获取 getInst() 方法并调用，获取 ModulesManager 实例
            Method getInstMethod = modulesManagerClass.getDeclaredMethod("getInst");
            Object modulesManagerInstance = getInstMethod.invoke(null);

            // 3. 获取 extendFunc 方法
            Method extendFuncMethod = modulesManagerClass.getDeclaredMethod("extendFunc", String.class, String.class, String.class, Object[].class);
            // 4. 调用 extendFunc 方法
            return (String) extendFuncMethod.invoke(modulesManagerInstance, moduleName, func, jsonParam, customArgs);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. ModulesManager class not found.", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. getInst or extendFunc method not found.", e);
        } catch (Exception e) {
            Log.e(TAG, "OrbitSDKAndroidSupport [invokeExtendFuncReflectively]. Error during reflective call to extendFunc.", e);
        }
        return "";
    }
}
