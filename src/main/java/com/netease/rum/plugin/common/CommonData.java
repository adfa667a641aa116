/*
 * Turns a flat source JSON map of device and build properties into a nested report. The report has
 * top-level start_time and transid, a "hardware" object and a "bundle" object. The typed getters
 * read the source map and fall back to "", 0 or false when no source is set or the key is absent,
 * so every report has the same keys. setSrcData must be followed by handleCommonDataJson before
 * toString is used, because toString reads the built object, which starts out null.
 */
package com.netease.rum.plugin.common;

import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class CommonData {

	/**
	 * Source map; it stays null until setSrcData receives a non-null object, and a later null
	 * never clears it.
	 */
	private JSONObject mSrcDataJson = null;
	/**
	 * Created on the first handleCommonDataJson call and then reused, so later calls overwrite the
	 * same keys rather than build a new object.
	 */
	private JSONObject mCommonDataJson = null;
	private String mBranch = "unknown";

	public CommonData() {
	}

	public void setSrcData(JSONObject srcData) {
		LogUtil.i("RUM", "CommonData [setSrcData] srcData=" + srcData);
		if (srcData != null) {
			mSrcDataJson = srcData;
		}
	}

	/**
	 * has() separates a missing key (returns "") from a present one; optString turns non-string
	 * values into text, so a stored 42 comes back as "42".
	 */
	public String getStringKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optString(key);
		else
			return "";
	}

	/**
	 * A missing key gives 0; optLong also gives 0 when the key is present but not numeric, so the
	 * two cases cannot be told apart by the result.
	 */
	public long getLongKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optLong(key);
		else
			return 0l;
	}

	public int getIntKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optInt(key);
		else
			return 0;
	}

	public boolean getBoolKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optBoolean(key);
		else
			return false;
	}

	public void setBranch(String branch) {
		mBranch = branch;
	}

	/**
	 * Rebuilds the report from whatever mSrcDataJson holds now, so it must run after setSrcData to
	 * pick up new values.
	 */
	public void handleCommonDataJson() {
		LogUtil.i("RUM", "CommonData [handleCommonDataJson] start");
		try {
			if (mCommonDataJson == null) {
				mCommonDataJson = new JSONObject();
			}

			/*
			 * 公共数据部分
			 */
			
			//start_time
			mCommonDataJson.put("start_time", getLongKey("start_time"));
			
			//transid
			mCommonDataJson.put("transid", getStringKey("transid"));
			
			/*
			 * 硬件指标
			 */
			JSONObject m_hardwareJson = new JSONObject();
			// Each field is read on its own with a default, so a sparse source still yields a
			// hardware object with every key present.
			m_hardwareJson.put("device_id", getStringKey("device_id"));
			m_hardwareJson.put("model", getStringKey("model"));
			m_hardwareJson.put("os_type", getStringKey("os_type"));
			m_hardwareJson.put("cpu_corenum", getIntKey("cpu_corenum"));
			m_hardwareJson.put("system_version", getStringKey("system_version"));
			m_hardwareJson.put("cpu_type", getStringKey("cpu_type"));
			m_hardwareJson.put("cpu_freq", getIntKey("cpu_freq"));
			m_hardwareJson.put("screen_resolution", getStringKey("screen_resolution"));
			m_hardwareJson.put("ram_size", getIntKey("ram_size"));
			m_hardwareJson.put("is_root", getIntKey("is_root"));
			m_hardwareJson.put("is_emulator", getIntKey("is_emulator"));
			m_hardwareJson.put("open_gl", getStringKey("open_gl"));
			m_hardwareJson.put("gpu_type", getStringKey("gpu_type"));
			m_hardwareJson.put("rom_all", getIntKey("rom_all"));
			m_hardwareJson.put("mfr", getStringKey("mfr"));
			m_hardwareJson.put("brand", getStringKey("brand"));
			m_hardwareJson.put("cpu", getStringKey("cpu"));
			m_hardwareJson.put("gpu", getStringKey("gpu"));			
			m_hardwareJson.put("cpu_vendor", getStringKey("cpu_vendor"));
			m_hardwareJson.put("android_sdk", getStringKey("android_sdk"));
			m_hardwareJson.put("with_sd_card", getBoolKey("with_sd_card"));
			m_hardwareJson.put("cpu_abi", getStringKey("cpu_abi"));
			m_hardwareJson.put("cpu_abi2", getStringKey("cpu_abi2"));
			m_hardwareJson.put("gl_renderer", getStringKey("gl_renderer"));
			m_hardwareJson.put("gl_vendor", getStringKey("gl_vendor"));
			m_hardwareJson.put("gl_version", getStringKey("gl_version"));
			m_hardwareJson.put("threshold_mem", getLongKey("threshold_mem"));
			m_hardwareJson.put("board", getStringKey("board"));
			m_hardwareJson.put("system_rom", getStringKey("system_rom"));
			m_hardwareJson.put("imei", getStringKey("imei"));
			
			// Nested objects are built fresh on every call and replace the previous "hardware" and
			// "bundle" values.
			mCommonDataJson.put("hardware", m_hardwareJson);
			
			/*
			 * 构建版本
			 */
			JSONObject m_bundleJson = new JSONObject();
			m_bundleJson.put("base_version", getStringKey("base_version"));
			m_bundleJson.put("unisdk_version", getStringKey("unisdk_version"));
			m_bundleJson.put("engine_version", getStringKey("engine_version"));
			m_bundleJson.put("bundle_id", getStringKey("bundle_id"));
			m_bundleJson.put("channel", getStringKey("channel"));
			m_bundleJson.put("environment", getStringKey("environment"));
			m_bundleJson.put("rum_version", getStringKey("rum_version"));
			m_bundleJson.put("bundle_version", getStringKey("bundle_version"));
			m_bundleJson.put("resource_version", getStringKey("resource_version"));
			
			mCommonDataJson.put("bundle", m_bundleJson);

		} catch (Exception e) {			
			// A failure part-way leaves the earlier keys already written; the final log line still
			// runs.
			LogUtil.w("RUM", "CommonData [toString] Exception=" + e.toString());
			e.printStackTrace();
		}
		LogUtil.i("RUM", "CommonData [toString] json=" + mCommonDataJson.toString());
	}

	@Override
	public String toString() {
		// Needs handleCommonDataJson to have run at least once, since mCommonDataJson is null
		// until then.
		return mCommonDataJson.toString();
	}

}
