/*
 * Static helpers that work with the Android environment: network state, hidden system properties
 * read by reflection, manifest meta-data, permissions, locale and layout direction, time zone and
 * timestamps, email masking and checks, and age arithmetic. Many helpers catch their own failures
 * and return a fallback value instead of throwing. Several locale helpers change the process-wide
 * default Locale, and the localized-string lookups save and restore that default around their
 * work.
 */
package com.netease.mpay.oversea;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class SdkUtils {

    public SdkUtils() {
        super();
    }

    public abstract static class NetworkChecker {
        /**
         * Returns false for a null context or a missing ConnectivityManager; otherwise the active
         * network must be both available and connected.
         */
        public static boolean isNetworkAvailable(Context context) {
            boolean available = false;
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return false;
                }
                NetworkInfo ni = cm.getActiveNetworkInfo();
                available = (ni != null && ni.isAvailable() && ni.isConnected());
            }
            return available;
        }
    }

    public static String getSystemProperty(String propName, String defVal) {
        String value = defVal;
        try {
            // SystemProperties is a hidden framework class, so it is reached by reflection; any
            // failure is logged and defVal is returned.
            Class sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", new Class[]{String.class,
                    String.class});
            value = (String) get.invoke(null, new Object[]{propName, defVal});
        } catch (SecurityException e) {
            Logger2.log(e);
        } catch (NoSuchMethodException e) {
            Logger2.log(e);
        } catch (ClassNotFoundException e) {
            Logger2.log(e);
        } catch (IllegalAccessException e) {
            Logger2.log(e);
        } catch (IllegalArgumentException e) {
            Logger2.log(e);
        } catch (InvocationTargetException e) {
            Logger2.log(e);
        } catch (Throwable e) {
            Logger2.log(e);
        }
        return value;
    }

    public static String getMetaData(Context context, final String tag) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Any failure, including an unknown package or an app with no meta-data bundle, falls
            // to the catch and yields null.
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Object value = applicationInfo.metaData.get(tag);
            if (value == null) {
                return null;
            }

            // Non-string values go through String.valueOf, so an integer meta-data entry of 5
            // comes back as "5".
            return String.valueOf(value);
        } catch (Exception e) {
            return null;
        }

    }

    public static void syncLocaleFromConfig(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
            // From Android N the configuration holds a locale list and its first entry is used;
            // older versions only have the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale.setDefault(configuration.getLocales().get(0));
            } else {
                Locale.setDefault(configuration.locale);
            }
        } catch (Throwable throwable) {
        }
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static boolean canWriteExternalStorage(Context context) {
        try {
            if (SdkUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both the write permission and a mounted external storage state are required.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean isRtlLayout(Activity activity) {
        if (activity == null) {
            return false;
        }

        try {
            // Direction comes from the application context's locale, not the activity's own
            // configuration; a null activity or any error gives false.
            Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = configuration.getLocales().get(0);
            } else {
                locale = configuration.locale;
            }
            int direction = TextUtils.getLayoutDirectionFromLocale(locale);
            return direction == View.LAYOUT_DIRECTION_RTL;

        } catch (Throwable throwable) {
        }
        return false;
    }

    public static String getTimeZoneOffset() {
        // getRawOffset ignores daylight saving and is in milliseconds, so UTC+8 gives 28800000 /
        // 1000 = "28800" and UTC-3:30 gives "-12600".
        int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
        return rawOffset + "";
    }

    public static String getTimestamp() {
        Format format = new SimpleDateFormat("yyyyMMddHHMMSS");
        Date date = new Date();
        try {
            String dateString = format.format(date.getTime());
            return dateString;
        } catch (Exception ignore) {

        }
        // If formatting throws, the current epoch milliseconds are returned as text instead.
        return System.currentTimeMillis() + "";
    }

    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        try {
            // Checks against the app's target SDK, not the device's
            if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                // ContextCompat reports the runtime grant, while PermissionChecker also reports an
                // app-op denial as a separate non-granted value.
                result = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
            } else {
                result = PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, permission);
            }
        } catch (Exception e) {
            // An exception during the check returns false, since result has not been assigned yet.
            return result;
        }
        return result;
    }

    private static int getTargetSdkVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.log(e);
        } catch (Exception e) {
            Logger2.log(e);
        }
        // A failed package lookup returns 0, which sends hasPermission down the PermissionChecker
        // branch.
        return 0;
    }

    public static void applyLocale(Activity activity) {
        if (activity    == null) {
            return;
        }

        // Direction is read before the configuration is changed, so forced RTL below applies only
        // when the locale was not already right-to-left.
        boolean originalIsRtl = isRtlLayout(activity);
        if (activity.isFinishing()) {
            return;
        }
        final Resources resources = activity.getResources();
        final Configuration configuration = resources.getConfiguration();
        // getCurrentLocale also sets the process default Locale to the chosen game language.
        configuration.setLocale(getCurrentLocale());

        if (!originalIsRtl && SdkContext.getSettings().isRtlForced()) {
            // Force RTL layout
            configuration.screenLayout = Configuration.SCREENLAYOUT_LAYOUTDIR_RTL;
        }

        // The edited configuration is pushed into the base context's resources together with their
        // current display metrics.
        activity.getBaseContext().getResources().updateConfiguration(
                configuration,
                activity.getBaseContext().getResources().getDisplayMetrics());

        // Also mark the activity's configuration as right-to-left.
        if (!originalIsRtl && SdkContext.getSettings().isRtlForced()) {
            Configuration activityConfig = activity.getResources().getConfiguration();
            activityConfig.setLayoutDirection(new Locale("ar"));
        }
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return SdkUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static String maskEmail(String email) {
        // Empty or null input, and any address that does not split into exactly two parts on '@',
        // is returned unchanged.
        if (TextUtils.isEmpty(email)) {
            return email;
        }
        String MASK = "***";
        String[] parts = email.split("@");
        if (parts.length != 2) {
            return email;
        }

        int prefixLen = parts[0].length();
        if (prefixLen <= 5) {
            parts[0] = parts[0].substring(0, 1) + MASK;
        } else if (prefixLen <= 8) {
            parts[0] = parts[0].substring(0, 3) + MASK;
        } else {
            parts[0] = parts[0].substring(0, 3) + MASK + parts[0].substring(prefixLen - 3, prefixLen);
        }

        return parts[0] + "@" + parts[1];
    }

    public static Locale getCurrentLocale() {
        // Resolves the current game language and, as a side effect, makes it the process default
        // Locale.
        Locale locale = toLocale(SdkContext.getInstance().getLanguage());
        Locale.setDefault(locale);
        return locale;
    }

    private static Locale toLocale(GameLanguage language) {
        if (language == null) {
            language = GameLanguage.EN;
        }

        return new Locale(language.getLanguage(), language.getRegion());
    }

    private static Resources getLocalizedResources(Context context, GameLanguage language) {
        if (language == null) {
            return context.getResources();
        }
        Locale locale = toLocale(language);

        Resources res = context.getResources();
        // The configuration is copied before setLocale, so the context's own resources keep their
        // locale; a null language returns them unchanged.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        context = context.createConfigurationContext(config);
        return context.getResources();
    }

    public static synchronized String getLocalizedString(Context context, int resId) {
        if (context == null) {
            return "";
        }

        // The default Locale is saved and restored in finally, so changes made during the lookup
        // do not leak out; synchronized keeps concurrent calls from restoring each other's values.
        Locale backup = Locale.getDefault();
        try {
            // A non-empty string from PluginHelper wins; otherwise the resource is read in the
            // game language, and any exception gives "".
            String item = PluginHelper.getDynamicString(context, resId);
            if (!TextUtils.isEmpty(item)) {
                return item;
            }

            return getLocalizedResources(context, SdkContext.getInstance().getLanguage()).getString(resId);
        } catch (Exception e) {
            return "";
        } finally {
            if (backup != null) {
                Locale.setDefault(backup);
            }
        }
    }

    public static synchronized String getLocalizedStringWithDefault(Context context, int resId, String defaultRes) {
        if (context == null) {
            return "";
        }

        Locale backup = Locale.getDefault();
        try {
            // Unlike getLocalizedString, this does not consult PluginHelper first, and any
            // exception gives "".
            return getLocalizedResources(context, SdkContext.getInstance().getLanguage()).getString(resId, defaultRes);
        } catch (Exception e) {
            return "";
        } finally {
            if (backup != null) {
                Locale.setDefault(backup);
            }
        }
    }

    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        String emailPattern = "^[a-zA-Z0-9_.+-]+" +
                "@" +
                "[a-zA-Z0-9-]+" +
                "\\." +
                "[a-zA-Z0-9-.]+$";

        Pattern pattern = Pattern.compile(emailPattern);
        return pattern.matcher(email).matches();
    }

    public static int getSystemPropertyInt(String propName, int defValue) {
        int value = defValue;
        try {
            // Same reflective lookup as getSystemProperty but through getInt; any failure logs and
            // keeps defValue.
            Class sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("getInt", new Class[]{String.class, int.class});
            value = (int) get.invoke(null, new Object[]{propName, defValue});
        } catch (SecurityException e) {
            Logger2.log(e);
        } catch (NoSuchMethodException e) {
            Logger2.log(e);
        } catch (ClassNotFoundException e) {
            Logger2.log(e);
        } catch (IllegalAccessException e) {
            Logger2.log(e);
        } catch (IllegalArgumentException e) {
            Logger2.log(e);
        } catch (InvocationTargetException e) {
            Logger2.log(e);
        } catch (Throwable e) {
            Logger2.log(e);
        }
        return value;
    }

    public static int calculateAge(int birthYear, int birthMonth, int birthDay) {
        Date today = Calendar.getInstance().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        int todayYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 makes months compare as 1 to 12.
        int toDayMonth = calendar.get(Calendar.MONTH) + 1;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Starts from the plain year difference and adds 1 when today's month is later than
        // birthMonth, or the same month with a later day. For birthMonth 3 and birthDay 10, a
        // current month of 5 gives the difference plus 1, while month 3 day 10 gives the
        // difference alone.
        int age = todayYear - birthYear;
        if (toDayMonth > birthMonth ||
                toDayMonth == birthMonth && todayDay > birthDay) {
            age += 1;
        }
        return age;
    }
}
