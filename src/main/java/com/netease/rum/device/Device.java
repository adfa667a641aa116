/*
 * Collects device, app and process metrics for monitoring on Android, such as battery, traffic,
 * memory, CPU, GPU, storage, network, channel and build details. It reads them from system
 * services, sysfs and procfs files, hidden system properties through reflection, and an offscreen
 * EGL context. One lazily created instance holds the Context passed to init, and most getters read
 * through it, so init must run first; init also resolves the app's uid for the traffic counters
 * and captures the GPU strings once. The traffic getters keep running baselines, and two refresh
 * methods fill a shared memory map that the summary getters read later. Most failures are caught,
 * logged and turned into fallbacks such as -1, 0, null or "unknown".
 */
package com.netease.rum.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.netease.rum.MemoryStatus;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

//设备信息数据
public class Device {
    /**
     * Root of the sysfs CPU tree; getNumberOfCPUCores lists its entries through CPU_FILTER.
     */
    private static final String SYM_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";
    private static final String TAG = "Device";

    /**
     * Created lazily by getInstance on first use and then reused, so every caller shares the same
     * Context, traffic baselines, memory map and caches.
     */
    private static Device sDevice = null;

    private Device(){
    }

    public static Device getInstance(){
        if(sDevice == null){
            sDevice = new Device();
        }
        return sDevice;
    }

    //--------------------------------------------------------------------------------------------//
    public Context mContext = null;

    /**
     * Stores the Context that the other instance methods depend on, then runs the two one-time
     * probes: the uid lookup for the traffic counters and the GPU string capture. Calling init
     * again repeats both probes and replaces the Context. initGPUInfo makes its EGL context
     * current on whichever thread calls init.
     */
    public void init(Context context) {
        LogUtil.i("RUM", "Device [init] start");
        mContext = context;
        getRunningProcessUid();
        initGPUInfo();
    }
    //--------------------------------------------------------------------------------------------//
    private int mRunningProcessUid = -1;

