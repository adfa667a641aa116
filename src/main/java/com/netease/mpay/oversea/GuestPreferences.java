/*
 * Reads and writes strings in the private "GuestSp" shared preferences. initPreferences must run
 * first, and until it has, loadValue returns the default.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;

abstract class GuestPreferences {
	private static SharedPreferences preferences;

	static synchronized void initPreferences(Context context) {
		preferences = context.getSharedPreferences("GuestSp", Context.MODE_PRIVATE);
	}

	static void saveValue(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			Logger2.log("null editor");
			return;
		}
		editor.putString(key, value);
		// apply updates the in-memory values at once and writes to disk in the background.
		editor.apply();
	}

	static String loadValue(String key, String defValue) {
		if (preferences == null) {
			Logger2.log("null preference");
			return defValue;
		}
		return preferences.getString(key, defValue);
	}
}
