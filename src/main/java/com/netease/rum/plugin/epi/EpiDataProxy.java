/*
 * Lazily created singleton that drives EpiData from period-life events. init reads the enable flag
 * once and registers the listener. On each timer tick, when enabled, it pushes fresh device
 * readings through Rum, feeds the source and scene maps to EpiData, builds the report for the
 * window from mReFreshTime to now and writes it to "app.perf" in the period directory. On a path
 * change it writes the current report to the new path, clears it and restarts the window.
 */
package com.netease.rum.plugin.epi;

import android.os.Environment;
import android.os.StatFs;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.device.Device;
import com.netease.rum.periodLife.PeriodLifeListener;
import com.netease.rum.periodLife.PeriodLifeProxy;
import com.netease.rum.plugin.memory.MemoryMonitorManager;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import org.json.JSONObject;

public class EpiDataProxy {
	private static final String TAG = "EpiDataProxy";

	private static EpiDataProxy sEpiDataProxy;

	private EpiData mEpiData = null;

	/**
	 * 是否开启epi采集
	 */
	private boolean mEnable = false;
	
	/**
	 * Start of the current report window; set at period start and on path change, and sent as
	 * start_time.
	 */
	private long mReFreshTime = 0l;

	private EpiDataProxy() {
		if (mEpiData == null) {
			mEpiData = new EpiData();
		}
	}

	public static EpiDataProxy getInstance() {
		if (sEpiDataProxy == null) {
			sEpiDataProxy = new EpiDataProxy();
		}
		return sEpiDataProxy;
	}

	/**
	 * 初始化相关数据
	 */
	public void init() {
		// Read only here, so a later config change has no effect until init is called again.
		mEnable = ConfigProxy.getInstance().getConfigData().isEpiEnabled();
		PeriodLifeProxy.getInstance().addLifeEventListener(lifeEventListener);
	}

	/**
	 * The source map is always passed on (EpiData ignores null), but the scene map is replaced
	 * only when non-null.
	 */
	public void parseEpiData(JSONObject srcDataJson, JSONObject sceneDataJson) {
		LogUtil.i("RUM", TAG + " [parseEpiData] 所处线程id=" + Thread.currentThread().getId());
		LogUtil.i("RUM", "EpiDataProxy [parseEpiData] start");
		LogUtil.i("RUM", "EpiDataProxy [parseEpiData] sceneData="+ sceneDataJson);

		if (mEpiData != null) {
			//1.setSrcData
			mEpiData.setSrcData(srcDataJson);
		}
		if (sceneDataJson != null) {
			mEpiData.setSceneData(sceneDataJson);
		}
	}

	/**
	 * Pushes current readings under the same keys that freshEpiJsonArray later reads.
	 */
	private void fresh() {
		/*
		 * 刷新缓存指标
		 */
		LogUtil.i("RUM", "EpiDataProxy [fresh] start");

		long endTime = System.currentTimeMillis();
		Rum.sharedInstance().make_rum_pair("end_time", endTime);

		// Called ahead of the pss, swap and heap summary getters that follow.
		Device.getInstance().freshMeminfoBySmap();
		Rum.sharedInstance().make_rum_pair("pss_memory", Device.getInstance().getSummaryTotalPss());
		Rum.sharedInstance().make_rum_pair("swap_memory", Device.getInstance().getSummaryTotalSwap());
		Rum.sharedInstance().make_rum_pair("nativepss_memorydetail", Device.getInstance().getSummaryNativeHeap());
		Rum.sharedInstance().make_rum_pair("dalvik_memorydetail", Device.getInstance().getSummaryJavaHeap());
		Rum.sharedInstance().make_rum_pair("cpu_temperature", Device.getInstance().getTemperature());
		Rum.sharedInstance().make_rum_pair("battery_level_info", Device.getInstance().getBatteryLevelInfo());
		Rum.sharedInstance().make_rum_pair("send_network", Device.getInstance().getTxBytes());
		Rum.sharedInstance().make_rum_pair("recv_network", Device.getInstance().getRxBytes());
		Rum.sharedInstance().make_rum_pair("net_type", Device.getInstance().getNetType());
		Rum.sharedInstance().make_rum_pair("is_low_mem", Boolean.valueOf(MemoryMonitorManager.getInstance().isMemoryWarn()));
		Rum.sharedInstance().make_rum_pair("rom_remain", Device.getInstance().getAvailableSize());

		// ex_size
		// ex_avl_size
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The cast applies before the multiply: 3.7 becomes 3, then 3072; any value above 2097151
		// overflows int when multiplied by 1024.
		Rum.sharedInstance().make_rum_pair("ex_size",
				(int) Device.getInstance().getTotalSize(sf, Environment.getExternalStorageState(), false) * 1024);

		Rum.sharedInstance().make_rum_pair("ex_avl_size",
				(int) Device.getInstance().getAvailableSize(sf, Environment.getExternalStorageState(), false) * 1024);

		// The return value is discarded here.
		Device.getInstance().getProcessCpuRate();
	}

	/**
	 * 使用监听器监听生命周期时间
	 */
	PeriodLifeListener lifeEventListener = new PeriodLifeListener() {

		@Override
		public void onPeriodStart(long curTime) {
			if(mEnable) {
				LogUtil.i("RUM", "EpiDataProxy [onPeriodStart] start");
				mReFreshTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onPeriodEnd(long curTime) {
			if(mEnable) {
				/*
				 * 生命周期结束，只把当前缓存写入文件
				 */
				LogUtil.i("RUM", "EpiDataProxy [onPeriodEnd] mEpiData=" + mEpiData.toString());
				Util.str2File(mEpiData.toString(), PeriodLifeProxy.getInstance().getDirPath(), "app.perf", true);
			}
		}

		@Override
		public void onTimeCallback(long curTime) {
			if(mEnable){
				// Order matters: readings are pushed first, then the maps are read, then the
				// report is built and written.
				fresh();
				parseEpiData(SrcData.getInstance().getSrcDataJson(), SrcData.getInstance().getSceneDataJson());
				long endTime = System.currentTimeMillis();
				getEpiData().handleEpiDataJson(mReFreshTime, endTime);
				Util.str2File(mEpiData.toString(), PeriodLifeProxy.getInstance().getDirPath(), "app.perf", true);
				LogUtil.i("RUM", TAG+" [start] start SrcData.getInstance().getSceneDataJson()="+ SrcData.getInstance().getSceneDataJson());
			}
		}

		@Override
		public void onPathChange(String currentPath) {
			// The window restarts before the old report is written to the new path and cleared, so
			// the next report starts now.
			mReFreshTime = System.currentTimeMillis();
			// mEpiData基本上不会为空
			Util.str2File(mEpiData.toString(), currentPath, "app.perf", true);
			mEpiData.clearEpiDataJson();
		}

	};

	public EpiData getEpiData() {
		// Recreates the data object if it is missing, so callers never get null.
		if(mEpiData == null) {
			mEpiData = new EpiData();
		}
		return mEpiData;
	}
}
