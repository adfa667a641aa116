/*
 * Routes attribution and analytics events from the game to whichever tracking classes are bundled
 * in the app, reaching each one only through reflection. init reads the EB flag from a library
 * config asset, then checkCurrentPlatform takes class names from the ntadvert_data asset or from a
 * scan of the APK's dex, and initClass registers each recognised class in adSdkMap under a short
 * key, loads that key's own *_data asset into the shared property table and sends it INIT. Later
 * calls such as activateApp and trackEvent look up the public method whose name equals the key and
 * invoke it with the stored class name, the event and its parameters. Reportable events are also
 * queued as JSON records for the SDC endpoint through the named HTTPQueue.
 */
package com.netease.advertSdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Eager singleton: every piece of state (context, properties, registered channels) lives in the
 * one instance from getInst, so each caller sees the same registrations and config.
 */
public class AdvertMgr {
	private final static String inmobiAnalytics = "com.inmobi.analytics.InMobiAnalytics";
	/**
	 * Charset for decoding every asset read here, not only for HTTP bodies.
	 */
	private static final String httpUtf8 = "UTF-8";
    /**
     * Returned as is by getAdvertSDKVersion.
     */
    private static final String sdkVersion = "1.1.5";
    /**
     * Used both as the log tag and as the HTTPQueue instance name, so init, post2SDC and exit all
     * reach the same queue through this string.
     */
    private static final String tag = "AdvertMgr";
    private static final String adSdkPreffix = "com.netease.advertSdk.";

    /**
     * Fallback upload target that post2SDC picks when SdkMgr gives no SDC_DEVICE_INFO_URL and the
     * EB property equals "1".
     */
    private static final String SDC_OVERSEA_UPLOAD_URL = "https://sdc-oversea.example";
	/**
	 * Fallback upload target for every other EB value, including EB being absent.
	 */
	private static final String SDC_INNER_UPLOAD_URL="https://sdc-inner.example";

    /**
     * Context given to init and used by every channel method; chartboost, appang, cashslide,
     * partytrack and metaps cast it to Activity, so those need init to have received an Activity.
     */
    protected Context myCtx;
	/**
	 * Config values keyed by config name. All *_data files and the library config write into this
	 * one table, so a key that appears in two files keeps the value from the file read last.
	 * Hashtable cannot hold null values, which is why setPropStr removes a key instead of storing
	 * null.
	 */
	private Hashtable<String, String> propDict = new Hashtable<String, String>();
	/**
	 * Set after the first init so the queue setup, config reads and channel discovery run once per
	 * process.
	 */
	private boolean hasInit = false;

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final AdvertMgr inst = new AdvertMgr();
    private AdvertMgr() {}
    public static AdvertMgr getInst() {
        return inst;
    }

    /**
     * Held only for callers through getChannel and setChannel; the dispatch code here uses
     * adSdkMap keys, not this value.
     */
    private String channel;

    public String getAdvertSDKVersion() {
		return sdkVersion;
	}

	/**
	 * Order matters: the HTTP queue must exist before checkCurrentPlatform, because initClass
	 * posts an INIT record through it, and readLibraryConfig must run before that too, since
	 * post2SDC picks the upload URL from the EB property it stores.
	 */
	public void init(final Context ctx) {
		UniSdkUtils.d(tag, "init");

		// Replaced on every call, including repeat calls, so a second init swaps the context later
		// channel calls use while nothing else runs again.
		myCtx = ctx;

		if(!hasInit) { // 初始化只做一次
			// The queue is fetched by the tag name each time, so this setup with httpCallback is
			// what post2SDC and exit later use.
			HTTPQueue.getInstance(tag).init(myCtx, httpCallback);
			HTTPQueue.getInstance(tag).checkResend();

			ModulesManager.getInst().init(myCtx);

			// 读取library的ntunisdk_config/ntunisdk.cfg文件 (获取EB信息)
			readLibraryConfig();

			// Runs last, after EB is in propDict and the queue is ready, because each recognised
			// class posts an INIT record straight away.
			checkCurrentPlatform(ctx);
		} else {
			UniSdkUtils.d(tag, "init again");
		}
		// Set after both branches; a repeat call only logs and updates myCtx.
		hasInit = true;
	}
	
	/**
	 * Loads the library config asset, trying ntunisdk_config first and ntunisdk.cfg second, and
	 * stores only its EB value, unvalidated. Any missing file, empty file or parse error leaves
	 * propDict unchanged.
	 */
	private void readLibraryConfig() {
		String szFilePath = "ntunisdk_config";
		AssetManager mgr = myCtx.getAssets();
		InputStream fs = null;
		String content = null;
		
		try {
			// An open failure is swallowed here so fs stays null and the next block falls back to
			// ntunisdk.cfg.
			fs = mgr.open(szFilePath, AssetManager.ACCESS_BUFFER);
		} catch(Exception e) {
			UniSdkUtils.d(tag, "fail to read ntunisdk_config, try ntunisdk.cfg");
		}
		
		try {
			// 回退到ntunisdk.cfg
			if(fs == null) {
				szFilePath = "ntunisdk.cfg";
				fs = mgr.open(szFilePath, AssetManager.ACCESS_BUFFER);
			}
			
			if(fs == null) {
				UniSdkUtils.d(tag, "ntunisdk_config/ntunisdk.cfg null");
				return;
			}
			// available() is taken as the whole asset size; a zero size returns at once, and the
			// finally block still closes the stream.
			int nLen = fs.available();
			if(nLen == 0) {
				return;
			}
			byte[] data = new byte[nLen];
			fs.read(data);
			content = new String(data, httpUtf8);
		} catch (IOException e) {
			UniSdkUtils.d(tag, "ntunisdk_config/ntunisdk.cfg config not found");
		} finally {
			try {
				if(fs != null) {
					fs.close();
					fs = null;
				}
			} catch (IOException ie) {
				
			}
		}
		
		// szFilePath names whichever file was tried last, so the log shows ntunisdk.cfg when the
		// fallback was used.
		if(content == null) {
			UniSdkUtils.d(tag, szFilePath + " is null");
			return;
		}
		
		UniSdkUtils.d(tag, content);
		// Full-width colon and curly quotes would stop the JSON parse, so they are flagged here as
		// an error log; parsing is still tried.
		if(content.contains("：") || content.contains("“") || content.contains("”")) {
			UniSdkUtils.e(tag, szFilePath + "包含中文特殊字符");
		}
		
		JSONTokener jsonParser = new JSONTokener(content);	
		try {			
			// Expects a JSON object at the top level of the file.
			JSONObject jobj = (JSONObject) jsonParser.nextValue();
			// EB is stored raw (no StrUtil.validate); post2SDC compares it with the exact string
			// "1".
			doConfigVal(jobj, "EB", false);
		} catch (JSONException e1) {
			UniSdkUtils.d(tag, "ntunisdk_config/ntunisdk.cfg config parse to json error");
		}
	}
	
	/**
	 * Convenience form that always passes the value through StrUtil.validate before storing it.
	 */
	protected void doConfigVal(JSONObject jobj, String keyName) {
		doConfigVal(jobj, keyName, true);
	}
	
	/**
	 * Copies one key from the parsed config into propDict. An absent key leaves any earlier value
	 * untouched; a JSONException leaves value null, so nothing is written. If validation yields
	 * null, setPropStr removes the key instead of storing it.
	 */
	protected void doConfigVal(JSONObject jobj, String keyName, boolean bValidate) {
		if(jobj.has(keyName)) {
			String value = null;
			
			try {
				value = jobj.getString(keyName);
			} catch(JSONException e) {
				
			}
			
			if(value != null) {
				setPropStr(keyName, bValidate? StrUtil.validate(value) : value);
			}
		}
	}

	/**
	 * Handed to HTTPQueue in init; it claims no result for any syncId, so every reply gets the
	 * queue's default handling.
	 */
	private HTTPCallback httpCallback = new HTTPCallback(){
			@Override
			public boolean processResult(String syncId, String body) {
				//可根据不同syncId开启不同任务；如果任务被接管处理请返回true；否则HTTPQueue做默认操作->第三方做回复或丢弃处理.
				return false;
			}
		};

