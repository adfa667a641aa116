/*
 * A static facade over the plugin manager registered as "MpayOversea", which supplies resources,
 * dimensions, typeface, proxy activities, skin state and sounds, plus PluginTextProxy for strings.
 * initPluginWithLanguage sets things up: it pushes the current game language and sound volume,
 * registers dynamic text and keeps the returned handler, then initializes the plugin with the skin
 * path from settings and the fixed skin check info. updateLanguage later re-sends text and
 * language through that same handler. getManager looks the manager up again on every call.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;
import com.netease.ntunisdk.ngplugin.proxy.PluginTextProxy;

public abstract class PluginHelper {

	private static final String[] checksums = { "d88039b97a993573bb6a2eccefbbe205",
			"e54eb91a3c7e3493bf3fa0d739dd56f3" };
	/**
	 * Built once from fixed values; the same instance is returned by getSkinCheckInfo and passed
	 * by initPluginWithLanguage.
	 */
	private static final SkinCheckInfo skinInfo = new SkinCheckInfo(500L, "3.16.0", checksums);

	/**
	 * Starts as a fresh handler under the manager's name. initPluginWithLanguage replaces it with
	 * the result of registerDynamic, and updateLanguage uses whichever is current.
	 */
	private static PluginHandler handler = new PluginHandler("MpayOversea");

	public static void setHandler(PluginHandler handler) {
		PluginHelper.handler = handler;
	}

	private static PluginManagerProxy getManager() {
		return PluginManagerProxy.getInstance("MpayOversea");
	}

	public static PluginHandler getHandler() {
		return handler;
	}

	public static SkinCheckInfo getSkinCheckInfo() {
		return skinInfo;
	}

	public static void resetPlugin() {
		getManager().reset();
	}
	
	/**
	 * Comes from the origin resources, not the plugin-resolved ones that getResources2 returns.
	 */
	public static AssetManager getAssets2() {
		return getManager().getOriginResources().getAssets();
	}

	public static int getResourceId(int id) {
		return getManager().getId(id);
	}

	public static int getResourceIdByType(String type, String name) {
		return getManager().getId(type, name);
	}

	/**
	 * Reads a resource id straight from the origin resources; getDimensionByName instead lets the
	 * manager resolve a name.
	 */
	public static int getDimensionOffset(int resId) {
		return getManager().getOriginResources().getDimensionPixelOffset(resId);
	}

	public static int getDimensionByName(String name) {
		return getManager().getDimensionPixelOffset(name);
	}

	public static Activity getProxyActivity2(Activity originActivity) {

		return getManager().getProxyActivity(originActivity);
	}

	public static boolean isSkinApplied() {
		return getManager().getApplySkin();
	}

	public static void initPluginWithLanguage(String pluginDir, Activity context,
			Resources originResources, boolean newDynamicText) {
		// Language is read once here, and setPluginLanguage runs before both registerDynamic and
		// initPlugin.
		GameLanguage language = SdkContext.getInstance().getLanguage();

		getManager().setPluginLanguage(language.getLanguage(), language.getRegion(),
				language.getFont());

		// Dynamic text is chosen by the language index, the same mapping that updateLanguage uses.
		DynamicTextLanguage textcode = DynamicTextLanguage.getInstance(language.index());
		getManager().setPlaySoundVolume(SdkContext.getInstance().getScale());
		setHandler(getManager().registerDynamic(context, "netease_global_server_h5",
				"3.19.1", pluginDir, textcode, null));

		// The skin path from settings fills the directory argument; pluginDir goes only to
		// registerDynamic.
		getManager().initPlugin(context, originResources, SdkContext.getSettings().skinPath, skinInfo,
				null);

	}

	public static void updateLanguage(GameLanguage language) {
		PluginLogger.d("updateLanguagexx:" + language.getFont());
		// Uses the handler stored by initPluginWithLanguage; before that runs, this is the default
		// handler.
		getManager().updateText(getHandler(), DynamicTextLanguage.getInstance(language.index()));
		getManager().updatePluginLanguage(language.getLanguage(), language.getRegion(),
				language.getFont());
	}
	
	public static Resources getOriginResources2() {
		return getManager().getOriginResources();
	}

	public static Resources getResources2() {
		return getManager().getResources();
	}

	/**
	 * Unlike initPluginWithLanguage, this lets the caller choose the directory, skin info and
	 * callback, and sets no language or dynamic text.
	 */
	public static void initPlugin2(Activity activity, Resources originRes, String pluginDir,
			SkinCheckInfo skinCheckInfo, PluginCallback callback) {
		getManager().initPlugin(activity, originRes, pluginDir, skinCheckInfo, callback);
	}

	public static String getString(Context context, int resId) {
		return PluginTextProxy.getString(context, resId);
	}

	/**
	 * The varargs are forwarded as format arguments.
	 */
	public static String getFormattedString(Context context, int resId, Object... param) {
		return PluginTextProxy.getString(context, resId, param);
	}



	public static Typeface getTypeface2() {
		return getManager().getTypeface();
	}

	public static String getDynamicString(Context context, int resId) {
		return PluginTextProxy.getStringOnlyDynamic(context, resId);
	}



	//声音
	public static void playSound2(int what) {
		getManager().playSound(what);
	}

	public static void loadSounds2() {
		getManager().loadSounds();
	}
}