    /**
     * Walks the running processes and stores the uid of the first entry whose name equals the
     * application's main process name. If the service, the list or a match is missing, the uid
     * keeps its previous value (-1 before any match), and getTxBytes and getRxBytes then report 0.
     */
    public void getRunningProcessUid() {
        LogUtil.i("RUM", "Device [getRunningProcessUid] start");
        if(mContext == null){
            LogUtil.i("RUM", "Device [getRunningProcessUid] mContext is null");
            return;
        }

        try {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager == null){
                return;
            }

            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos == null || processInfos.size() <= 0) {
                return;
            }

            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.processName == null) {
                    continue;
                }

                // Matching on the main process name picks that one process entry and never a
                // secondary process of the app; the break keeps the first match.
                if (appProcess.processName.equals(applicationInfo.processName)) {
                    mRunningProcessUid = appProcess.uid;
                    break;
                }
            }
        }catch (Exception e){
            LogUtil.i("RUM", "Device [getRunningProcessUid] Exception=" + e.toString());
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------------------//
    private long mPreTx = 0;

    /**
     * Returns the bytes uploaded by the stored uid since the previous call: the cumulative
     * TrafficStats counter minus the baseline in mPreTx, after which the baseline moves up to the
     * counter. The first call therefore returns the whole counter since boot; for example, a
     * counter of 5000 gives 5000, and a later counter of 7000 gives 2000. A counter of 0 or below
     * (no uid, or an unsupported counter) leaves the baseline untouched and yields 0.
     */
    public long getTxBytes(){
        long currentTx = 0;
        if(-1 != mRunningProcessUid){
            currentTx = TrafficStats.getUidTxBytes(mRunningProcessUid);
        }

        LogUtil.i("RUM", "Device [getTxBytes] 现在上传的总流量="+currentTx + ", 之前上传的总流量="+mPreTx+ " Byte");

        long txBytes = 0;
        if (0 != currentTx && 0 <= currentTx) {
            txBytes = currentTx - mPreTx;
            mPreTx = currentTx;
        }

        LogUtil.i("RUM", "Device [getTxBytes] 阶段上传的总流量="+txBytes+" Byte");
        return txBytes;
    }
    //--------------------------------------------------------------------------------------------//
    private long mPreRx = 0;

    /**
     * Uses the same delta scheme as getTxBytes, with its own baseline in mPreRx, so calls must
     * alternate with nothing else resetting that field.
     */
    public long getRxBytes(){
        long currentRx = 0;
        if(-1 != mRunningProcessUid){
            currentRx = TrafficStats.getUidRxBytes(mRunningProcessUid);
        }

        LogUtil.i("RUM", "Device [getTxBytes] 现在下载的总流量="+currentRx + ", 之前下载的总流量="+mPreRx+ " Byte");

        long rxBytes = 0;
        if (0 != currentRx && 0 <= currentRx) {
            rxBytes = currentRx - mPreRx;
            mPreRx = currentRx;
        }

        // Turns a negative difference, which appears if the counter ever falls below the stored
        // baseline, into 0; the baseline has already followed the new counter by this point.
        if(rxBytes < 0){
            rxBytes = 0;
        }

        LogUtil.i("RUM", "Device [getRxBytes] 阶段下载的总流量="+rxBytes+" Byte");
        return rxBytes;
    }
    //--------------------------------------------------------------------------------------------//

    public double getTemperature(){
        // Reads the sticky ACTION_BATTERY_CHANGED intent: passing a null receiver registers
        // nothing and only returns the last broadcast. EXTRA_TEMPERATURE is in tenths of a degree
        // Celsius, so 312 becomes 31.2. Returns -1 when there is no Context or no sticky intent,
        // or when the call throws; a missing extra yields 0.0.
        LogUtil.i("RUM", "Device [setBatteryInfo] start");
        if(mContext == null){
            LogUtil.w("RUM", "Device [setBatteryInfo] context error");
            return -1;
        }

        // Serializes concurrent temperature reads on this instance; the battery level and charging
        // methods below take no lock.
        synchronized (this){
            try {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, ifilter);
                if(batteryStatus != null) {
                    return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
                }
            }catch (Exception e){
                LogUtil.w("RUM", "Device [setBatteryInfo] Exception=" + e.toString());
                e.printStackTrace();
            }
        }
        return -1;
    }
    //--------------------------------------------------------------------------------------------//
    public  double getBatteryLevelInfo(){
        // Gives the battery charge as a fraction computed from level / scale, not as a percentage;
        // for example, level 57 of scale 100 gives 0.57. The scale default of 1 keeps the division
        // defined when the extra is missing, and any exception, including one from a null Context
        // or a null intent, leaves the result at 0.
        double batteryPercent = 0;

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, ifilter);

            int levelI = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scaleI = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            batteryPercent = (levelI / (double)scaleI);
        }catch (Exception e){
            LogUtil.i("RUM", "Device [getBatteryLevelInfo] Exception="+e.toString());
            e.printStackTrace();
        }

        return batteryPercent;
    }
    //--------------------------------------------------------------------------------------------//

    public boolean getBatteryIsCharge(){
        // Counts both the CHARGING and FULL statuses as charging, so a plugged-in full battery
        // reports true; any Throwable leaves false.
        boolean isCharge = false;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            isCharge = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        }catch (Throwable e){
            e.printStackTrace();
        }
        return isCharge;
    }


    //--------------------------------------------------------------------------------------------//

    private HashMap<String,String> mMemInfoMap = new HashMap<String,String>();

    /**
     * Fills the shared mMemInfoMap only on API 23 and above (SDK_INT greater than LOLLIPOP_MR1),
     * using two sources. The keys java_heap, native_heap, stack, total_pss and total_swap come
     * from the MemoryStatus that MemoryMonitorManager returns, while code, graphics, private_other
     * and system come from Debug.MemoryInfo.getMemoryStat. freshMeminfo writes the same nine keys
     * from getMemoryStat alone, so whichever of the two ran last decides what the getSummary
     * methods return.
     */
    public void freshMeminfoBySmap() {
        LogUtil.i("RUM", "Device [freshMeminfoBySmap] start");
        if(mContext == null){
            LogUtil.w("RUM", "Device [freshMeminfoBySmap] mContext error");
            return ;
        }

        if(mMemInfoMap == null){
            LogUtil.w("RUM", "Device [freshMeminfoBySmap] mMemInfoMap error");
            return ;
        }

        try{
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if(mActivityManager == null){
                LogUtil.w("RUM", "Device [freshMeminfoBySmap] mActivityManager error");
                return ;
            }

            // getProcessMemoryInfo returns one MemoryInfo per pid in the given array, so index 0
            // is this process.
            Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(new int[]{ pid });
            if(memoryInfoArray == null || memoryInfoArray.length <= 0){
                LogUtil.w("RUM", "Device [freshMeminfoBySmap] memoryInfoArray error");
                return ;
            }

            Debug.MemoryInfo myMemInfo = memoryInfoArray[0];
            if( myMemInfo == null){
                LogUtil.w("RUM", "Device [freshMeminfoBySmap] mMemoryInfo error");
                return;
            }

            // Called on every refresh at any API level, although its fields are stored only inside
            // the API check below.
            MemoryStatus memoryStatus = MemoryMonitorManager.getInstance().getFullStatus();

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){

                String javaHeap = myMemInfo.getMemoryStat("summary.java-heap");
                mMemInfoMap.put("java_heap", String.valueOf(memoryStatus.dalvikHeapPss));

                String nativeHeap = myMemInfo.getMemoryStat("summary.native-heap");
                mMemInfoMap.put("native_heap", String.valueOf(memoryStatus.nativeHeapPss));

                String code = myMemInfo.getMemoryStat("summary.code");
                mMemInfoMap.put("code", code);

                String stack = myMemInfo.getMemoryStat("summary.stack");
                mMemInfoMap.put("stack", String.valueOf(memoryStatus.stack));

                String graphics = myMemInfo.getMemoryStat("summary.graphics");
                mMemInfoMap.put("graphics", graphics);

                String privateOther = myMemInfo.getMemoryStat("summary.private-other");
                mMemInfoMap.put("private_other", privateOther);

                String system = myMemInfo.getMemoryStat("summary.system");
                mMemInfoMap.put("system", system);

                String totalPss = myMemInfo.getMemoryStat("summary.total-pss");
                mMemInfoMap.put("total_pss", String.valueOf(memoryStatus.totalPss));

                String totalSwap = myMemInfo.getMemoryStat("summary.total-swap");
                mMemInfoMap.put("total_swap", String.valueOf(memoryStatus.totalSwapPss));
            }
        }catch (Exception e){
            LogUtil.w("RUM", "Device [freshMeminfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Writes the nine summary entries only from this process's own getMemoryStat strings. The
     * guards are the same as in freshMeminfoBySmap: no Context, no ActivityManager or an empty
     * result returns early and leaves the earlier map values in place. Below API 23 the map is not
     * touched.
     */
    public void freshMeminfo() {
        LogUtil.i("RUM", "Device [freshMeminfo] start");
        if(mContext == null){
            LogUtil.w("RUM", "Device [freshMeminfo] mContext error");
            return ;
        }

        if(mMemInfoMap == null){
            LogUtil.w("RUM", "Device [freshMeminfo] mMemInfoMap error");
            return ;
        }

        try{
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if(mActivityManager == null){
                LogUtil.w("RUM", "Device [freshMeminfo] mActivityManager error");
                return ;
            }

            Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(new int[]{ pid });
            if(memoryInfoArray == null || memoryInfoArray.length <= 0){
                LogUtil.w("RUM", "Device [freshMeminfo] memoryInfoArray error");
                return ;
            }

            Debug.MemoryInfo myMemInfo = memoryInfoArray[0];
            if( myMemInfo == null){
                LogUtil.w("RUM", "Device [freshMeminfo] mMemoryInfo error");
                return;
            }

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){

                String javaHeap = myMemInfo.getMemoryStat("summary.java-heap");
                mMemInfoMap.put("java_heap", javaHeap);

                String nativeHeap = myMemInfo.getMemoryStat("summary.native-heap");
                mMemInfoMap.put("native_heap", nativeHeap);

                String code = myMemInfo.getMemoryStat("summary.code");
                mMemInfoMap.put("code", code);

                String stack = myMemInfo.getMemoryStat("summary.stack");
                mMemInfoMap.put("stack", stack);

                String graphics = myMemInfo.getMemoryStat("summary.graphics");
                mMemInfoMap.put("graphics", graphics);

                String privateOther = myMemInfo.getMemoryStat("summary.private-other");
                mMemInfoMap.put("private_other", privateOther);

                String system = myMemInfo.getMemoryStat("summary.system");
                mMemInfoMap.put("system", system);

                String totalPss = myMemInfo.getMemoryStat("summary.total-pss");
                mMemInfoMap.put("total_pss", totalPss);

                String totalSwap = myMemInfo.getMemoryStat("summary.total-swap");
                mMemInfoMap.put("total_swap", totalSwap);
            }
        }catch (Exception e){
            LogUtil.w("RUM", "Device [freshMeminfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored java_heap string, or "unknown" when no refresh has stored that key yet.
     */
    public String getSummaryJavaHeap(){
        String summaryJavaHeap = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryJavaHeap] mMemInfoMap error");
            return summaryJavaHeap;
        }

        if(!mMemInfoMap.containsKey("java_heap")){
            LogUtil.i("RUM", "Device [getSummaryJavaHeap] 不包含 key：java_heap");
            return summaryJavaHeap;
        }

        summaryJavaHeap = mMemInfoMap.get("java_heap");

        return summaryJavaHeap;
    }

    /**
     * This getter has no containsKey check, so before any refresh it returns null from
     * HashMap.get; the "unknown" default comes back only from the null-map branch. The same holds
     * for the other summary getters below.
     */
    public String getSummaryNativeHeap(){
        String summaryNativeHeap = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryNativeHeap] mMemInfoMap error");
            return summaryNativeHeap;
        }

        summaryNativeHeap = mMemInfoMap.get("native_heap");

        return  summaryNativeHeap;
    }

    public String getSummaryCode(){
        String summaryCode = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryCode] mMemInfoMap error");
            return summaryCode;
        }

        summaryCode = mMemInfoMap.get("code");
        LogUtil.i("RUM", "Device [getSummaryCode] summaryCode="+summaryCode);

        return  summaryCode;
    }

    /**
     * Reads the stack entry directly; a missing key yields null, as in the neighbouring getters.
     */
    public String getSummaryStack(){
        String summaryStack = mMemInfoMap.get("stack");
       LogUtil.i("RUM", "Device [getSummaryStack] summaryStack="+summaryStack);
        return summaryStack;
    }

    public String getSummaryGraphics(){
        String summaryGraphics = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryGraphics] mMemInfoMap error");
            return summaryGraphics;
        }

        summaryGraphics = mMemInfoMap.get("graphics");

        return summaryGraphics;
    }

    public String getSummaryPrivateOther(){
        String summaryPrivateOther = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryPrivateOther] mMemInfoMap error");
            return summaryPrivateOther;
        }

        summaryPrivateOther = mMemInfoMap.get("private_other");

        return summaryPrivateOther;
    }

    public String getSummarySystem(){
        String summarySystem = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummarySystem] mMemInfoMap error");
            return summarySystem;
        }

        summarySystem = mMemInfoMap.get("system");
        LogUtil.i("RUM", "Device [getSummarySystem] summarySystem="+summarySystem);

        return summarySystem;
    }

    /**
     * Returns whichever total_pss string the last refresh stored: the MemoryStatus figure after
     * freshMeminfoBySmap, or the getMemoryStat figure after freshMeminfo.
     */
    public String getSummaryTotalPss(){
        String summaryTotalPss = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryTotalPss] mMemInfoMap error");
            return summaryTotalPss;
        }

        summaryTotalPss = mMemInfoMap.get("total_pss");
        LogUtil.i("RUM", "Device [getSummaryTotalPss] summaryTotalPss="+summaryTotalPss);

        return summaryTotalPss;
    }

    public String getSummaryTotalSwap(){
        String summaryTotalSwap = "unknown";

        if(mMemInfoMap == null){
            LogUtil.i("RUM", "Device [getSummaryTotalSwap] mMemInfoMap error");
            return summaryTotalSwap;
        }

        summaryTotalSwap = mMemInfoMap.get("total_swap");
        LogUtil.i("RUM", "Device [getSummaryTotalSwap] summaryTotalSwap="+summaryTotalSwap);

        return summaryTotalSwap;
    }

    //--------------------------------------------------------------------------------------------//

    public int getNumberOfCPUCores() {
        // Counts the CPU entries under /sys/devices/system/cpu/ that CPU_FILTER accepts, so cpu0
        // to cpu7 give 8, while cpufreq and cpuidle are rejected. The count covers every matching
        // entry present, whether or not that core is online. listFiles returns null when the
        // directory cannot be listed, which ends up in the NullPointerException branch and a
        // result of -1.
        LogUtil.i("RUM", "Device [getNumberOfCPUCores] start");
        int cores = -1;

        try{
            cores = new File(SYM_DEVICES_SYSTEM_CPU).listFiles(CPU_FILTER).length;
        }catch (SecurityException e){
            LogUtil.w("RUM", "Device [getNumberOfCPUCores] SecurityException="+e.toString());
            e.printStackTrace();
        }catch (NullPointerException e){
            LogUtil.w("RUM", "Device [getNumberOfCPUCores] NullPointerException="+e.toString());
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("RUM", "Device [getNumberOfCPUCores] Exception="+e.toString());
            e.printStackTrace();
        }

        return cores;

    }

    /**
     * Accepts a file only if its name is "cpu" followed by nothing but decimal digits; the loop
     * starts at index 3, right after the prefix. A bare "cpu" also passes, because the loop body
     * never runs for it.
     */
    private FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file == null || !file.exists()) {
                return false;
            }

            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName) || !fileName.startsWith("cpu")) {
                return false;
            }

            for (int i = 3; i < fileName.length(); i++) {
                if (fileName.charAt(i) < '0' || fileName.charAt(i) > '9') {
                    return false;
                }
            }

            return true;
        }
    };

    //--------------------------------------------------------------------------------------------//
    private GLSurfaceView mGlView = null;
    private ViewGroup mViewGroup = null;

    /**
     * Filled once by initGPUInfo and left null when any EGL step fails, which is what the three
     * getters then report.
     */
    private String mGlRenderer = null;
    private String mGlVendor = null;
    private String mGlVersion = null;

    /**
     * Creates an OpenGL ES 2 context on an offscreen 100x100 pbuffer, so glGetString can be
     * queried without any view, and stores the renderer, vendor and version strings. The attribute
     * arrays below are EGL key/value pairs, each terminated by EGL_NONE.
     */
    private void initGPUInfo(){
        LogUtil.i("RUM", "Device [initGPUInfo] start");

        // Paired with the value 2 in attribList, this attribute asks eglCreateContext for an
        // OpenGL ES 2 context.
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

        int EGL_SURFACE_SIZE = 100;
        int[] surfaceAttribs_size = {EGL10.EGL_WIDTH, EGL_SURFACE_SIZE,
                EGL10.EGL_HEIGHT, EGL_SURFACE_SIZE,
                EGL10.EGL_NONE };

        // Asks for no depth or stencil buffer and 8 bits per RGBA channel; only a config that can
        // back the small pbuffer is needed.
        int[] configAttribs = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_NONE
        };

        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            if (display == EGL10.EGL_NO_DISPLAY) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglGetDisplay failed");
                return;
            }

            int[] version = new int[2];
            if (!egl.eglInitialize(display, version)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglInitialize failed");
                return;
            }

            int numConfigs[] = new int[1];
            // This first call passes a null array only to learn how many configs match; the second
            // call fills an array of exactly that size. With zero matches the method returns
            // without logging.
            if (!egl.eglChooseConfig(display, configAttribs, null, 0, numConfigs)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglChooseConfig failed");
                return;
            }

            int numOfConfig = numConfigs[0];
            if (numOfConfig <= 0) {
                return;
            }

            EGLConfig configs[] = new EGLConfig[numOfConfig];
            if (!egl.eglChooseConfig(display, configAttribs, configs, numOfConfig, numConfigs)) {
                LogUtil.i("RUM", "Device [initGPUInfo] eglChooseConfig#2 failed");
                return;
            }

            // The first matching config backs both the context and the pbuffer, which keeps the
            // two compatible for eglMakeCurrent.
            EGLContext mEGLContext = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, attribList);
            EGLSurface mEGLSurface = egl.eglCreatePbufferSurface(display, configs[0], surfaceAttribs_size);

            if (mEGLSurface == EGL10.EGL_NO_SURFACE) {
                egl.eglDestroyContext(display, mEGLContext);
                LogUtil.i("RUM", "Device [initGPUInfo] mEGLSurface="+mEGLSurface + ", call eglDestroyContext");
                return;
            }

            // glGetString reads from the context that is current on the calling thread, so this
            // step must succeed before the queries below.
            if (!egl.eglMakeCurrent(display, mEGLSurface, mEGLSurface, mEGLContext)) {
                LogUtil.i("RUM", "Device [initGPUInfo] egl error="+egl.eglGetError());
                return;
            }

            GL10 gl = (GL10) mEGLContext.getGL();
            mGlRenderer = gl.glGetString(GL10.GL_RENDERER);
            mGlVendor   = gl.glGetString(GL10.GL_VENDOR);
            mGlVersion  = gl.glGetString(GL10.GL_VERSION);
            LogUtil.i("RUM", "Device [initGPUInfo] mGlRenderer="+mGlRenderer + ", mGlVendor="+mGlVendor +", mGlVersion="+ mGlVersion);
        }catch (Exception e){
            LogUtil.w("RUM", "Device [initGPUInfo] Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    public String getGlRenderer(){
        return  mGlRenderer;
    }

    public String getGlVendor(){
        return  mGlVendor;
    }

    public String getGlVersion(){
        return  mGlVersion;
    }

    //--------------------------------------------------------------------------------------------//
    public boolean isRooted() {
        // Reports root when an su binary exists at either of two fixed system paths; no other
        // location is checked.
        LogUtil.i("RUM", "Device [isRooted] start");
        boolean rooted = false;
        try {
            rooted = (new File("/system/bin/su").exists())
                    || (new File("/system/xbin/su").exists());
        }catch (Exception e){
            LogUtil.w("RUM", "Device [isRooted] Exceptio="+e.toString());
            e.printStackTrace();
        }
        return rooted;
    }
    //--------------------------------------------------------------------------------------------//

    public static String getBundleVersion(Context context){
        // This method is static and works with whatever Context is passed in rather than the
        // stored one. It returns the package versionName, or "unknown" when the context is null,
        // the package lookup fails, or versionName is null.
        LogUtil.i("RUM", "Device [getBundleVersion] start");
        String version = "unknown";
        if(context == null){
            LogUtil.i("RUM", "Device [getBundleVersion] context error");
            return version;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(info != null && info.versionName != null){
                version = info.versionName;
            }
        }catch (PackageManager.NameNotFoundException e){
            LogUtil.w("RUM", "DiInfo [getBundleVersion] NameNotFoundException=" + e.toString());
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("RUM", "DiInfo [getBundleVersion] Exception=" + e.toString());
            e.printStackTrace();
        }
        return  version;
    }
    //--------------------------------------------------------------------------------------------//



    public String getBundleIdentifier(){
        // Returns the stored Context's package name; "unknown" comes back only when init has not
        // supplied a Context.
        LogUtil.i("RUM", "Device [getBundleIdentifier] start");
        String bundleIdentify = "unknown";
        if(mContext == null){
            LogUtil.i("RUM", "Device [getBundleIdentifier] context error");
            return bundleIdentify;
        }
        String packageName = mContext.getPackageName();
        return packageName;
    }
    //--------------------------------------------------------------------------------------------//
    private JSONObject mChannelInfosJson = null;

    /**
     * Loads the asset channel_infos_data lazily, parses it as JSON and caches the object held
     * under a key of its main_channel object. The loop overwrites the cache for every key, so with
     * several keys the last one the iterator yields wins, and a last value that is not an object
     * leaves null. A failed or empty load keeps the cache null, so the next call tries again;
     * without a Context the current cache is returned as it is.
     */
    public JSONObject getChannelInfos(){
        LogUtil.i("RUM", "Device [getChannelInfos] start");
        if(mContext == null){
            LogUtil.w("RUM", "Device [getChannelInfos] mContext error");
            return mChannelInfosJson;
        }

        if(mChannelInfosJson == null){
            try {
                String channelInfos = Util.getAssetFileContent(mContext, "channel_infos_data");
                LogUtil.i("RUM", "Device [getChannelInfos] channelInfos =" + channelInfos);
                // TextUtils.isEmpty covers both null and empty asset content, and either one skips
                // parsing.
                if (!TextUtils.isEmpty(channelInfos)) {
                    JSONObject js = new JSONObject(channelInfos);
                    if (js.has("main_channel")) {
                        JSONObject mChannel_infos = js.optJSONObject("main_channel");
                        if ( mChannel_infos != null && mChannel_infos.length() > 0) {
                            Iterator<String> iterator = mChannel_infos.keys();
                            while (iterator.hasNext()) {
                                String it = iterator.next();
                                mChannelInfosJson = mChannel_infos.optJSONObject(it);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.i("RUM", "Device [getChannelInfos] Exception=" + e.toString());
                e.printStackTrace();
            }
        }

        if(mChannelInfosJson != null){
            LogUtil.i("RUM", "Device [getChannelInfos] mChannelInfosJson="+mChannelInfosJson.toString());
        }
        return mChannelInfosJson;
    }

    /**
     * Reads only the cache that getChannelInfos fills, so it returns "unknown" until that method
     * has succeeded once; the same holds for getChannel.
     */
    public String getChannelVersion() {
        String channelVersion = "unknown";
        if(mChannelInfosJson != null && mChannelInfosJson.has("version")) {
            channelVersion = mChannelInfosJson.optString("version", "unknown");
        }
        return channelVersion;
    }

    public String getChannel() {
        String channel = "unknown";
        if(mChannelInfosJson != null && mChannelInfosJson.has("channel_id")) {
            channel = mChannelInfosJson.optString("channel_id", "unknown");
        }
        return channel;
    }

    /**
     * Formats the display metrics of the Context's resources as width x height in pixels, for
     * example 1080x2340.
     */
    public String getScreenResolution(){
        LogUtil.i("RUM", "Device [getScreenResolution] start");
        if(mContext == null){
            LogUtil.w("RUM", "Device [getScreenResolution] mContext error");
            return "unknown";
        }

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        String result = "unknown";
        if(displayMetrics != null) {
            result = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------//

    public double getTotalMemory() {
        // Reads only the first line of /proc/meminfo, expected to be the MemTotal line, and
        // converts its kB figure to MB by integer division. For "MemTotal:  3824568 kB", splitting
        // on whitespace puts the number at index 1, and 3824568 / 1024 = 3734. Any read or parse
        // failure returns 0.
        LogUtil.i("RUM", "Device [getTotalMemory] start");
        String path = "/proc/meminfo";
        String line = "";
        String[] arrayOfString;
        long initial_memory = 0;
        try {
            FileReader localFileReader = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            line = localBufferedReader.readLine();
            arrayOfString = line.split("\\s+");
            initial_memory = Integer.valueOf(arrayOfString[1]).longValue() / 1024;

            localBufferedReader.close();
        } catch (IOException e) {
            LogUtil.w("RUM", "Device [getTotalMemory] IOException=" +e.toString());
            e.toString();
        }catch (Exception e){
            LogUtil.w("RUM", "Device [getTotalMemory] Exception=" +e.toString());
            e.toString();
        }
        return initial_memory;
    }

    //--------------------------------------------------------------------------------------------//

    public int getTotalSize() {
        // Returns the total size of the primary external storage in MB, cast to int. For example,
        // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, which gives 3906.
        // Returns -1 when the storage is not mounted or StatFs throws.
        LogUtil.i("RUM", "Device [getTotalSize] start");
        int total = -1;
        try {
            // StatFs is built before the mount check, so an unusable path throws here and ends in
            // the catch with -1.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                total = (int) (blockSize * totalBlocks / 1024.0 / 1024.0);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.i("RUM", "Device [getTotalSize] Exception="+e.toString());
        }
        return total;
    }
    //--------------------------------------------------------------------------------------------//

    public double getAvailableSize() {
        // Uses the same computation as getTotalSize but with the blocks available to apps, giving
        // free space in MB. The int result is widened to double on return, so it never has a
        // fraction.
        LogUtil.i("RUM", "DiInfo [getAvailableSize] start");
        int avaliable = -1;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getAvailableBlocksLong();
                avaliable = (int) (blockSize * totalBlocks / 1024.0 / 1024.0);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.i("RUM", "Device [getAvailableSize] Exception="+e.toString());
        }
        return avaliable;
    }

    /**
     * Returns the highest current frequency among cpu0 to cpuN-1, where N comes from
     * getNumberOfCPUCores; scaling_cur_freq holds kHz. A core whose file is missing, such as an
     * offline one, is skipped, and a file that fails to parse skips only that core. Returns -1
     * when there is no core count or no file could be read.
     */
    public int getCPUFreqKHz() {
        LogUtil.i("RUM", "Device [getCPUFreqKHz] start");
        int result = -1;
        try {
            int numOfCpuCores = getNumberOfCPUCores();
            if (numOfCpuCores <= 0) {
                return result;
            }

            int currentCpuFreq = -1;
            for (int pos = 0; pos < numOfCpuCores; pos++) {
                String contentfileName = "/sys/devices/system/cpu/cpu" + pos + "/cpufreq/scaling_cur_freq";
                File file = new File(contentfileName);
                if (!file.exists()) {
                    continue;
                }

                // Reads up to 128 bytes and keeps only the leading digits, so "1804800\n" becomes
                // 1804800. An empty or non-numeric file gives an empty string and a
                // NumberFormatException, which is logged.
                byte[] btyes = new byte[128];
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    inputStream.read(btyes);

                    int endIndex = 0;
                    while (btyes[endIndex] >= '0' && btyes[endIndex] <= '9' && endIndex < 128) {
                        endIndex++;
                    }
                    Integer freq = Integer.parseInt(new String(btyes, 0, endIndex));
                    if (freq > currentCpuFreq) {
                        currentCpuFreq = freq;
                    }
                } catch (NumberFormatException e) {
                    LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] NumberFormatException=" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] Exception=" + e.toString());
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases each per-core stream before the next file is
                    // opened; an IOException from close ends the loop through the outer handler
                    // and leaves -1.
                    inputStream.close();
                }
            }
            result = currentCpuFreq;
        }catch (IOException e){
            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] IOException="+e.toString());
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("RUM", "Device [getCPUMaxFreqKHz] Exception2="+e.toString());
            e.printStackTrace();
        }

        return  result;
    }
    //--------------------------------------------------------------------------------------------//

    public String getPlatform(){
        // Calls the hidden android.os.SystemProperties.get(String) through reflection to read
        // ro.board.platform; if reflection fails, the value stays null, none of the rewrites below
        // apply, and the method returns null.
        LogUtil.i("RUM", "Device [getPlatform] start");
        String platform = null;
        try{
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class);
            Object platformObject = getMethod.invoke(null, "ro.board.platform");
            if(platformObject != null){
                platform = (String)platformObject;
            }
        }catch (Exception e){
            LogUtil.w("RUM", "Device [getPlatform] Exception="+e.toString());
            e.printStackTrace();
        }

        // For mtk and mrvl, Build.HARDWARE replaces the property. A value containing exynos is
        // replaced by the hardware string from exynos onward, but only when the hardware string
        // also contains exynos; for example, HARDWARE "abcexynos9" becomes "exynos9". Otherwise
        // the property value is kept.
        if ("mtk".equals(platform) || "mrvl".equals(platform)) {
            platform = Build.HARDWARE;
        } else if (platform != null && platform.contains("exynos")) {
            String Hardware = Build.HARDWARE;
            if (!TextUtils.isEmpty(Hardware) && Hardware.contains("exynos")) {
                int endIndex = Hardware.indexOf("exynos");
                if (endIndex < Hardware.length()) {
                    platform = Hardware.substring(endIndex, Hardware.length());
                }
            }
        }

        return  platform;
    }
    //--------------------------------------------------------------------------------------------//

    private double mTopCPU = 0;
    /**
     * Holds the last VSS figure parsed from top, converted to megabytes from a G suffix; it keeps
     * its old value whenever a reading has no such suffix.
     */
    private double mTopVSS = 0;
    /**
     * Set by the first getProcessCpuRate call, so later calls start no further sampling thread.
     */
    private boolean mExecTop = false;

    /**
     * Starts a named thread once, and that thread loops forever. Each round it runs top for this
     * pid, takes the first output line that contains the package name, parses the VSS and CPU
     * columns and sends them to the reporting singleton as vss_memory and app_cpu_usage. It then
     * sleeps for the configured probe interval, which is re-read every round, so a config change
     * takes effect on the next sleep.
     */
    public void getProcessCpuRate() {
        LogUtil.i("RUM", "Device [getProcessCpuRate] start");

        if (!mExecTop) {
            LogUtil.i("RUM", "Device [getProcessCpuRate] 创建新线程");
            mExecTop = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process p = null;
                    int pid = android.os.Process.myPid();
                    while(true) {
                        LogUtil.i("RUM", "Device [getProcessCpuRate] 11111");
                        try {
                            // Each round spawns a new top process; after the first matching line
                            // is read, the finally block destroys the process, so it does not keep
                            // running after the break.
                            p = Runtime.getRuntime().exec("top -p "+pid);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            String result;
                            while (true) {
                                result = reader.readLine();

                                if (result == null) {
                                    break;
                                }

                                LogUtil.i("RUM", "Device [getProcessCpuRate] " + "Result=" + result);
                                if (!result.contains(mContext.getPackageName())) {
                                    continue;
                                }

                                // The token count selects the column layout: with 13 tokens VSS is
                                // index 5 and CPU is index 9, and with 12 tokens they are 4 and 8.
                                // Leading spaces produce an empty first token that counts too, and
                                // any other count publishes nothing that round.
                                String[] top_result = result.split("\\s+");
                                if (top_result != null && top_result.length == 13) {
                                    try {
                                        String currentVSS = top_result[5];
                                        String currentCPU = top_result[9];

                                        // Only a value with a G suffix updates mTopVSS, so "1.5G"
                                        // becomes 1536.0; other units leave the previous value,
                                        // and that value is still published below.
                                        if(currentVSS.endsWith("G")){
                                            currentVSS = currentVSS.replace("G", "");
                                            mTopVSS = Double.parseDouble(currentVSS);
                                            mTopVSS = mTopVSS * 1024;
                                        }
                                        mTopCPU = Double.parseDouble(currentCPU);
                                    }catch (Exception e){
                                        LogUtil.w("RUM", "Device [getProcessCpuRate] Exception=" + e.toString());
                                        e.printStackTrace();
                                    }
                                    // Runs even when parsing threw, in which case the previous
                                    // values (initially 0) are sent again.
                                    Rum.sharedInstance().make_rum_pair("vss_memory", mTopVSS);
                                    Rum.sharedInstance().make_rum_pair("app_cpu_usage", mTopCPU);
                                }

                                if (top_result != null && top_result.length == 12) {
                                    try {
                                        String currentVSS = top_result[4];
                                        String currentCPU = top_result[8];

                                        if(currentVSS.endsWith("G")){
                                            currentVSS = currentVSS.replace("G", "");
                                            mTopVSS = Double.parseDouble(currentVSS);
                                            mTopVSS = mTopVSS * 1024;
                                        }
                                        mTopCPU = Double.parseDouble(currentCPU);
                                    }catch (Exception e){
                                        LogUtil.w("RUM", "Device [getProcessCpuRate] Exception=" + e.toString());
                                        e.printStackTrace();
                                    }
                                    Rum.sharedInstance().make_rum_pair("vss_memory", mTopVSS);
                                    Rum.sharedInstance().make_rum_pair("app_cpu_usage", mTopCPU);
                                }

                                // only the first line of this process is used per probe
                                break;
                            }
                        } catch (Exception e) {
                            LogUtil.i("RUM", "Device [getProcessCpuRate] Exception1=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            if(p != null) {
                                p.destroy();
                            }
                        }
                        try {
                            int probeInterval = ConfigProxy.getInstance().getConfigData().getEpiProbeInterval();
                            LogUtil.i("RUM", "Device [getProcessCpuRate] probeInterval="+probeInterval);
                            // probeInterval is in seconds. An exception here, including an
                            // interrupt or a negative interval, is logged, and the loop probes
                            // again at once.
                            Thread.sleep(probeInterval * 1000);
                        } catch (Exception e) {
                            LogUtil.i("RUM", "Device [getProcessCpuRate] Exception2=" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.setName("execTop");
            thread.start();
        }
    }

    /**
     * Calls the hidden SystemProperties.get(String, String) through reflection and passes an empty
     * string as the platform default. An unset property therefore comes back as an empty string,
     * and defaultD is returned only when the reflective call itself throws. The class object is
     * passed as the receiver, which a static method ignores.
     */
    public String getSystemProperty(String propName, String defaultD) {
        String value = defaultD;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            value = (String) (spClz.getMethod("get", String.class, String.class).invoke(spClz, propName, ""));
        } catch (Exception e) {
            LogUtil.w("RUM", "Device [getSystemProperty] Exception=" + e.toString());
            e.printStackTrace();
        }

        LogUtil.w("RUM", "Device [getSystemProperty] " + propName + " = " + value);
        return value;
    }

    /**
     * Any ABI containing x86, such as x86 or x86_64, maps to x86; everything else, including an
     * empty property, is reported as ARM.
     */
    public String getCPUType() {
        String cpu = getSystemProperty("ro.product.cpu.abi", "ARM");
        if (cpu.contains("x86")) {
            return "x86";
        }

        return "ARM";
    }

    //--------------------------------------------------------------------------------------------//

    private byte[] readELFHeadrIndentArray(File file) {
        // Returns the first 16 bytes of the file, the ELF e_ident block. Returns null when the
        // file is missing or unreadable, or when the first read returns fewer than 16 bytes. Byte
        // 4 of that block is EI_CLASS, where 1 marks a 32-bit object and 2 a 64-bit one, and
        // isLibc64 relies on it.
        if (file == null || !file.exists()) {
            return null;
        }
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            byte[] indentArray = new byte[16];
            int len = fis.read(indentArray, 0, 16);
            if (len != 16) {
                LogUtil.e(TAG, "Device [readELFHeadrIndentArray] Error: e_indent lenght should be 16, but actual is " + len);
                return null;
            }
            return indentArray;
        } catch (Throwable t) {
            LogUtil.w(TAG, "Device [readELFHeadrIndentArray] Throwable=" + t.toString());
            t.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    LogUtil.w(TAG, "Device [readELFHeadrIndentArray] Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Checks libc in /system/lib first, then in /system/lib64, and reports 64-bit if either file's
     * ELF class byte is 2; missing or unreadable files count as not 64-bit.
     */
    private boolean isLibc64() {
        File libc = new File("/system/lib/libc.so");
        if (libc.exists()) {
            byte[] array = readELFHeadrIndentArray(libc);
            if (array != null && array[4] == 2) {
                LogUtil.i(TAG, "Device [isLibc64] /system/lib/libc.so is 64bit");
                return true;
            }
        }
        libc = new File("/system/lib64/libc.so");
        if (libc.exists()) {
            byte[] array = readELFHeadrIndentArray(libc);
            if (array != null && array.length > 4 && array[4] == 2) {
                LogUtil.i(TAG, "Device [isLibc64] /system/lib64/libc.so is 64bit");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs three checks in order, and the first hit returns 64: a non-empty
     * ro.product.cpu.abilist64 property, a first /proc/cpuinfo line mentioning arch64, and a
     * 64-bit libc. With none of them it returns 32; a null Context returns -1, and the Context is
     * not used otherwise.
     */
    public int getArchType(Context ctx) {
        if (ctx == null) {
            return -1;
        }

        // getSystemProperty returns an empty string for an unset property, so a length of 0 means
        // there is no 64-bit ABI list.
        String lib64List = getSystemProperty("ro.product.cpu.abilist64", "");
        if (lib64List.length() > 0) {
            LogUtil.i(TAG, "Device [getArchType] CPU arch is 64bit");
            return 64;
        }

        if (isCPUInfo64()) {
            LogUtil.i(TAG, "Device [getArchType] CPU arch isCPUInfo64");
            return 64;
        }

        if (isLibc64()) {
            LogUtil.i(TAG, "Device [getArchType] CPU arch isLibc64");
            return 64;
        }

        LogUtil.i(TAG, "Device [getArchType] return cpu DEFAULT 32bit!");
        return 32;
    }

    /**
     * Looks only at the first line of /proc/cpuinfo and lowercases it, so a line such as
     * "Processor : AArch64 Processor rev 4" matches arch64. A missing file, an empty first line or
     * a read error gives false.
     */
    private boolean isCPUInfo64() {
        File file = new File("/proc/cpuinfo");
        if (!file.exists()) {
            return false;
        }

        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is), 512);
            String line = br.readLine();
            if (!TextUtils.isEmpty(line) && line.toLowerCase(Locale.US).contains("arch64")) {
                LogUtil.i(TAG, "Device [isCPUInfo64] /proc/cpuinfo contains is arch64");
                return true;
            }
            LogUtil.i(TAG, "Device [isCPUInfo64] /proc/cpuinfo is not arch64");
            return false;
        } catch (Throwable t) {
            LogUtil.w(TAG, "Device [isCPUInfo64] /proc/cpuinfo error = " + t.toString());
            t.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    LogUtil.w(TAG, "Device [isCPUInfo64] Exception = " + e.toString());
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogUtil.w(TAG, "Device [isCPUInfo64] Exception2 = " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole of /proc/cpuinfo into a list, then returns the text between the first and
     * second colons of the first line containing Hardware. For example, "Hardware\t: XYZ" yields "
     * XYZ" with its leading space kept. Returns an empty string when no such line exists or the
     * file cannot be read.
     */
    public String getCpuHardware() {
        LogUtil.i("Device [getCpuInfo] start");
        String path = "/proc/cpuinfo";
        String line = "";
        List<String> cpuInfoList = new ArrayList<>();
        try {
            FileReader localFileReader = new FileReader(path);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            while((line = localBufferedReader.readLine()) != null) {
                cpuInfoList.add(line);
            }

            localBufferedReader.close();
        } catch (IOException e) {
            LogUtil.w("Device [getCpuInfo] IOException=" +e.toString());
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("Device [getCpuInfo] Exception=" +e.toString());
            e.printStackTrace();
        }

        for(String cpuInfo : cpuInfoList){
            if(cpuInfo.contains("Hardware")){
                String[] cpuInfoArrays = cpuInfo.split(":");
                if(cpuInfoArrays != null && cpuInfoArrays.length >= 2) {
                    return cpuInfoArrays[1];
                }
            }
        }
        return "";
    }
    //--------------------------------------------------------------------------------------------//

    public String getBaseVersion(){
        // Calls the static getBaseVersion method of an optional SDK class through reflection, so
        // this code runs without that SDK on the classpath. When the class or method is missing,
        // or the call fails, it returns "unknown".
        LogUtil.i("Device [getBaseVersion] start");
        String baseVersion = "unknown";
        try {
            Class<?> classType = Class.forName("com.netease.ntunisdk.base.SdkMgr");
            Method getMethod = classType.getDeclaredMethod("getBaseVersion");

            baseVersion = (String) getMethod.invoke(classType);
            LogUtil.i("Device [startCrashHandle] baseVersion =" + baseVersion);
        }catch (ClassNotFoundException e){
            LogUtil.w("Device [setBaseVersion] ClassNotFoundException=" + e);
            e.printStackTrace();
        }catch (NoSuchMethodException e) {
            LogUtil.w("Device [setBaseVersion] NoSuchMethodException=" + e);
            e.printStackTrace();
        }catch (IllegalArgumentException e) {
            LogUtil.w("Device [setBaseVersion] IllegalArgumentException=" + e);
            e.printStackTrace();
        }catch (IllegalAccessException e){
            LogUtil.w("Device [setBaseVersion] IllegalAccessException=" + e);
            e.printStackTrace();
        }catch (InvocationTargetException e) {
            LogUtil.w("Device [setBaseVersion] InvocationTargetException=" + e);
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("Device [setBaseVersion] Exception=" + e);
            e.printStackTrace();
        }
        return  baseVersion;
    }
    //--------------------------------------------------------------------------------------------//

    public String isContainSD(){
        // Returns the string "true" or "false" rather than a boolean; only the MEDIA_MOUNTED state
        // counts, so a read-only mount reports false.
        LogUtil.i("Device [isContainSD] start");
        String status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status)){
            return "true";
        }
        return "false";
    }
    //--------------------------------------------------------------------------------------------//

    public String getVersionCode(Context context){
        // Returns the package versionCode as a decimal string, so 123 gives "123", or "unknown"
        // when the context is null or the lookup fails.
        LogUtil.i("Device [getVersionCode] start");
        String versionCode = "unknown";
        if(context == null){
            LogUtil.i("Device [getVersionCode] context error");
            return versionCode;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w("Device [getVersionCode] NameNotFoundException=" + e.toString());
            e.printStackTrace();
        }catch (Exception e){
            LogUtil.w("Device [getVersionCode] NameNotFoundException=" + e.toString());
            e.printStackTrace();
        }
        return  versionCode;
    }
    //--------------------------------------------------------------------------------------------//

    public String getNetType(){
        // Maps the active network to "WIFI" or "RADIO" (mobile). Any other type, no active network
        // or a failure gives "UNKNOWN", while a missing Context gives an empty string.
        LogUtil.i("Device [getNetType] start");

        String netType = "UNKNOWN";
        if(mContext == null){
            LogUtil.i("Device [getNetType] context error");
            return "";
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                NetworkInfo.DetailedState state = activeNetInfo.getDetailedState();
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WIFI";
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    netType = "RADIO";
                }
            }
        }catch (Exception e){
            LogUtil.w("Device [getNetType] Exception=" + e.toString());
            e.printStackTrace();
        }

        return  netType;
    }
    //--------------------------------------------------------------------------------------------//

    public double getTotalSize(StatFs stat,String state, boolean isRemovable) {
        // This overload takes a caller-supplied StatFs and returns the total size in GB, rounded
        // half-up to three decimals. It computes the size whenever the state is MEDIA_MOUNTED or
        // the volume is flagged removable, whatever the state string says. For example, 4096-byte
        // blocks times 15,000,000 blocks give 61,440,000,000 / 1024^3 = 57.2204…, which rounds to
        // 57.22. Otherwise it returns -1.0.
        LogUtil.i("Device [getTotalSize] start");

        if (Environment.MEDIA_MOUNTED.equals(state) || isRemovable) {
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            double total = (double) (blockSize * totalBlocks / 1024.0 / 1024.0 / 1024.0);
            // BigDecimal is used here only for the rounding, and the result is turned back into a
            // double.
            return new BigDecimal(total).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        return -1.0d;
    }

    public double getAvailableSize(StatFs stat, String state, boolean isRemovable) {
        // Uses the same rule and rounding as the StatFs overload of getTotalSize, but over
        // available blocks. For example, 4096-byte blocks times 2,500,000 blocks give
        // 10,240,000,000 bytes, which comes to 9.537 GB.
        LogUtil.i("Device [getAvailableSize] start");

        if (Environment.MEDIA_MOUNTED.equals(state) || isRemovable) {
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getAvailableBlocksLong();
            double avaliable = (double) (blockSize * totalBlocks / 1024.0 / 1024.0 / 1024.0);
            return new BigDecimal(avaliable).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        return -1.0d;
    }
}