		/**
		 * Reads one asset through myCtx (so init must have run), optionally Base64-decodes it, and
		 * copies a fixed list of keys into propDict. Returns false only when the asset is missing,
		 * unreadable or empty; it returns true once content was read, even if the JSON then fails
		 * to parse. initClass relies on that result to pick between the admob and admob_ad keys
		 * and between inmobi and inmobi_ad.
		 */
		public boolean readConfig(String szFilePath) {
			UniSdkUtils.d(tag, "readConfig");
			UniSdkUtils.d(tag, "fileName=" + szFilePath);

			AssetManager mgr = myCtx.getAssets();
			InputStream fs;
			String content = null;
			try {
				fs = mgr.open(szFilePath, AssetManager.ACCESS_BUFFER);
				// available() is taken as the full asset size; zero means an empty file and gives
				// false.
				int nLen = fs.available();
				if (nLen == 0) {
					UniSdkUtils.w(tag, szFilePath + " is empty");
					return false;
				}
				byte[] data = new byte[nLen];
				fs.read(data);
				content = new String(data, httpUtf8);
			} catch (IOException e) {
				UniSdkUtils.d(tag, szFilePath + " read exception");
				return false;
			}

			if(TextUtils.isEmpty(content)) {
				UniSdkUtils.d(tag, szFilePath + " is empty");
				return false;
			}

			try {
				// Content that StrUtil.isBase64 accepts is decoded to UTF-8 text before parsing;
				// if decoding throws, the raw text is kept and parsed as is.
				if(StrUtil.isBase64(content)) {//base64
					content = new String(Base64.decode(content, 0), "utf-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only logs an error when full-width punctuation is found; the parse below still runs
			// and fails on it.
			if(content.contains("：") || content.contains("“") || content.contains("”")) {
				UniSdkUtils.e(tag, szFilePath + "包含中文特殊字符");
			}

			JSONTokener jsonParser = new JSONTokener(content);	
			try {			
				JSONObject jobj = (JSONObject) jsonParser.nextValue();
				// The server key is read raw and handed to StrUtil.setKey before any other key is
				// read. When the file has no such key, getPropStr returns whatever an earlier file
				// stored, or null.
				doConfigVal(jobj, "UNISDK_SERVER_KEY", false);
				StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY")); //记录服务端HTTP通信加密的key
				// Every channel file is checked for the same full key list, so any *_data file can
				// set any key and the last file read wins. For example, ADMOB_CONVERSION_ID from
				// admob_ad_data stays unless a later file also carries it.
				doConfigVal(jobj, "PINYOU_PARAM_A");
				doConfigVal(jobj, "PINYOU_CONVERSION_TYPE");
				doConfigVal(jobj, "ZYZ_SID");
				doConfigVal(jobj, "FACEBOOK_APPID");
				doConfigVal(jobj, "CHARTBOOST_APPID");
				doConfigVal(jobj, "CHARTBOOST_APP_SIGNATURE");
				doConfigVal(jobj, "APPSFLYER_DEV_KEY");
				doConfigVal(jobj, "APPSFLYER_CURRENCY_CODE");
				doConfigVal(jobj, "INMOBI_PROPERTY_ID");
				doConfigVal(jobj, "INMOBI_DEBUG_MODE");
				doConfigVal(jobj, "INMOBI2_PROPERTY_ID");
				doConfigVal(jobj, "ADVERTISER_APPID");
				doConfigVal(jobj, "APPANG_KEY");
				doConfigVal(jobj, "CASHSLIDER_APPID");
				doConfigVal(jobj, "PARTYTRACK_APPID");
				doConfigVal(jobj, "PARTYTRACK_APPKEY");
				doConfigVal(jobj, "VPON_GOAL_ID");
				doConfigVal(jobj, "GOOGLE_ANALYTICS_CONFIG_XML");
				doConfigVal(jobj, "GOOGLE_ANALYTICS_TRACKING_ID");
				doConfigVal(jobj, "ADBERT_GAMEID");
				doConfigVal(jobj, "ADBERT_APPLYID");
				doConfigVal(jobj, "NANIGANS_APP_ID");
				doConfigVal(jobj, "NANIGANS_DEBUG_MODE");
				doConfigVal(jobj, "NANIGANS_FB_APP_ID");
				doConfigVal(jobj, "ADMOB_CONVERSION_ID");
				doConfigVal(jobj, "MAT_ADVERTISER_ID");
				doConfigVal(jobj, "MAT_CONVERSION_KEY");
				doConfigVal(jobj, "ADJUST_APP_TOKEN");
				doConfigVal(jobj, "ADJUST_DEBUG_MODE");
				doConfigVal(jobj, "SINGULAR_API_KEY");
				doConfigVal(jobj, "SINGULAR_SECRET_KEY");
				doConfigVal(jobj, "SEGMENT_WRITE_KEY");
				doConfigVal(jobj, "OPEN_SESSION");
				doConfigVal(jobj, "INSTALL");
				doConfigVal(jobj, "REGISTRATION");
				doConfigVal(jobj, "LAUNCH");
				doConfigVal(jobj, "DEBUG_MODE");
			} catch (JSONException e1) {
				// A parse failure is only logged, no key is stored from this file, and the method
				// still returns true below.
				UniSdkUtils.d(tag, szFilePath + " config parse to json error");
			}

			return true;
		}

		/**
		 * Same steps as readConfig(String), except that assets come from the given context rather
		 * than myCtx, so it does not depend on init having stored a context.
		 */
		public boolean readConfig(Context ctx, String szFilePath) {
			UniSdkUtils.d(tag, "readConfig");
			UniSdkUtils.d(tag, "fileName=" + szFilePath);

			AssetManager mgr = ctx.getAssets();
			InputStream fs;
			String content = null;
			try {
				fs = mgr.open(szFilePath, AssetManager.ACCESS_BUFFER);
				int nLen = fs.available();
				if (nLen == 0) {
					UniSdkUtils.w(tag, szFilePath + " is empty");
					return false;
				}
				byte[] data = new byte[nLen];
				fs.read(data);
				content = new String(data, httpUtf8);
			} catch (IOException e) {
				UniSdkUtils.d(tag, szFilePath + " read exception");
				return false;
			}

			if(TextUtils.isEmpty(content)) {
				UniSdkUtils.d(tag, szFilePath + " is empty");
				return false;
			}

			try {
				if(StrUtil.isBase64(content)) {//base64
					content = new String(Base64.decode(content, 0), "utf-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(content.contains("：") || content.contains("“") || content.contains("”")) {
				UniSdkUtils.e(tag, szFilePath + "包含中文特殊字符");
			}

			JSONTokener jsonParser = new JSONTokener(content);	
			try {			
				JSONObject jobj = (JSONObject) jsonParser.nextValue();
				doConfigVal(jobj, "UNISDK_SERVER_KEY", false);
				StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY")); //记录服务端HTTP通信加密的key
				doConfigVal(jobj, "PINYOU_PARAM_A");
				doConfigVal(jobj, "PINYOU_CONVERSION_TYPE");
				doConfigVal(jobj, "ZYZ_SID");
				doConfigVal(jobj, "FACEBOOK_APPID");
				doConfigVal(jobj, "CHARTBOOST_APPID");
				doConfigVal(jobj, "CHARTBOOST_APP_SIGNATURE");
				doConfigVal(jobj, "APPSFLYER_DEV_KEY");
				doConfigVal(jobj, "APPSFLYER_CURRENCY_CODE");
				doConfigVal(jobj, "INMOBI_PROPERTY_ID");
				doConfigVal(jobj, "INMOBI_DEBUG_MODE");
				doConfigVal(jobj, "INMOBI2_PROPERTY_ID");
				doConfigVal(jobj, "ADVERTISER_APPID");
				doConfigVal(jobj, "APPANG_KEY");
				doConfigVal(jobj, "CASHSLIDER_APPID");
				doConfigVal(jobj, "PARTYTRACK_APPID");
				doConfigVal(jobj, "PARTYTRACK_APPKEY");
				doConfigVal(jobj, "VPON_GOAL_ID");
				doConfigVal(jobj, "GOOGLE_ANALYTICS_CONFIG_XML");
				doConfigVal(jobj, "GOOGLE_ANALYTICS_TRACKING_ID");
				doConfigVal(jobj, "ADBERT_GAMEID");
				doConfigVal(jobj, "ADBERT_APPLYID");
				doConfigVal(jobj, "NANIGANS_APP_ID");
				doConfigVal(jobj, "NANIGANS_DEBUG_MODE");
				doConfigVal(jobj, "NANIGANS_FB_APP_ID");
				doConfigVal(jobj, "ADMOB_CONVERSION_ID");
				doConfigVal(jobj, "MAT_ADVERTISER_ID");
				doConfigVal(jobj, "MAT_CONVERSION_KEY");
				doConfigVal(jobj, "ADJUST_APP_TOKEN");
				doConfigVal(jobj, "ADJUST_DEBUG_MODE");
				doConfigVal(jobj, "SINGULAR_API_KEY");
				doConfigVal(jobj, "SINGULAR_SECRET_KEY");
				doConfigVal(jobj, "SEGMENT_WRITE_KEY");
				doConfigVal(jobj, "OPEN_SESSION");
				doConfigVal(jobj, "INSTALL");
				doConfigVal(jobj, "REGISTRATION");
				doConfigVal(jobj, "LAUNCH");
				doConfigVal(jobj, "DEBUG_MODE");
			} catch (JSONException e1) {
				UniSdkUtils.d(tag, szFilePath + " config parse to json error");
			}

			return true;
		}

		// property getter setter -----------------------------------------------------------

		public String getPropStr(String k) {
			// Returns null for a key that no config file or setPropStr call has stored.
			if(propDict.containsKey(k)) return propDict.get(k);
			return null;
		}

		/**
		 * Null means remove, since a Hashtable put with a null value throws NullPointerException;
		 * this also lets doConfigVal drop a key when validation returns null.
		 */
		public void setPropStr(String k, String v) {
			if(v == null) {
				propDict.remove(k);
			} else {
				propDict.put(k, v);
			}
		}

		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		//初始化后上传数据
		private void postInitData(String source) {
			// Builds the INIT record sent once per registered channel; source is the channel key
			// plus "log", so key adjust gives "adjustlog". putOpt leaves unisdk_deviceid out when
			// that property is null.
			final JSONObject jobj = new JSONObject();
			final String eventName = "INIT";
			try {
				jobj.put("type",eventName);
				jobj.put("project", "unisdk");
				jobj.put("source", source + "log");
				jobj.put("eventName",eventName);
				jobj.putOpt("unisdk_deviceid", getPropStr("UNISDK_DEVICE_ID"));
				jobj.put("game_project", getPropStr("JF_GAMEID"));
				// Sent only if every put above succeeded; a JSONException skips the post and is
				// printed.
				post2SDC(jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 根据类名识别并初始化广告SDK
		private void initClass(String classStr) {
			// Matches a class name, ignoring case, against fixed names; the first match registers
			// a key in adSdkMap, loads that key's *_data asset, sends INIT to the channel method
			// and posts an INIT record. Each key must equal the name of a public method here with
			// parameters (String, String, String, Bundle), because invokeEvent and invokeEventAll
			// find the method by that name. Names that match nothing return silently, which
			// matters during a dex scan where every class passes through.
			if("com.ipinyou.sdk.ad.factories.AdConversionFactory".equalsIgnoreCase(classStr)) {
				// Unlike most branches, no INIT call to the pinyou method is made here; only the
				// registration, config read and INIT record happen.
				adSdkMap.put("pinyou", classStr);
				readConfig("pinyou_data");
				postInitData("pinyou");
			} else if("com.optaim.receiver.AppInstallReceiver".equalsIgnoreCase(classStr)) {
				adSdkMap.put("zyz", classStr);
				readConfig("zyz_data");
				zyz(classStr, "INIT", "", null);
				postInitData("zyz");
			} else if("com.netease.advertSdk.SdkFacebook".equalsIgnoreCase(classStr)) {
				adSdkMap.put("facebook", classStr);
				readConfig("facebook_data");
				facebook(classStr, "INIT", "", null);
				postInitData("facebook");
			} else if("com.netease.advertSdk.SdkAppsflyer".equalsIgnoreCase(classStr)) {
				adSdkMap.put("appsflyer", classStr);
				readConfig("appsflyer_data");
				appsflyer(classStr, "INIT", "", null);
				postInitData("appsflyer");
			} else if("com.netease.advertSdk.SdkAdjust".equalsIgnoreCase(classStr)) {
				adSdkMap.put("adjust", classStr);
				readConfig("adjust_data");
				adjust(classStr, "INIT", "", null);
				postInitData("adjust");
			} else if("com.netease.advertSdk.SdkSingular".equalsIgnoreCase(classStr)) {
				adSdkMap.put("singular", classStr);
				readConfig("singular_data");
				singular(classStr, "INIT", "", null);
				postInitData("singular");
			} else if("com.netease.advertSdk.SdkSegment".equalsIgnoreCase(classStr)) {
				adSdkMap.put("segment", classStr);
				readConfig("segment_data");
				segment(classStr, "INIT", "", null);
				postInitData("segment");
			} else if ("com.chartboost.sdk.Chartboost".equalsIgnoreCase(classStr)) { // CHARTBOOST
				adSdkMap.put("chartboost", classStr);
				readConfig("chartboost_data");
				chartboost(classStr, "INIT", "", null);
				postInitData("chartboost");
			} else if("com.netease.advertSdk.SdkAdmob".equalsIgnoreCase(classStr)) {
				// A non-empty admob_ad_data makes readConfig return true and selects key admob_ad;
				// otherwise admob_data is read and key admob is used. For example, with only
				// admob_data present the first call returns false, so the channel is registered as
				// admob. Both keys lead to methods with the same body reading ADMOB_CONVERSION_ID.
				if(!readConfig("admob_ad_data") ){
					readConfig("admob_data");
					adSdkMap.put("admob", classStr);
					admob(classStr, "INIT", "", null);
					postInitData("admob");
				}else {
					adSdkMap.put("admob_ad", classStr);
					admob_ad(classStr, "INIT", "", null);
					postInitData("admob_ad");
				}
			} else if("com.netease.advertSdk.SdkInmobi".equalsIgnoreCase(classStr)) {
				// 有inmobi_ad_data配置文件时使用  否则使用原来的配置逻辑
				if (readConfig("inmobi_ad_data")) {
					// Reached when inmobi_ad_data exists and is not empty; with only inmobi_data
					// present the else branch registers key inmobi instead. Both methods read
					// INMOBI_PROPERTY_ID.
					adSdkMap.put("inmobi_ad", classStr);
					inmobi_ad(classStr, "INIT", "", null);
					postInitData("inmobi_ad");
				}else {
					adSdkMap.put("inmobi", classStr);
					readConfig("inmobi_data");
					inmobi(classStr, "INIT", "", null);
					postInitData("inmobi");
				}
			} else if("com.mobvista.Tracker".equalsIgnoreCase(classStr)) {
				adSdkMap.put("advertiser", classStr);
				readConfig("advertiser_data");
				advertiser(classStr, "INIT", "", null);
				postInitData("advertiser");
			} else if("com.nextapps.nasrun.NASRun".equalsIgnoreCase(classStr)) {
				adSdkMap.put("appang", classStr);
				readConfig("appang_data");
				appang(classStr, "INIT", "", null);
				postInitData("appang");
			} else if("kr.co.cashslide.Cashslide".equalsIgnoreCase(classStr)) {
				adSdkMap.put("cashslide", classStr);
				readConfig("cashslide_data");
				cashslide(classStr, "INIT", "", null);
				postInitData("cashslide");
			} else if("it.partytrack.sdk.Track".equalsIgnoreCase(classStr)) {
				// Logs the matched name before the other branches' common log at the end.
				UniSdkUtils.d(tag, "AdvertMgr [initClass] str=" + classStr);
				adSdkMap.put("partytrack", classStr);
				readConfig("partytrack_data");
				partytrack(classStr, "INIT", "", null);
				postInitData("partytrack");
			} else if("com.netease.advertSdk.VponAdvert".equalsIgnoreCase(classStr)) {
				adSdkMap.put("vpon", classStr);
				readConfig("vpon_data");
				vpon(classStr, "INIT", "", null);
				postInitData("vpon");
			} else if ("com.netease.advertSdk.SdkGoogleAnalytics".equalsIgnoreCase(classStr)) {
				adSdkMap.put("google_analytics", classStr);
				readConfig("google_analytics_data");
				google_analytics(classStr, "INIT", "", null);
				postInitData("google_analytics");
			} else if ("com.adbert.AdbertTrace".equalsIgnoreCase(classStr)) {
				adSdkMap.put("adbert", classStr);
				readConfig("adbert_data");
				adbert(classStr, "INIT", "", null);
				postInitData("adbert");
			} else if ("com.netease.advertSdk.SdkNanigans".equalsIgnoreCase(classStr)) {
				adSdkMap.put("nanigans", classStr);
				readConfig("nanigans_data");
				nanigans(classStr, "INIT", "", null);
				postInitData("nanigans");
			} else if ("com.netease.advertSdk.SdkMAT".equalsIgnoreCase(classStr)) {
				adSdkMap.put("mat", classStr);
				readConfig("mat_data");
				mat(classStr, "INIT", "", null);
				postInitData("mat");
			} else if ("com.netease.advertSdk.SdkFirebase".equalsIgnoreCase(classStr)) {
				adSdkMap.put("firebase", classStr);
				readConfig("firebase_data");
				firebase(classStr, "INIT", "", null);
				postInitData("firebase");
			} else if ("com.netease.advertSdk.Sdkmetaps".equalsIgnoreCase(classStr)) {
				// Registers and sends INIT without reading a config file or posting an INIT
				// record.
				adSdkMap.put("metaps", classStr);
				metaps(classStr, "INIT", "", null);
			} else {
				// Unrecognised names return here so only registered channels reach the log lines
				// below.
				return;
			}
			UniSdkUtils.d(tag, "initClass");
			UniSdkUtils.d(tag, "class name:" + classStr);
		}

		/**
		 * Channel key to the fully qualified class name matched in initClass. A key registered
		 * twice keeps the later class name. HashMap gives no iteration order, so invokeEventAll
		 * reaches the channels in no fixed order.
		 */
		private Map<String, String> adSdkMap = new HashMap<String, String>();

		// 检测当前使用的渠道
		private void checkCurrentPlatform(Context mCtx) {
			UniSdkUtils.d(tag, "checkCurrentPlatform");
			String classpath = null;
			String szFilePath = "ntadvert_data";
			AssetManager mgr = mCtx.getAssets();
			InputStream fs;
			try {
				fs = mgr.open(szFilePath, AssetManager.ACCESS_BUFFER);
				int nLen = fs.available();
				// An empty file is only logged; zero bytes are read, classpath becomes an empty
				// string and the length check below switches to the dex scan.
				if (nLen == 0) {
					UniSdkUtils.d(tag, "ntadvert_data empty");
				}
				byte[] data = new byte[nLen];
				fs.read(data);
				classpath = new String(data, httpUtf8);
			} catch (IOException e) {
				UniSdkUtils.d(tag, "ntadvert_data config not found");
			}

			if (classpath == null || classpath.length() <= 0) {
				UniSdkUtils.d(tag, "read class from dex");
				PackageManager pm = mCtx.getPackageManager();
				PackageInfo pi = null;
				DexFile dex = null;
				Enumeration<String> entries = null;
				try {
					pi = pm.getPackageInfo(mCtx.getPackageName(), 0);
					// Opens the app's own APK file at sourceDir; any failure here, from the
					// package lookup to the dex open, returns without registering any channel.
					dex = new DexFile(pi.applicationInfo.sourceDir);
					entries = dex.entries();
				} catch (Throwable t) {
					t.printStackTrace();
					return;
				}

				// Every class name in the dex goes through initClass, which ignores all but the
				// fixed names it knows.
				while (entries != null && entries.hasMoreElements()) {
					String entry = entries.nextElement();
					initClass(entry);
				}

				// Closed after the scan; a close failure is only printed.
				try {
					dex.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}

			} else {
				UniSdkUtils.d(tag, "ntadvert_data:" + classpath);
				// Names are trimmed so spaces or line breaks around ';' do not stop the exact-name
				// match in initClass.
				for (String str : classpath.split(";")) {
					str = str.trim();
					initClass(str);
				}
			}
		}

		/**
		 * pinyou广告转化-只在初始化时上报
		 *@param className 渠道包类名
		 *@param event 事件名
		 *@param param 渠道参数
		 *@param bundle 附加参数
		 * */
		public void pinyou(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "pinyou");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			} else {
				UniSdkUtils.d(tag, "bundle=null");
			}
			// Class.forName only checks that the class is present; a missing class lands in the
			// catch and nothing is called.
			try {
				Class<?> c = Class.forName(className);
				// INIT calls the static createAdConversion factory with the application context
				// and two config values, then calls noticeToPinyou on the object it returns. All
				// other events are accepted and ignored.
				if("INIT".equals(event)) {
					//调用pinyou接口
					c = Class.forName(className);
					Method adConversion = c.getMethod("createAdConversion", Context.class, String.class, String.class);
					String param_a = getPropStr("PINYOU_PARAM_A");
					String conv_type = getPropStr("PINYOU_CONVERSION_TYPE");
					Object obj = adConversion.invoke(null, myCtx.getApplicationContext(), param_a, conv_type);//初始化方法名为：createAdConversion；
					UniSdkUtils.d(tag, "calling pinyou noticeToPinyou, param_a:" + param_a + ";conversionType:" + conv_type);
					Method noticeToPinyou = obj.getClass().getMethod("noticeToPinyou");
					noticeToPinyou.invoke(obj);
				} else if("OPEN_SESSION".equals(event) || "REGISTRATION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)){//这些是在init中实现的；
				} else if("PURCHASE".equals(event)) {
				}
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			} catch(NoSuchMethodException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * zyz分析-只需要调用激活事件
		 *@param className 渠道包类名
		 *@param event 事件名
		 *@param param 渠道参数
		 *@param bundle 附加参数
		 * */
		public void zyz(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "zyz");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			} else {
				UniSdkUtils.d(tag, "bundle=null");
			}
			try {
				// Only checks that the class is present; if it is missing, the broadcast below is
				// never sent.
				Class.forName(className);
				// INIT sends a broadcast with action com.optaim.zyzservice.SETUP carrying the
				// ZYZ_SID property as an extra; no method of the class itself is called.
				if("INIT".equals(event)) {
					UniSdkUtils.d(tag, "calling zyz interface, SID:" + getPropStr("ZYZ_SID"));
					Intent intent = new Intent("com.optaim.zyzservice.SETUP");
					intent.putExtra("com.optaim.zyzservice.SID", getPropStr("ZYZ_SID"));
					myCtx.sendBroadcast(intent);
				} else if ("OPEN_SESSION".equals(event) || "REGISTRATION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)) {//这些是在init中实现的；
				} else if ("PURCHASE".equals(event)) {
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Appsflyer：上报应用启动、用户注册、付费和玩家升级等事件
		 *@param className 渠道包类名
		 *@param event 事件名
		 *@param param 渠道参数
		 *@param bundle 附加参数
		 * */
		public void appsflyer(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "appsflyer");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT passes the context, APPSFLYER_DEV_KEY and a currency code; a non-empty
				// param is used as the currency code, and an empty or null one falls back to
				// APPSFLYER_CURRENCY_CODE.
				if("INIT".equals(event)) {
					Method instance = null;
					String currencyCode = param;
					if(TextUtils.isEmpty(currencyCode)) {
						currencyCode = getPropStr("APPSFLYER_CURRENCY_CODE");
					}
					instance = c.getMethod("init", Context.class, String.class, String.class);
					String DEV_KEY = getPropStr("APPSFLYER_DEV_KEY");
					instance.invoke(null, myCtx, DEV_KEY, currencyCode);
				} else if("INSTALL".equals(event) || "LAUNCH".equals(event)) { //这些是在init中实现的
				} else if("ON_PAUSE".equals(event)) {
					Method onPause = c.getMethod("onPause");
					onPause.invoke(null);
				} else if("ON_RESUME".equals(event)) {
					Method onResume = c.getMethod("onResume");
					onResume.invoke(null);
				} else if("OPEN_SESSION".equals(event)) {
					Method onLogin = c.getMethod("handleLogin", String.class);
					onLogin.invoke(null, param);
				} else if("REGISTRATION".equals(event)) {
					Method onRegister = c.getMethod("handleRegister", String.class);
					onRegister.invoke(null, param);
				} else if("PURCHASE".equals(event)) {
					Method um = c.getMethod("handlePurchase", String.class);
					um.invoke(null, param);
				} else if("LEVEL".equals(event) || event.startsWith("LEVE") || event.startsWith("leve")) {
					Method um = c.getMethod("handleLevel", String.class);
					um.invoke(null, param);
				} else if("AD_SDK_CUSTOM_USERID".equals(event)) {
					Method um = c.getMethod("handleCustomerUserId", String.class);
					um.invoke(null, param);
				} else if("AD_SDK_DEEP_LINK".equals(event)) {
					Method um = c.getMethod("handleDeepLink");
					um.invoke(null);
				} else {
					Method um = c.getMethod("handleCustomEvent", String.class, String.class);
					um.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void chartboost(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "chartboost");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT calls startWithAppId with the Activity, CHARTBOOST_APPID and
				// CHARTBOOST_APP_SIGNATURE, then onCreate. Each lifecycle event passes the same
				// Activity on, except ON_BACKPRESSED, which takes no argument; other events are
				// ignored.
				if("INIT".equals(event)) {
					Method startWithAppId = c.getMethod("startWithAppId", Activity.class, String.class, String.class);
					String appId = getPropStr("CHARTBOOST_APPID");
					String appSignature = getPropStr("CHARTBOOST_APP_SIGNATURE");
					startWithAppId.invoke(null, (Activity) myCtx, appId, appSignature);

					Method onCreate = c.getMethod("onCreate", Activity.class);
					onCreate.invoke(null, (Activity) myCtx);
				} else if("ON_START".equals(event)) {
					Method onStart = c.getMethod("onStart", Activity.class);
					onStart.invoke(null, (Activity)myCtx);
				} else if("ON_STOP".equals(event)) {
					Method onStop = c.getMethod("onStop", Activity.class);
					onStop.invoke(null, (Activity)myCtx);
				} else if("ON_PAUSE".equals(event)) {
					Method onPause = c.getMethod("onPause", Activity.class);
					onPause.invoke(null, (Activity)myCtx);
				} else if("ON_RESUME".equals(event)) {
					Method onResume = c.getMethod("onResume", Activity.class);
					onResume.invoke(null, (Activity) myCtx);
				} else if("ON_DESTROY".equals(event)) {
					Method onDestroy = c.getMethod("onDestroy", Activity.class);
					onDestroy.invoke(null, (Activity)myCtx);
				} else if("ON_BACKPRESSED".equals(event)){
					Method onBackPressed  = c.getMethod("onBackPressed");
					onBackPressed.invoke(null);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void adjust(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "adjust");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT requires ADJUST_APP_TOKEN and returns early without calling the class when
				// it is empty. Debug mode is on only when ADJUST_DEBUG_MODE is exactly "1", so
				// "true" or "01" leave it off.
				if("INIT".equals(event)) {
					String appToken = getPropStr("ADJUST_APP_TOKEN");
					if(TextUtils.isEmpty(appToken)) {
						UniSdkUtils.e(tag, "appToken is null");
						return;
					}
					boolean isDebugMode = "1".equals(getPropStr("ADJUST_DEBUG_MODE"));

					Method init = c.getMethod("init", Context.class, String.class, boolean.class);
					init.invoke(null, myCtx, appToken, isDebugMode);
				} else if ("INSTALL".equals(event) || "REGISTRATION".equals(event) || "OPEN_SESSION".equals(event) || "LAUNCH".equals(event)) {
					//这些是在init中实现的
				} else if ("ON_PAUSE".equals(event)) {
					Method onPause = c.getMethod("onPause");
					onPause.invoke(null);
				} else if ("ON_RESUME".equals(event)) {
					Method onResume = c.getMethod("onResume");
					onResume.invoke(null);
				} else if ("ON_NEWINTENT".equals(event)) {
					Method onNewIntent = c.getMethod("onNewIntent");
					onNewIntent.invoke(null);
				} else if ("PURCHASE".equals(event) || "LEVEL".equals(event)) {
				} else {
					Method handleCustomEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					handleCustomEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void singular(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "singular");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT needs both SINGULAR_API_KEY and SINGULAR_SECRET_KEY and skips the class
				// call if either is empty.
				if("INIT".equals(event)) {
					String apiKey = getPropStr("SINGULAR_API_KEY");
					String secretKey = getPropStr("SINGULAR_SECRET_KEY");
					if(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey)) {
						UniSdkUtils.e(tag, "apiKey or secretKey is null");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class, String.class);
					init.invoke(null, myCtx, apiKey, secretKey);
				} else if ("AD_SDK_CUSTOM_USERID".equals(event)) {
					Method handleCustomerUserId = c.getMethod("handleCustomerUserId", String.class);
					handleCustomerUserId.invoke(null, param);
				} else {
					Method handleCustomEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					handleCustomEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void segment(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "segment");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT needs SEGMENT_WRITE_KEY and skips the class call when it is empty; other
				// events follow the same routing as singular.
				if("INIT".equals(event)) {
					String writeKey = getPropStr("SEGMENT_WRITE_KEY");
					if(TextUtils.isEmpty(writeKey)) {
						UniSdkUtils.e(tag, "writeKey is null");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class);
					init.invoke(null, myCtx, writeKey);
				} else if ("AD_SDK_CUSTOM_USERID".equals(event)) {
					Method handleCustomerUserId = c.getMethod("handleCustomerUserId", String.class);
					handleCustomerUserId.invoke(null, param);
				} else {
					Method handleCustomEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					handleCustomEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}


		public void facebook(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "facebook");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}

			try {
				Class<?> c = Class.forName(className);
				// INIT passes only the context; OPEN_SESSION, INSTALL and LAUNCH are ignored, and
				// REGISTRATION passes the bundle on, which may be null.
				if ("INIT".equals(event)) {
					Method init = c.getMethod("init", Context.class);
					init.invoke(null, myCtx);
				} else if ("OPEN_SESSION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)) {
					//这些是在init中实现的；
				} else if ("REGISTRATION".equals(event)) {
					Method logpxAchieveEvent = c.getMethod("handleRegistration", Bundle.class);
					logpxAchieveEvent.invoke(null, bundle);
				} else if ("LEVEL".equals(event)) {
					Method logpxAchieveEvent = c.getMethod("handleLevel", String.class);
					logpxAchieveEvent.invoke(null, param);
				} else if ("ON_PAUSE".equals(event)) {
					Method logpxAchieveEvent = c.getMethod("onPause");
					logpxAchieveEvent.invoke(null);
				} else if ("ON_RESUME".equals(event)) {
					Method logpxAchieveEvent = c.getMethod("onResume");
					logpxAchieveEvent.invoke(null);
				} else if ("PURCHASE".equals(event)) {
					// param is read as the purchase amount; text that does not parse as a double
					// leaves 0, so "6.99" gives 6.99 and "abc" gives 0. The amount is boxed to
					// Double to match the Double.class parameter looked up below.
					double value = 0;
					try {
						value = Double.parseDouble(param);
					} catch (NumberFormatException nfe) {

					}
					Method logpxAddToCart = c.getMethod("handlePurchase", Double.class, Bundle.class);
					logpxAddToCart.invoke(null, value, bundle);
				} else {
					// Unmatched events go to logEvent with name, param and bundle; a null event is
					// skipped.
					if (event != null) {
						Method logpxCustomEvent = c
								.getMethod("logEvent", String.class, String.class, Bundle.class);
						logpxCustomEvent.invoke(null, event, param, bundle);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void admob(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "admob");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT needs ADMOB_CONVERSION_ID and skips the class call when it is empty.
				if("INIT".equals(event)) {
					String conversionId = getPropStr("ADMOB_CONVERSION_ID");
					if(TextUtils.isEmpty(conversionId)) {
						UniSdkUtils.e(tag, "conversionId is null");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class);
					init.invoke(null, myCtx, conversionId);
				} else if("OPEN_SESSION".equals(event)){
					Method admobLogin = c.getMethod("handleLogin", String.class, Bundle.class);
					admobLogin.invoke(null, param, bundle);
				} else if("INSTALL".equals(event) || "LAUNCH".equals(event) || "REGISTRATION".equals(event)) { //这些是在init中实现的
				} else if ("ON_PAUSE".equals(event)) {
				} else if ("ON_RESUME".equals(event)) {
				} else if("PURCHASE".equals(event)) {
				} else if("CREATEROLE".equals(event)){
					Method um = c.getMethod("handleCreateRole", String.class, Bundle.class);
					um.invoke(null, param, bundle);
				} else if("LEVEL".equals(event)){
					Method um = c.getMethod("handleLevel", String.class);
					um.invoke(null, param);
				} else {
					Method um = c.getMethod("handleCustomEvent", String.class, String.class);
					um.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same body as admob; only the adSdkMap key differs, which initClass chooses by whether
		 * admob_ad_data exists.
		 */
		public void admob_ad(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "admob_ad");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				if("INIT".equals(event)) {
					String conversionId = getPropStr("ADMOB_CONVERSION_ID");
					if(TextUtils.isEmpty(conversionId)) {
						UniSdkUtils.e(tag, "conversionId is null");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class);
					init.invoke(null, myCtx, conversionId);
				} else if("OPEN_SESSION".equals(event)){
					Method admobLogin = c.getMethod("handleLogin", String.class, Bundle.class);
					admobLogin.invoke(null, param, bundle);
				} else if("INSTALL".equals(event) || "LAUNCH".equals(event) || "REGISTRATION".equals(event)) { //这些是在init中实现的
				} else if ("ON_PAUSE".equals(event)) {
				} else if ("ON_RESUME".equals(event)) {
				} else if("PURCHASE".equals(event)) {
				}else if("CREATEROLE".equals(event)){
					Method um = c.getMethod("handleCreateRole", String.class, Bundle.class);
					um.invoke(null, param, bundle);
				} else if("LEVEL".equals(event)){
					Method um = c.getMethod("handleLevel", String.class);
					um.invoke(null, param);
				} else {
					Method um = c.getMethod("handleCustomEvent", String.class, String.class);
					um.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void inmobi(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "inmobi");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT needs INMOBI_PROPERTY_ID; debug mode is on only when INMOBI_DEBUG_MODE is
				// exactly "1".
				if("INIT".equals(event)) {
					String propertyId = getPropStr("INMOBI_PROPERTY_ID");
					boolean isDebugMode = "1".equals(getPropStr("INMOBI_DEBUG_MODE"));
					if(TextUtils.isEmpty(propertyId)) {
						UniSdkUtils.e(tag, "PROPERTY_ID为空");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class, boolean.class);
					init.invoke(null, myCtx, propertyId, isDebugMode);
				} else if ("OPEN_SESSION".equals(event) ||
						"END_SESSION".equals(event) ||
						"INSTALL".equals(event) ||
						"LAUNCH".equals(event) ||
						"REGISTRATION".equals(event) ||
						"ON_PAUSE".equals(event) ||
						"ON_RESUME".equals(event) ||
						"PURCHASE".equals(event)
						) {
					//这些是在init中实现的
				} else if ("CREATEROLE".equals(event)) {
					Method logEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					logEvent.invoke(null, event, null);
				} else {
					Method logEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					logEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same body as inmobi; only the adSdkMap key differs, chosen in initClass by whether
		 * inmobi_ad_data exists.
		 */
		public void inmobi_ad(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "inmobi_ad");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				if("INIT".equals(event)) {
					String propertyId = getPropStr("INMOBI_PROPERTY_ID");
					boolean isDebugMode = "1".equals(getPropStr("INMOBI_DEBUG_MODE"));
					if(TextUtils.isEmpty(propertyId)) {
						UniSdkUtils.e(tag, "PROPERTY_ID为空");
						return;
					}

					Method init = c.getMethod("init", Context.class, String.class, boolean.class);
					init.invoke(null, myCtx, propertyId, isDebugMode);
				} else if ("OPEN_SESSION".equals(event) ||
						"END_SESSION".equals(event) ||
						"INSTALL".equals(event) ||
						"LAUNCH".equals(event) ||
						"REGISTRATION".equals(event) ||
						"ON_PAUSE".equals(event) ||
						"ON_RESUME".equals(event) ||
						"PURCHASE".equals(event)
						) {
					//这些是在init中实现的
				} else if ("CREATEROLE".equals(event)) {
					Method logEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					logEvent.invoke(null, event, null);
				} else {
					Method logEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					logEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void advertiser(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "advertiser");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT and ON_RESUME make the same conversionTrack call with ADVERTISER_APPID,
				// skipping it when that id is empty; other events are ignored.
				if("INIT".equals(event)) {
					String appId = getPropStr("ADVERTISER_APPID");
					if(TextUtils.isEmpty(appId)) {
						UniSdkUtils.e(tag, "ADVERTISER_APPID为空");
						return;
					}

					Method conversionTrack = c.getMethod("conversionTrack", Context.class, String.class);
					conversionTrack.invoke(null, myCtx, appId);
				} else if("ON_RESUME".equals(event)) {
					String appId = getPropStr("ADVERTISER_APPID");
					if(TextUtils.isEmpty(appId)) {
						UniSdkUtils.e(tag, "ADVERTISER_APPID为空");
						return;
					}

					Method conversionTrack = c.getMethod("conversionTrack", Context.class, String.class);
					conversionTrack.invoke(null, myCtx, appId);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void appang(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "appang");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT calls run with the Activity and APPANG_KEY; the method is looked up with a
				// Context parameter, which an Activity satisfies. Other events are ignored.
				if("INIT".equals(event)) {
					UniSdkUtils.d(tag, "calling appang interface, KEY:" + getPropStr("APPANG_KEY"));
					Method init = c.getMethod("run", Context.class, String.class);
					init.invoke(null, (Activity) myCtx, getPropStr("APPANG_KEY"));
					UniSdkUtils.d(tag, "calling " + init);
				} else if("OPEN_SESSION".equals(event) || "REGISTRATION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)){//这些是在init中实现的；
				} else if("PURCHASE".equals(event)) {
				}
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			} catch(NoSuchMethodException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(InvocationTargetException e) {
				e.printStackTrace();
			}
		}


		public void cashslide(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "cashslide");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT invokes every public constructor whose parameter list has exactly two
				// entries with the Activity and CASHSLIDER_APPID, then calls appFirstLaunched on
				// each new instance. If no such constructor exists, nothing is called and no error
				// is logged.
				if("INIT".equals(event)) {
					UniSdkUtils.d(tag, "calling cashslide interface, APPID:" + getPropStr("CASHSLIDER_APPID"));
					Method init = null;
					Object obj = null;
					String appId = getPropStr("CASHSLIDER_APPID");
					Constructor[] cst = c.getConstructors();
					if(cst != null) {
						for(int i = 0; i < cst.length; i++) {
							Type[] types = cst[i].getGenericParameterTypes();
							if(types != null) {
								if(types.length == 2) {
									obj = cst[i].newInstance((Activity)myCtx, appId);
									init = c.getMethod("appFirstLaunched");
									init.invoke(obj);
									UniSdkUtils.d(tag, "calling " + init);
								}
							}
						}
					}
				} else if("OPEN_SESSION".equals(event) || "REGISTRATION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)){//这些是在init中实现的；
				} else if("PURCHASE".equals(event)) {
				}
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			} catch(NoSuchMethodException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(InvocationTargetException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * partytrack: 在线营销分析 - 三类事件 1.游戏流程事件：在游戏关键节点添加事件； 2.付费/角色相关事件：添加在玩家付费环节/登录/角色创建相关代码；
		 * 3.自定义事件；
		 * @param className 渠道包类名
		 * @param event 事件名
		 * @param param 渠道参数
		 * @param bundle 附加参数
		 * */
		public void partytrack(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "partytrack");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT parses PARTYTRACK_APPID as an int and calls start with the Activity, that
				// number and PARTYTRACK_APPKEY.
				if("INIT".equals(event)) {
					UniSdkUtils.d(tag, "calling partytrack interface, APPID:" + getPropStr("PARTYTRACK_APPID"));
					UniSdkUtils.d(tag, "calling partytrack interface, APPKEY:" + getPropStr("PARTYTRACK_APPKEY"));
					Method startLib = c.getMethod("start", Context.class, int.class, String.class);
					int APPID = Integer.parseInt(getPropStr("PARTYTRACK_APPID"));
					String APPKEY = getPropStr("PARTYTRACK_APPKEY");
					startLib.invoke(null, (Activity) myCtx, APPID, APPKEY);
					UniSdkUtils.d(tag, "calling " + startLib);
				} else if("OPEN_SESSION".equals(event) || "REGISTRATION".equals(event) || "INSTALL".equals(event) || "LAUNCH".equals(event)){//这些是在init中实现的；
				} else if("PURCHASE".equals(event)) {
					//必填参数：itemName, itemPrice, priceCurrency, quantity
					String itemName;
					float itemPrice;
					String priceCurrency;
					int quantity;

					// A non-empty param must be a JSON object with keys itemName, itemPrice (read
					// as a string, then parsed as a float), itemPriceCurrency and itemNum; for
					// example an itemPrice of "0.99" gives 0.99f. A missing key logs and returns
					// without calling payment.
					if(!TextUtils.isEmpty(param)){//json
						try {
							JSONObject jObj = new JSONObject(param);
							itemName = jObj.getString("itemName");
							itemPrice = Float.parseFloat(jObj.getString("itemPrice"));
							priceCurrency = jObj.getString("itemPriceCurrency");
							quantity = jObj.getInt("itemNum");
						} catch (JSONException e) {
							UniSdkUtils.e(tag, "json parse error");
							e.printStackTrace();
							return;
						}
					}else{//bundle
						itemName = bundle.getString("itemName");
						itemPrice = bundle.getFloat("itemPrice");
						priceCurrency = bundle.getString("itemPriceCurrency");
						quantity = bundle.getInt("itemNum");
					}

					Method Sale = c.getMethod("payment", String.class, float.class, String.class, int.class);
					Sale.invoke(null, itemName, itemPrice, priceCurrency, quantity);
					UniSdkUtils.d(tag, "calling " + Sale);
				} else {
					//只需录入数字事件即可
					Method event_int = c.getMethod("event", int.class);
					int nEvent = 0;
					try {
						nEvent = Integer.parseInt(event);
						UniSdkUtils.d(tag, "calling partytrack interface, int_enent:" + nEvent);
						event_int.invoke(null, nEvent);
					} catch (Exception e) {
						UniSdkUtils.w(tag, "calling Exception=" + e.toString());
					}
					UniSdkUtils.d(tag, "calling " + event_int);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void vpon(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "vpon");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// Only INIT does anything: onCreate with the context and VPON_GOAL_ID, skipped
				// when that id is empty.
				if("INIT".equals(event)) {
					String goalId = getPropStr("VPON_GOAL_ID");
					if(TextUtils.isEmpty(goalId)) {
						UniSdkUtils.e(tag, "VPON_GOAL_ID为空");
						return;
					}

					Method onCreate = c.getMethod("onCreate", Context.class, String.class);
					onCreate.invoke(null, myCtx, goalId);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void google_analytics(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "google_analytics");
			UniSdkUtils.d(tag, "className=" + className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if (bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT passes GOOGLE_ANALYTICS_CONFIG_XML and GOOGLE_ANALYTICS_TRACKING_ID without
				// checking either for emptiness.
				if ("INIT".equals(event)) {
					String configXml = getPropStr("GOOGLE_ANALYTICS_CONFIG_XML");
					String trackingId = getPropStr("GOOGLE_ANALYTICS_TRACKING_ID");
					UniSdkUtils.d(tag, "configXml=" + configXml);
					UniSdkUtils.d(tag, "trackingId=" + trackingId);

					Method init = c.getMethod("init", Context.class, String.class, String.class);
					init.invoke(null, myCtx, configXml, trackingId);
				} else if ("GOOGLE_ANALYTICS_EVENT".equals(event)) {
					String category = bundle.getString("category");
					String action = bundle.getString("action");
					String label = bundle.getString("label");
					Long value = bundle.containsKey("value") ? bundle.getLong("value") : null;
					String screenName = bundle.getString("screenName");

					Method sendEvent = c.getMethod("sendEvent", String.class, String.class, String.class, Long.class, String.class);
					sendEvent.invoke(null, category, action, label, value, screenName);
				} else if ("GOOGLE_ANALYTICS_SCREEN".equals(event)) {
					String screenName = bundle.getString("screenName");

					Method sendScreen = c.getMethod("sendScreen", String.class);
					sendScreen.invoke(null, screenName);
				} else {
					Method handleCustomEvent = c.getMethod("handleCustomEvent", String.class, String.class);
					handleCustomEvent.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * adbert - 两个参数 adbert_gameid adbert_applyid
		 * @param className 渠道包类名
		 * @param event 事件名
		 * @param param 渠道参数
		 * @param bundle 附加参数
		 * */
		public void adbert(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "adbert");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// Only INIT does anything: send with the context, ADBERT_GAMEID and
				// ADBERT_APPLYID, skipped if either id is empty.
				if("INIT".equals(event)) {
					String gameId = getPropStr("ADBERT_GAMEID");
					String applyId = getPropStr("ADBERT_APPLYID");
					if(TextUtils.isEmpty(gameId)) {
						UniSdkUtils.e(tag, "ADBERT GAMEID 为空");
						return;
					}
					if(TextUtils.isEmpty(applyId)) {
						UniSdkUtils.e(tag, "ADBERT APPLYID 为空");
						return;
					}

					Method send = c.getMethod("send", Context.class, String.class, String.class);
					send.invoke(null, myCtx, gameId, applyId);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * nanigans 广告SDK
		 * App ID, Facebook App ID
		 * @param className 渠道包类名
		 * @param event 事件名
		 * @param param 渠道参数
		 * @param bundle 附加参数
		 * */
		public void nanigans(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "nanigans");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				if("INIT".equals(event)) {
					String nAppId = getPropStr("NANIGANS_APP_ID");
					String fbAppId = getPropStr("NANIGANS_FB_APP_ID");
					// NANIGANS_URL is not among the keys readConfig copies, so it is set only when
					// some caller stores it with setPropStr; an empty URL just logs a warning and
					// is still passed on.
					String url = getPropStr("NANIGANS_URL");
					boolean isDebugMode = "1".equals(getPropStr("NANIGANS_DEBUG_MODE"));
					if(TextUtils.isEmpty(nAppId)) {
						UniSdkUtils.e(tag, "NANIGANS_APP_ID 为空");
						return;
					}
					if(TextUtils.isEmpty(fbAppId)) {
						UniSdkUtils.e(tag, "NANIGANS_FB_APP_ID 为空");
						return;
					}
					if(TextUtils.isEmpty(url)) {
						UniSdkUtils.w(tag, "url 为空");
					}
					Method init = c.getMethod("init", Context.class, String.class, Integer.class, String.class, boolean.class);
					// NANIGANS_APP_ID must be integer text, since it is passed as an Integer; the
					// facebook app id goes before it in the argument order.
					init.invoke(null, myCtx, fbAppId, Integer.valueOf(nAppId), url, isDebugMode);
				} else if("LAUNCH".equals(event)) {
				} else if("REGISTRATION".equals(event)) { // 完成玩家注册
					Method c_register = c.getMethod("handleRegister", String.class);
					c_register.invoke(null, param);
				} else if("OPEN_SESSION".equals(event)) { // 开始进行游戏操作
					Method c_login = c.getMethod("handleLogin", String.class);
					c_login.invoke(null, param);
				} else if("LEVEL".equals(event)) { // 游戏等级
					Method c_level = c.getMethod("handleLevel", String.class);
					c_level.invoke(null, param);
				} else if("PURCHASE".equals(event)) { // 游戏内结算
					Method c_purchase = c.getMethod("handlePurchase", String.class);
					c_purchase.invoke(null, param);
				} else if ("ON_DESTROY".equals(event)) {
					// The method name onDestory is looked up exactly as written, so the reflected
					// class must expose that name.
					Method c_onDestroy = c.getMethod("onDestory");
					c_onDestroy.invoke(null);
				} else if("TUTORIAL".equals(event)) {
					Method c_tutorial = c.getMethod("handleTutorial");
					c_tutorial.invoke(null);
				} else {
					Method c_custom = c.getMethod("handleCustomEvent", String.class, String.class);
					c_custom.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		public void mat(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "mat");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				// INIT needs both MAT_ADVERTISER_ID and MAT_CONVERSION_KEY and skips the call when
				// either is empty.
				if("INIT".equals(event)) {
					String advertiserId = getPropStr("MAT_ADVERTISER_ID");
					if(TextUtils.isEmpty(advertiserId)) {
						UniSdkUtils.e(tag, "MAT_ADVERTISER_ID is null");
						return;
					}
					String conversionKey = getPropStr("MAT_CONVERSION_KEY");
					if(TextUtils.isEmpty(conversionKey)) {
						UniSdkUtils.e(tag, "MAT_CONVERSION_KEY is null");
						return;
					}
					Method c_init = c.getMethod("init", Context.class, String.class, String.class);
					c_init.invoke(null, myCtx, advertiserId, conversionKey);
				} else if("LAUNCH".equals(event) || "REGISTRATION".equals(event) || "OPEN_SESSION".equals(event) || "LEVEL".equals(event)
						|| "PURCHASE".equals(event) || "ON_DESTROY".equals(event) || "TUTORIAL".equals(event)) {
				} else if ("ON_RESUME".equals(event)) {
					Method c_resume = c.getMethod("onResume");
					c_resume.invoke(null);
				} else if ("ON_PAUSE".equals(event)) {
				} else if ("ON_START".equals(event)) {
					Method c_start = c.getMethod("onStart");
					c_start.invoke(null);
				} else if ("ON_STOP".equals(event)) {
					Method c_stop = c.getMethod("onStop");
					c_stop.invoke(null);
				} else {
					Method c_custom = c.getMethod("handleCustomEvent", String.class, String.class);
					c_custom.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The bundle is neither logged nor used here. INIT passes the context, PURCHASE passes
		 * param, ON_START and ON_STOP pass the Activity, and unmatched events go to
		 * handleCustomEvent.
		 */
		public void metaps(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "metaps");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			try {
				Class<?> c = Class.forName(className);
				if("INIT".equals(event)) {
					Method c_init = c.getMethod("init", Context.class);
					c_init.invoke(null, myCtx);
				} else if("LAUNCH".equals(event) || "REGISTRATION".equals(event) || "OPEN_SESSION".equals(event) || "LEVEL".equals(event)) {
				} else if("PURCHASE".equals(event)) {
					Method c_purchase = c.getMethod("handlePurchase", String.class);
					c_purchase.invoke(null, param);
				} else if ("ON_DESTROY".equals(event) || "TUTORIAL".equals(event) || "ON_RESUME".equals(event)
						|| "ON_PAUSE".equals(event)) {

				} else if ("ON_START".equals(event)) {
					Method c_start = c.getMethod("onStart", Activity.class);
					c_start.invoke(null, (Activity)myCtx);
				} else if ("ON_STOP".equals(event)) {
					Method c_stop = c.getMethod("onStop", Activity.class);
					c_stop.invoke(null, (Activity)myCtx);
				} else {
					Method c_custom = c.getMethod("handleCustomEvent", String.class, String.class);
					c_custom.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only INIT and events outside the listed standard names reach the class; every standard
		 * event and lifecycle name is ignored.
		 */
		public void firebase(String className, String event, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "firebase");
			UniSdkUtils.d(tag, "className="+className);
			UniSdkUtils.d(tag, "event=" + event);
			UniSdkUtils.d(tag, "param=" + param);
			if(bundle != null) {
				UniSdkUtils.d(tag, "bundle=" + bundle.toString());
			}
			try {
				Class<?> c = Class.forName(className);
				if("INIT".equals(event)) {
					Method c_init = c.getMethod("init", Context.class);
					c_init.invoke(null, myCtx);
				} else if("LAUNCH".equals(event) || "REGISTRATION".equals(event) || "OPEN_SESSION".equals(event) || "LEVEL".equals(event)
						|| "PURCHASE".equals(event) || "ON_DESTROY".equals(event) || "TUTORIAL".equals(event) || "ON_RESUME".equals(event)
						|| "ON_PAUSE".equals(event) || "ON_START".equals(event) || "ON_STOP".equals(event)) {
				} else {
					Method c_custom = c.getMethod("handleCustomEvent", String.class, String.class);
					c_custom.invoke(null, event, param);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends one event to every registered channel by finding the public method named after
		 * each key and invoking it with the stored class name. A reflection failure for one key is
		 * printed and the loop moves on. Unlike invokeEvent, nothing is posted to SDC.
		 */
		private void invokeEventAll(String eventName, String param, Bundle bundle) {
			if(adSdkMap == null || adSdkMap.size()<1) {
				UniSdkUtils.e(tag, "没有读取到广告SDK信息");
				return;
			}

			Method checkAppMethod;
			String news;
			for(String str: adSdkMap.keySet()) {
				try {
					checkAppMethod = AdvertMgr.class.getMethod(str, String.class, String.class, String.class, Bundle.class);
					news = adSdkMap.get(str);
					checkAppMethod.invoke(this, news, eventName, param, bundle);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * OPEN_SESSION to every registered channel with an empty param and no bundle.
		 */
		public void activateApp() {
			invokeEventAll("OPEN_SESSION", "", null);
		}

		/**
		 * REGISTRATION to every registered channel with an empty param and no bundle.
		 */
		public void completedRegistration() {
			invokeEventAll("REGISTRATION", "", null);
		}

		/**
		 * adName must be an adSdkMap key such as appsflyer or adjust, since it names the method to
		 * invoke.
		 */
		public void trackEvent(String eventName, String adName, String param, Bundle bundle) {
			invokeEvent(eventName, adName, param, bundle);
		}

		/**
		 * Each map entry is a channel key and the param for that channel, so a map holding adjust
		 * and facebook entries gives two invokeEvent calls with the same event name and no bundle.
		 */
		public void trackEvent(String eventName, Map<String, String> dict) {
			if(dict != null && dict.size() > 0) {
				String str;
				for(String keyset : dict.keySet()) {
					str = dict.get(keyset);
					invokeEvent(eventName, keyset, str, null);
				}
			}
		}

		/**
		 * Same as the two-argument form, but every channel gets the same bundle.
		 */
		public void trackEvent(String eventName, Map<String, String> dict, Bundle bundle) {
			if(dict != null && dict.size() > 0) {
				String str;
				for(String keyset : dict.keySet()) {
					str = dict.get(keyset);
					invokeEvent(eventName, keyset, str, bundle);
				}
			}
		}

		/**
		 * Dispatches one event to one channel, then posts an SDC record when checkEvent allows it.
		 * chnl must name a public method here with parameters (String, String, String, Bundle). A
		 * key with a method but no registered class passes a null class name; the channel method
		 * then fails, which surfaces here as InvocationTargetException and skips the SDC post.
		 */
		private void invokeEvent(String eventName, String chnl, String param, Bundle bundle) {
			UniSdkUtils.d(tag, "AdvertMgr [invokeEvent]  event=" + eventName+ ", chnl=" + chnl + ", param=" + param);
			if(adSdkMap == null || adSdkMap.size()<1) {
				UniSdkUtils.e(tag, "没有读取到广告SDK信息");
				return;
			}
			// An empty or null event name is refused before any lookup.
			if (TextUtils.isEmpty(eventName)) {
				UniSdkUtils.e(tag, "事件为空");
				return;
			}
			Method checkAppMethod;
			String news;
			try {
				checkAppMethod = AdvertMgr.class.getMethod(chnl, String.class, String.class, String.class, Bundle.class);
				UniSdkUtils.d(tag, "AdvertMgr [invokeEvent] calling method=" + checkAppMethod);
				news = adSdkMap.get(chnl);
				// The SDC post below runs only after this call returned normally.
				checkAppMethod.invoke(this, news, eventName, param, bundle);
				// 需要上报的事件同时发送到SDC
				if(checkEvent(eventName, chnl)) {
					final JSONObject jobj = new JSONObject();
					String source = chnl + "log";
					try {
						jobj.put("type", eventName);
						jobj.put("project", "unisdk");
						jobj.put("source", source);
						jobj.put("eventName", eventName);
						jobj.put("game_project", getPropStr("JF_GAMEID"));
						// Unlike the INIT record, this one also carries the device udid from
						// SdkMgr.
						jobj.put("udid", SdkMgr.getInst().getUdid());
						jobj.putOpt("unisdk_deviceid", getPropStr("UNISDK_DEVICE_ID"));

						if(!TextUtils.isEmpty(param)){
							jobj.put("param",param);
						}

						// The bundle is flattened through JsonUtils to string pairs and stored as
						// the text of a JSON object, so bundle in the record is a string, not a
						// nested object.
						if(bundle != null && bundle.size()>0){
							Map<String, String> map = JsonUtils.obj2str(JsonUtils.bundle2Map(bundle));
							JSONObject mJsonObject = new JSONObject();
							for (Map.Entry<String, String> entry : map.entrySet()) {
								mJsonObject.put(entry.getKey(), entry.getValue());
							}
							jobj.put("bundle", mJsonObject.toString());
						}

						UniSdkUtils.d(tag, "AdvertMgr [invokeEvent] post2SDC json=" + jobj.toString());

						post2SDC(jobj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Decides whether an event is also sent to SDC. AD_SDK_CUSTOM_USERID, INSTALL and LAUNCH
		 * are never sent; chartboost sends every other event, lifecycle ones included; for other
		 * channels lifecycle events are dropped. For example, ON_PAUSE on chartboost gives true,
		 * ON_PAUSE on adjust gives false, and INSTALL on chartboost gives false because the first
		 * check comes first.
		 */
		private boolean checkEvent(String eventName, String chnl) {
			if ("AD_SDK_CUSTOM_USERID".equals(eventName)
					|| "INSTALL".equals(eventName)
					|| "LAUNCH".equals(eventName)) {
				return false;
			}
			if("chartboost".equals(chnl)) {
				return true;
			}
			if ("ON_BACKPRESSED".equals(eventName)
					|| "ON_DESTROY".equals(eventName)
					|| "ON_PAUSE".equals(eventName)
					|| "ON_RESUME".equals(eventName)
					|| "ON_START".equals(eventName)
					|| "ON_STOP".equals(eventName)) {
				return false;
			}
			return true;
		}

		/**
		 * Queues a POST of the JSON text. The URL comes from SdkMgr's SDC_DEVICE_INFO_URL when
		 * set; otherwise EB equal to "1" picks the oversea constant and any other value picks the
		 * inner one.
		 */
		private void post2SDC(final String jsonStr) {
			UniSdkUtils.d(tag, "jsonStr=" + jsonStr);
			HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
			item.method = "POST";
			try {
				// Any failure while asking SdkMgr is swallowed so the EB fallback below still
				// applies.
				item.url = SdkMgr.getInst().getPropStr("SDC_DEVICE_INFO_URL");
			} catch (Throwable t) {
			}

			if (TextUtils.isEmpty(item.url)) {
				if("1".equals(getPropStr("EB"))){
					item.url = SDC_OVERSEA_UPLOAD_URL;
				}else{
					item.url = SDC_INNER_UPLOAD_URL;
				}
			}
			// Guards against both the SdkMgr value and the chosen constant being empty; the record
			// is then dropped with a warning.
			if (TextUtils.isEmpty(item.url)) {
				UniSdkUtils.w(tag,"empty url ,post2SDC will not go on");
				return;
			}
			item.bSync = true;
			item.transParam = "SDC";

			item.setBody(jsonStr);
			// Goes to the same named queue that init set up, so it uses httpCallback for replies.
			HTTPQueue.getInstance(tag).addItem(item);

		}

		/**
		 * Closes the queue shared by name with init and post2SDC.
		 */
		public void exit() {
			HTTPQueue.getInstance(tag).close();
		}

	}
