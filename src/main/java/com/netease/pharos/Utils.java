/*
 * Collects device facts as strings. Identifiers and network information come through
 * ModulesManager's deviceInfo module; addresses, locale, time zone and the mobile country code are
 * read straight from the platform. callDeviceInfo, getLocalIpAddress and getMCC catch their own
 * failures and return "" or a partly filled result instead of throwing. The network query alone is
 * asynchronous: its answers reach the callback registered under a separate source, while
 * callDeviceInfo uses the module's synchronous return value.
 */
package com.netease.pharos;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Device facts that Pharos hands the native library as properties. Identifiers and network info
 * come from the deviceInfo module.
 */
public class Utils {
    private static final String TAG = "PharosUtils";
    private static final String SOURCE = "pharos";
    private static final String MODULE = "deviceInfo";
    /** The source under which Pharos listens for network answers, apart from its own queries. */
    private static final String NETWORK_SOURCE = "pharos_network";

    /**
     * Registers the callback for the deviceInfo module's network answers and asks for the current
     * one; the module hands every answer to the callbacks of the source that asked.
     */
    public static void getNetworkInfoJson(ModulesCallback callback) {
        // The callback is added before the request goes out, so no answer can arrive before there
        // is a callback to hear it. The synchronous return value of the request is ignored here.
        ModulesManager.getInst().addModuleCallback(NETWORK_SOURCE, MODULE, callback);
        ModulesManager.getInst().extendFunc(NETWORK_SOURCE, MODULE, "{\"methodId\":\"getNetworkInfoJson\"}");
    }

    /**
     * The deviceInfo module's answer to methodId, "" when it has none.
     */
    public static String callDeviceInfo(String methodId) {
        try {
            // A request is a JSON object with a single methodId key, such as
            // {"methodId":"getTransId"}. A null return, or any exception from building the request
            // or from the module, becomes "", so callers only need to test for emptiness.
            JSONObject params = new JSONObject();
            params.put("methodId", methodId);
            String result = ModulesManager.getInst().extendFunc(SOURCE, MODULE, params.toString());
            return result == null ? "" : result;
        } catch (Exception e) {
            LogUtil.w(TAG, methodId + ": " + e);
            return "";
        }
    }

    /**
     * Four local addresses, "" where there is none: wifi IPv4, wifi IPv6, mobile IPv6, mobile
     * IPv4. Interfaces named wlan* count as wifi, every other non-loopback one as mobile.
     */
    public static String[] getLocalIpAddress() {
        // If an exception is thrown part-way, such as from an interface query, the method returns
        // the slots filled up to that point rather than none.
        String[] ips = {"", "", "", ""};
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback interfaces and interfaces that are down are skipped, so an interface
                // that has lost its link adds nothing.
                if (nif.isLoopback() || !nif.isUp()) {
                    continue;
                }
                boolean wifi = nif.getName().startsWith("wlan");
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Link-local addresses are never reported, so an interface that has only those
                    // leaves its slots empty.
                    if (address.isLinkLocalAddress()) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    int i = -1;
                    if (address instanceof Inet4Address) {
                        i = wifi ? 0 : 3;
                    } else if (address instanceof Inet6Address) {
                        i = wifi ? 1 : 2;
                        // The %scope suffix is cut off: "2001:db8::5%wlan0" becomes "2001:db8::5".
                        int scope = text.indexOf('%');
                        text = scope < 0 ? text : text.substring(0, scope);
                    }
                    // The first address found for a slot wins, and later ones of the same kind are
                    // ignored, whether on the same interface or another. The result therefore
                    // depends on the enumeration order.
                    if (i >= 0 && TextUtils.isEmpty(ips[i])) {
                        ips[i] = text;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "local ip: " + e);
        }
        return ips;
    }

    public static String getCountryCode() {
        // The country of the default locale, which is "" when the locale names none.
        return Locale.getDefault().getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The current offset from GMT, such as "GMT+08:00".
     */
    public static String getAreaZone() {
        // Uses the offset at this moment, so daylight saving time is included. For example,
        // -19800000 ms gives -330 minutes, printed as "GMT-05:30", because the hours and minutes
        // are taken from the absolute value and only the sign character carries the direction.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String getUnisdkDeviceId() {
        return callDeviceInfo("getUnisdkDeviceId");
    }

    public static String getTransId() {
        return callDeviceInfo("getTransId");
    }

    /**
     * Mobile country code of the registered network, "" without one.
     */
    public static String getMCC(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getNetworkOperator();
            // The operator string is the MCC followed by the MNC, so "12345" yields "123". A
            // shorter or missing string, a missing telephony service, a null context or any
            // exception gives "".
            return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
        } catch (Exception e) {
            LogUtil.w(TAG, "mcc: " + e);
            return "";
        }
    }
}
