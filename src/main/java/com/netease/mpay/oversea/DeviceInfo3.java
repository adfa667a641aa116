/*
 * Snapshots package metadata and device properties once in the constructor, then serves them
 * through getters and two JSON encodings. getHeader builds a "System-Info" header pair with the
 * full set; getDeviceInfo builds a Base64 blob with only CPU, brand and model. When the package
 * lookup throws, a fallback branch sets empty package strings and still reads the Build fields, so
 * the strings the encoders use are set before they run. The icon helpers are separate and work
 * from the package name at call time.
 */
package com.netease.mpay.oversea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Collects package and device details once at construction. They are reported through getHeader
 * and getDeviceInfo.
 */
public class DeviceInfo3 {
    /**
     * Holds the application context, not the Activity passed in; loadAppIcon, the label lookup and
     * the fingerprint calls all use it.
     */
    private final Context context;
    private String packageName;
    private String versionCode;
    private String versionName;
    private String appName;
    /**
     * Holds the result of DeviceFingerprint.getDeviceFingerprint, computed once in the constructor
     * and returned by getExtCi.
     */
    private String channel;

    private String abis;
    private int sdkVersion;
    private String hardware;
    private String brand;
    private String model;
    private String language;
    private String timezone;
    /**
     * Starts at 0 and keeps that value if the constructor fails before LoginAvailability reports a
     * status; it is sent as gms_status.
     */
    private int gmsStatus;

    /**
     * These two flags are combined only in isTargetSdk29AndAndroid10; the fallback branch sets
     * isAndroid10Plus but leaves isTargetSdk29Plus false, so that method then returns false.
     */
    private boolean isAndroid10Plus = false;
    private boolean isTargetSdk29Plus = false;

    private boolean isHarmonyOs = false;

    /**
     * Everything is collected here once. Later getters do not re-read the system, except getCiCode
     * and getAppIcon.
     */
    DeviceInfo3(Activity activity) {
        gmsStatus = 0;
        this.context = activity.getApplicationContext();
        String product;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pi.packageName;
            versionCode = String.valueOf(pi.versionCode);
            versionName = String.valueOf(pi.versionName);
            int targetSdkVersion = pi.applicationInfo.targetSdkVersion;
            int sdkVer = Build.VERSION.SDK_INT;
            isAndroid10Plus = sdkVer >= Build.VERSION_CODES.Q;
            isTargetSdk29Plus = targetSdkVersion >= Build.VERSION_CODES.Q;

            product = Build.PRODUCT;
            sdkVersion = sdkVer;

            // Produces the bracketed list form, e.g. "[arm64-v8a, armeabi-v7a]". The fallback
            // branch instead stores only the primary ABI from Build.CPU_ABI.
            abis = Arrays.toString(Build.SUPPORTED_ABIS);
            hardware = Build.HARDWARE;
            brand = Build.BRAND;
            model = Build.MODEL;
            isHarmonyOs = isHarmonyOs();

            // This call needs the Activity itself rather than the stored context.
            gmsStatus = LoginAvailability.getGooglePlayServicesStatus(activity);

            // Guarded separately so that a locale failure yields an empty tag instead of sending
            // the constructor into the fallback branch.
            try {
                language = Locale.getDefault().toLanguageTag();
            } catch (Throwable e) {
                language = "";
            }

            try {
                timezone = TimeZone.getDefault().getID();
            } catch (Throwable e) {
                timezone = "";
            }
        } catch (Exception e) {
            // Reached when the package lookup or any later step throws. Package and version
            // strings become empty, and the device fields are read again so the header still
            // carries them.
            packageName = "";
            versionCode = "";
            versionName = "";
            // isTargetSdk29Plus stays false here, so isTargetSdk29AndAndroid10 reports false
            // despite this flag.
            isAndroid10Plus = true;

            product = Build.PRODUCT;

            sdkVersion = Build.VERSION.SDK_INT;

            abis = Build.CPU_ABI;
            hardware = Build.HARDWARE;
            brand = Build.BRAND;
            model = Build.MODEL;

            try {
                language = Locale.getDefault().toLanguageTag();
            } catch (Throwable t) {
                language = "";
            }

            try {
                timezone = TimeZone.getDefault().getID();
            } catch (Throwable t) {
                timezone = "";
            }
        }

