/*
 * Builds a PluginInfo for a plugin APK file. It reads the archive's package metadata, wraps the
 * host context in a PluginContext, and creates a Resources object backed by a new AssetManager
 * pointed at the APK. It also creates a DexClassLoader over the APK and collects MD5 digests of
 * the certificates that signed the APK's manifest. loadPlugin is the only entry point and calls
 * the private helpers in that order: the resources step needs the package name read first, and the
 * asset manager is taken from the finished resources. The host context given to the constructor
 * supplies directories, configuration and display metrics for every plugin loaded through this
 * parser.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.ReflectUtil;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class PluginParser {

    private static final String TAG = "PluginParser";

    /**
     * Host context kept for the parser's lifetime. createClassLoader and createResources take
     * their directories, configuration and application Resources from it, not from the context
     * passed to loadPlugin.
     */
    private final Context mHostContext;

    public PluginParser(Context context) {
        this.mHostContext = context;
    }

    public PluginInfo loadPlugin(Context context, File apkFile, PluginLanguage pluginLanguage) {
        // GET_ACTIVITIES asks the archive parser to include the manifest's activities along with
        // the package name, version and ApplicationInfo used below.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

        PluginInfo info = new PluginInfo();

        // 准备 PackageInfo，但以 ApplicationInfo 为主
        info.mPackageInfo = new PackageInfo();
        // The new PackageInfo holds only the fields copied here, and the ApplicationInfo object is
        // shared with the parsed archive rather than rebuilt.
        info.mPackageInfo.applicationInfo = packageInfo.applicationInfo;
        // sourceDir is set to the APK's absolute path, so the ApplicationInfo records where the
        // plugin file lives.
        info.mPackageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
        info.mPackageInfo.packageName = packageInfo.packageName;
        info.mPackageInfo.versionCode = packageInfo.versionCode;
        info.mPackageInfo.versionName = packageInfo.versionName;
        // An empty array rather than null, so code iterating the plugin's permissions sees none.
        info.mPackageInfo.permissions = new PermissionInfo[0];

        // 生成 Plugin Context
        context.getCodeCacheDir().setReadOnly();
        // The PluginContext is built from the same info object before its resources, class loader
        // and signatures are assigned below.
        info.mPluginContext = new PluginContext(mHostContext, info);

        // 生成 Resources
        info.mResources = createResources(apkFile, packageInfo.packageName, pluginLanguage);
        info.mAssetManager = info.mResources.getAssets();

        // 生成 ClassLoader
        info.mClassLoader = createClassLoader(apkFile);

        // Computed last. An unreadable or unsigned APK gives an empty list here, not an exception.
        info.mSignatures = getApkSignatures(apkFile);
        return info;
    }

    /**
     * Returns the hex MD5 of each certificate that signed AndroidManifest.xml, in the order the
     * jar reports them. A missing file, a missing manifest entry, or any exception or error while
     * reading yields the list built so far, which may be empty.
     */
    private  ArrayList<String> getApkSignatures(File mFile) {
        ArrayList<String> skinSignatures = new ArrayList<>();
        if (false == mFile.exists()) {
            return skinSignatures;
        }
        try {
            JarFile jarFile = new JarFile(mFile);

            JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
            if (null != jarEntry) {
                byte[] readBuffer = new byte[2048];
                InputStream is = jarFile.getInputStream(jarEntry);
                PluginLogger.detail("checkSignature read returnCode : " + is.read(readBuffer, 0, readBuffer.length));
                while (is.read(readBuffer, 0, readBuffer.length) != -1) {
                    // 读完整个条目，证书才可用
                }
                is.close();
                // getCertificates gives null for an unsigned entry, which leaves the list empty.
                Certificate[] certs = jarEntry.getCertificates();
                if (null != certs) {
                    for (Certificate certificate : certs) {
                        byte[] cerBytes = certificate.getEncoded();
                        if (cerBytes != null) {
                            PluginLogger.detail("skin signature: " + SkinUtils.hexBytesToString(SkinUtils.md5(cerBytes)));
                            skinSignatures.add(SkinUtils.hexBytesToString(SkinUtils.md5(cerBytes)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("skin checkSignature throw Exception");
            PluginLogger.logStackTrace(e);
        } catch (Throwable e) {
            PluginLogger.detail("skin checkSignature throw Throwable");
            PluginLogger.logStackTrace(e);
        }
        PluginLogger.detail("skin checkSignature:" + false);
        return skinSignatures;
    }

    /**
     * 生成的是 DexClassLoader。而非 PathClassLoader。
     * DexClassLoader:支持加载指定路径下的jar,apk,dex文件,以及从jar包或者apk中解析出来的dex。
     */
    private ClassLoader createClassLoader(File apkFile) {
        // DEX 文件从 APK 中解出之后，通常要放入应用程序的私有数据文件夹。
        File dexDir = mHostContext.getDir("dex", 0);
        File fileRelease = mHostContext.getDir("valibs", 0);
        // The APK is the dex source and dexDir receives the optimized output. valibs is the native
        // library search path. The parent is the loader of android.content.Context, the boot class
        // loader, so plugin classes resolve framework classes but not the host app's own classes.
        DexClassLoader loader = new DexClassLoader(apkFile.getAbsolutePath(),
                dexDir.getAbsolutePath(),
                fileRelease.getAbsolutePath(),
                Context.class.getClassLoader());
        return loader;
    }

    private Resources createResources(File apkFile, String packageName, PluginLanguage pluginLanguage) {
        // 先获得宿主的 Resource
        Resources hostResource = mHostContext.getResources();
        // 生成 Asset Manager
        AssetManager am = createAssetManager(apkFile);
        // 生成 Resource，各项配置通过宿主而来
        Configuration configuration = new Configuration(hostResource.getConfiguration());
        Resources appResources = mHostContext.getApplicationContext().getResources();
        if (pluginLanguage != null && pluginLanguage.getPluginLocale() != null) {
            configuration.setLocale(pluginLanguage.getPluginLocale());
        }
        // The application Resources become the fallback for host ids inside PluginResources. Skin
        // mapping is on and dynamic text starts disabled.
        Resources pluginResource = new PluginResources(appResources, am, hostResource.getDisplayMetrics(), configuration, packageName, true, false);

        return pluginResource;
    }

    /**
     * Calls addAssetPath by reflection on a new AssetManager so that it loads the APK's resource
     * table. Any failure is logged and returns null.
     */
    private AssetManager createAssetManager(File apkFile) {
        AssetManager am = null;
        try {
            am = AssetManager.class.newInstance();
            Class<AssetManager> clazz = AssetManager.class;
            ReflectUtil.invokeMethod(clazz, am, "addAssetPath", new Class[]{String.class}, apkFile.getAbsolutePath());
        } catch (Exception e) {
            PluginLogger.e(TAG, "createAssetManager Exception : " + e.getMessage());
            return null;
        }

        return am;
    }
}
