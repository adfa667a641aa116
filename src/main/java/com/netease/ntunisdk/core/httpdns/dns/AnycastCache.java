/*
 * Saves the chosen anycast IP in private shared preferences, Base64-encoding the value;
 * HttpDns.init reads it back from the same file and key.
 */
package com.netease.ntunisdk.core.httpdns.dns;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.core.httpdns.widget.NetUtils;
import android.util.Base64;

public abstract class AnycastCache {
	public static final String PREFS_NAME = NetUtils.base64Encode("httpdns.anycast.cache");
	public static final String PREFS_KEY = NetUtils.base64Encode("httpdns.anycast.cache.key");

	public static void saveAnycastIp(Context context, String ip) {
		// A null context skips saving, while ip must be non-null because getBytes is called on it.
		if(context == null) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		settings.edit().putString(PREFS_KEY, Base64.encodeToString(ip.getBytes(), 0)).apply();
	}
}