        // Sits outside both branches so the label is still read when the package lookup failed; a
        // failure here leaves an empty name.
        try {
            appName = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        } catch (Exception e) {
            appName = "";
        }

        channel = DeviceFingerprint.getDeviceFingerprint(context);
    }

    /**
     * Returns null for a null context, an empty package name, or any lookup failure such as an
     * uninstalled package, so callers must handle null.
     */
    public static Drawable loadAppIcon(final Context context, final String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return null;
        }
        Drawable icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            icon = info.loadIcon(pm);
        } catch (Exception e) {
        }
        return icon;
    }

    /**
     * A null icon, or one with no intrinsic size, makes drawableToBitmap throw; the Throwable
     * catch turns that into null.
     */
    public Bitmap getAppIcon() {
        try {
            return drawableToBitmap(loadAppIcon(context, packageName));
        } catch (Throwable e) {
            return null;
        }
    }

    public String getName() {
        return appName;
    }

    public Context getContext() {
        return context;
    }

    public String getCiCode() {
        return DeviceFingerprint.getDeviceCiCode(context);
    }

    public String getExtCi() {
        return channel;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Encodes cpu_model, device_brand and device_model as UTF-8 JSON in Base64. Base64.DEFAULT
     * wraps lines and appends a newline, so the result is not a single-line token.
     */
    public String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("cpu_model", hardware);
            deviceInfo.put("device_brand", brand);
            deviceInfo.put("device_model", model);
            return Base64.encodeToString(deviceInfo.toString().getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            // The failure value is the plain text "{}", not Base64, so decoders must allow for it.
            return "{}";
        }
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    /**
     * True only when the device runs Android 10 or later and the app targets API 29 or later.
     */
    public boolean isTargetSdk29AndAndroid10() {
        return isAndroid10Plus && isTargetSdk29Plus;
    }

    /**
     * Detects the platform by whether a system class loads; any Throwable, including a missing
     * class, gives false.
     */
    @SuppressLint("PrivateApi")
    public boolean isHarmonyOs() {
        try {
            Class.forName("ohos.system.version.SystemVersion");
            return true;
        }
        catch(Throwable t) {
            return false;
        }
    }

    /**
     * Expects a non-null drawable with positive intrinsic width and height, and throws otherwise.
     * It renders at intrinsic size and keeps an alpha channel unless the drawable reports itself
     * opaque.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // 取drawable的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // 建立对应bitmap的画布
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, width, height);
        // 把drawable内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Builds the System-Info header from the constructor snapshot. system_version is the SDK level
     * as a string, and system_run_platform is the fixed value "a". The JSON is logged before it is
     * returned.
     */
    public NameValue getHeader() {
        JSONObject _systemInfo = new JSONObject();

        try {
            _systemInfo.put("system_name", isHarmonyOs ? "harmony" : "android");
            _systemInfo.put("system_version", "" + sdkVersion);
            _systemInfo.put("instruction_architecture", abis);
            _systemInfo.put("cpu_model", hardware);
            _systemInfo.put("device_brand", brand);
            _systemInfo.put("device_model", model);
            _systemInfo.put("system_timezone", timezone);
            _systemInfo.put("system_lang", language);
            _systemInfo.put("gms_status", gmsStatus);
            _systemInfo.put("system_run_platform", "a");

            String info = _systemInfo.toString();
            Logger2.log("SYSTEM_INFO:" + info);
            return new NameValuePair("System-Info", info);
        } catch (Exception e) {
            // A failed put still yields a header, carrying only the keys added before the
            // exception.
            return new NameValuePair("System-Info", _systemInfo.toString());
        }
    }
}
