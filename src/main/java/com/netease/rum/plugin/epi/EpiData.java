/*
 * Collects periodic performance snapshots. Each freshEpiJsonArray call appends one entry
 * (device_info from the source map, game_info from the scene map, user_info from the source map)
 * to epiJsonArray. handleEpiDataJson wraps that growing array with transid, a start/end window,
 * the configured probe interval and resource_version from CommonData. clearEpiDataJson drops both
 * the header and the array so the next period starts empty. Scene getters keep the last value they
 * saw, so a scene map missing a key repeats the earlier value rather than falling back to a
 * default. The synchronized methods share this object's lock, so appending, wrapping and clearing
 * do not interleave.
 */
package com.netease.rum.plugin.epi;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpiData {

	private JSONObject mSrcDataJson = null;
	private JSONObject mSceneDataJson = null;
	private JSONObject mEpiDataJson = null;
	private String mTransId = null;
	private String mProject = "unknown";
	private int mProbeInterval = 10;
	private long mStartTime = 0l;
	private long mLoadedTime = 0l;
	private long mEndTime = 0l;
	private String mUid = "unknown";
	private String mUsername = "unknown";
	private String mServerName = "unknown";
	private String mServerId = "unknown";
	private long mActorCount = 0l;
	private String mLocation = "unknown";
	private String mOnlineTime = "unknown";
	private String mSceneTime = "unknown";

	private String mMapId = "unknown";
	private String mScene = "unknown";
	/**
	 * -1 is reported for the coordinates until a scene map supplies them.
	 */
	private double mCoordinateX = -1;
	private double mCoordinateY = -1;
	private double mCoordinateZ = -1;

	/**
	 * Grows by one entry per freshEpiJsonArray call and is replaced only by clearEpiDataJson.
	 */
	private JSONArray epiJsonArray = new JSONArray();

	public void EpiData() {
		LogUtil.i("RUM", "EpiData [EpiData] start");
		if (epiJsonArray == null) {
			epiJsonArray = new JSONArray();
		}
	}

	public void setSrcData(JSONObject srcData) {
		LogUtil.i("RUM", "EpiData [setSrcData] start");
		if (srcData != null) {
			mSrcDataJson = srcData;
		}
	}

	/**
	 * A null scene is ignored, so the previous scene map stays in use.
	 */
	public void setSceneData(JSONObject sceneData) {
		LogUtil.i("RUM", "EpiData [setSceneData] start");
		if (sceneData != null) {
			mSceneDataJson = sceneData;
		}

	}

	public String getStringKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optString(key);
		else
			return "";
	}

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
	
	/**
	 * A missing key gives 0.0; a present but non-numeric value gives NaN from optDouble, which
	 * makes the later put throw and is caught in freshEpiJsonArray.
	 */
	public double getDoubleKey(String key) {
		if (mSrcDataJson != null && mSrcDataJson.has(key))
			return mSrcDataJson.optDouble(key);
		else
			return 0.0;
	}

	/**
	 * The cached field is updated only when the key exists: avatar_count 5 followed by a scene
	 * without it still reports 5.
	 */
	public long getActorCount() {
		if (mSceneDataJson != null && mSceneDataJson.has("avatar_count"))
			mActorCount = mSceneDataJson.optLong("avatar_count");
		return mActorCount;
	}

	public String getMapId() {
		if (mSceneDataJson != null && mSceneDataJson.has("map_id"))
			mMapId = mSceneDataJson.optString("map_id");
		return mMapId;
	}

	/**
	 * Returns -1 until some scene has carried coordinate_x, then the last value seen.
	 */
	public double getCoordinateX() {
		LogUtil.i("RUM", "mSceneDataJson=" + mSceneDataJson);
		if (mSceneDataJson != null && mSceneDataJson.has("coordinate_x"))
			mCoordinateX = mSceneDataJson.optDouble("coordinate_x");
		return mCoordinateX;
	}
	
	public double getCoordinateY() {
		if (mSceneDataJson != null && mSceneDataJson.has("coordinate_y"))
			mCoordinateY = mSceneDataJson.optDouble("coordinate_y");
		return mCoordinateY;
	}
	
	public double getCoordinateZ() {
		if (mSceneDataJson != null && mSceneDataJson.has("coordinate_z"))
			mCoordinateZ = mSceneDataJson.optDouble("coordinate_z");
		return mCoordinateZ;
	}

	/**
	 * Builds one snapshot from the current source and scene maps and appends it. The memory fields
	 * are divided by 1024, so a pss_memory of 2048 is stored as 2.0.
	 */
	public synchronized void freshEpiJsonArray() {
		JSONObject resultJson = new JSONObject();
		try{
			JSONObject deviceInfoJson = new JSONObject();
			//应用cpu占比	app_cpu_usage
			deviceInfoJson.put("app_cpu_usage", getDoubleKey("app_cpu_usage"));
			//内存总计	pss_memory
			deviceInfoJson.put("pss_memory", getDoubleKey("pss_memory")/1024);
			//虚拟内存	vss_memory
			deviceInfoJson.put("vss_memory", getDoubleKey("vss_memory")/1024);
			//交换内存	swap_memory
			deviceInfoJson.put("swap_memory", getDoubleKey("swap_memory")/1024);
			//native内存	nativepss_memorydetail
			deviceInfoJson.put("nativepss_memorydetail", getDoubleKey("nativepss_memorydetail")/1024);
			//dalvik内存	dalvik_memorydetail
			deviceInfoJson.put("dalvik_memorydetail", getDoubleKey("dalvik_memorydetail")/1024);
			//cpu温度	cpu_temperature
			deviceInfoJson.put("cpu_temperature", getDoubleKey("cpu_temperature"));
			//网络发送数据	send_network
			deviceInfoJson.put("send_network", getLongKey("send_network"));
			//网络接收数据	recv_network
			deviceInfoJson.put("recv_network", getLongKey("recv_network"));
			//电量	battery_level_info
			deviceInfoJson.put("battery_level_info", getDoubleKey("battery_level_info"));
			//网络类型	net_type
			deviceInfoJson.put("net_type", getStringKey("net_type"));
			//当前是否低内存模式	is_low_mem
			deviceInfoJson.put("is_low_mem", getBoolKey("is_low_mem"));
			//内置手机剩余磁盘空间	rom_remain
			deviceInfoJson.put("rom_remain", getDoubleKey("rom_remain"));
			//SD卡总空间	ex_size
			deviceInfoJson.put("ex_size", getDoubleKey("ex_size"));
			//SD卡有效空间	ex_avl_size
			deviceInfoJson.put("ex_avl_size", getDoubleKey("ex_avl_size"));
			
			resultJson.put("device_info", deviceInfoJson);
			
			// Game fields come from the scene map through the caching getters, not from
			// mSrcDataJson.
			JSONObject gameInfoJson = new JSONObject();
			//角色个数	avatar_count
			gameInfoJson.put("avatar_count", getActorCount());
			//地图ID	map_id
			gameInfoJson.put("map_id", getMapId());
			//角色坐标x	coordinate_x
			gameInfoJson.put("coordinate_x", getCoordinateX());
			//角色坐标y	coordinate_y
			gameInfoJson.put("coordinate_y", getCoordinateY());
			//角色坐标z	coordinate_z
			gameInfoJson.put("coordinate_z", getCoordinateZ());
			
			resultJson.put("game_info", gameInfoJson);
			
			JSONObject userInfoJson = new JSONObject();
			//用户当前角色uid
			userInfoJson.put("uid", getStringKey("uid"));
			//用户当前角色urs
			userInfoJson.put("urs", getStringKey("urs"));
			//用户名
			userInfoJson.put("username", getStringKey("username"));
			//游戏服名字
			userInfoJson.put("server_name", getStringKey("server_name"));
			//游戏服ID
			userInfoJson.put("server_id", getStringKey("server_id"));
			//服务器版本号
			userInfoJson.put("server_v", getStringKey("server_v"));
			
			resultJson.put("user_info", userInfoJson);

			LogUtil.i("RUM", "EpiData [addToEpiJsonArray] resultJson=" + resultJson.toString());
		}catch (Exception e) {
			e.printStackTrace();
			LogUtil.w("RUM", "EpiData [addToEpiJsonArray] Exception=" + e.toString());
		}
		// Outside the try, so a snapshot that failed part-way is still appended with the keys
		// written so far.
		epiJsonArray.put(resultJson);
	}

	/**
	 * Each call appends a new snapshot before attaching the array, so n calls without a clear
	 * produce n entries in epi_infos.
	 */
	public synchronized void handleEpiDataJson(long startTime, long endTime) {
		LogUtil.i("RUM", "EpiData [handleEpiDataJson] start");
		try {
			if (mEpiDataJson == null) {
				mEpiDataJson = new JSONObject();
			}
			mEpiDataJson.put("transid", getStringKey("transid"));
			mEpiDataJson.put("start_time", startTime);
			mEpiDataJson.put("end_time", endTime);
			// The interval comes from the config on every call, not from mProbeInterval.
			mEpiDataJson.put("probe_interval", ConfigProxy.getInstance().getConfigData().getEpiProbeInterval());
			// Depends on CommonDataProxy having parsed its data, or resource_version is "".
			mEpiDataJson.put("resource_version", CommonDataProxy.getInstance().getCommonData().getStringKey("resource_version"));
			// Always an empty array in this code.
			JSONArray ftimeArray = new JSONArray();
			mEpiDataJson.put("ftime", ftimeArray);
			//填充epi_infos部分数组
			freshEpiJsonArray();
			mEpiDataJson.put("epi_infos", epiJsonArray);
			
			LogUtil.i("RUM", "EpiData [handleEpiDataJson] mEpiDataJson=" + mEpiDataJson.toString());
		} catch (Exception e) {
			LogUtil.w("RUM", "EpiData [handleEpiDataJson] Exception=" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * After this, toString fails until handleEpiDataJson builds a new header.
	 */
	public synchronized void clearEpiDataJson() {
		LogUtil.i("RUM", "EpiData [clearEpiDataJson] start");
		mEpiDataJson = null;
		epiJsonArray = new JSONArray();
	}

	@Override
	public String toString() {
		// Needs handleEpiDataJson to have run since the last clear, since mEpiDataJson is null
		// otherwise.
		return mEpiDataJson.toString();
	}

}
