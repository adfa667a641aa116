/*
 * Routes commands to a native lag monitor reached through RumNativeInterface, and decides when
 * that monitor may start. invokeFunc maps a command string to start, stop, sleep, wake-up or a
 * native test call. startLagMonitor always records that a start was requested. It starts the
 * native side only when enabled, not already running, on API 23 or later, not on an emulator and
 * on a 64-bit arch, and it pushes log, unwind and config settings before the start call. setEnable
 * replays a recorded request, so it may be called before or after startLagMonitor.
 */
package com.netease.rum.plugin.jank;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.device.Device;
import com.netease.rum.rumNative.RumNativeInterface;
import com.netease.rum.util.CEmulatorDetector;
import com.netease.rum.util.LogUtil;

import org.json.JSONObject;

public class JankProxy {
    private static final String TAG = "CommonDataProxy";
	private static final JankProxy sJankProxy = new JankProxy();
	/**
	 * True from just before the native start until stopLagMonitor, so repeated start requests take
	 * the already-started branch instead of configuring and starting twice.
	 */
	private boolean mIsOpenJank = false;//卡顿sdk是否已启动
	private volatile boolean mEnalbe = false;
	/**
	 * Once set by startLagMonitor, nothing here resets it, so every later setEnable call retries
	 * the start.
	 */
	private boolean isUse = false;//是否已请求过启动卡顿监控

	//外部交互接口
	private String START_FUNC = "start";
	private String STOP_FUNC = "stop";
	private String SLEEP_FUNC = "sleep";
	private String WAKEUP_FUNC = "wakeup";
	private String JANK_FUNC = "jankMethod";

	private JankProxy() {
	}

	public static JankProxy getInstance() {
		return sJankProxy;
	}

	/**
	 * A null or empty graphPath does nothing, and an unknown one is only logged; the start command
	 * uses the context held in Rum.sContext rather than a passed one.
	 */
	public void invokeFunc(String graphPath, String parameters) {
		Log.i("RUM", "JankProxy [invokeFunc] start");
		Log.i("RUM", "JankProxy [invokeFunc] graphPath=" + graphPath + ", parameters=" + parameters);
		if (!TextUtils.isEmpty(graphPath)) {
			if (START_FUNC.equals(graphPath)) {
				startLagMonitor(Rum.sContext);
			} else if (STOP_FUNC.equals(graphPath)) {
				stopLagMonitor();
			} else if (SLEEP_FUNC.equals(graphPath)) {
				sleepLagMonitor();
			} else if (WAKEUP_FUNC.equals(graphPath)) {
				wakeupwakeup();
			} else if (JANK_FUNC.equals(graphPath)) {
				// Default cycle count for the native test call. Parameters of {"cycleCount":"500"}
				// give 500, while bad JSON or a non-numeric value throws before the assignment and
				// keeps 40000.
				long jankCount = 40000L;
				try {
					if (!TextUtils.isEmpty(parameters)) {
						JSONObject jsonObject = new JSONObject(parameters);
						if (jsonObject.has("cycleCount")) {
							jankCount = Long.parseLong(jsonObject.optString("cycleCount"));
						}
					}
				} catch (Exception e) {
					Log.w("RUM", "JankProxy [invokeFunc] Exception=" + e.toString());
					e.printStackTrace();
				}
				Log.w("RUM", "JankProxy [invokeFunc] JANK_FUNC count=" + jankCount);
				RumNativeInterface.getInstance().testFunc(jankCount);
			} else {
				Log.i("RUM", "JankProxy [invokeFunc] 未能识别 graphPath");

			}
		}
	}

	/**
	 * 设置是否允许开启卡顿监控；若之前已请求过启动，则重新尝试启动
	 */
	public synchronized void setEnable(boolean enable, Context context) {
		// Turning this off does not stop a monitor that is already running; it only blocks later
		// starts.
		mEnalbe = enable;
		LogUtil.i("RUM", "JankProxy [autoHandleLagMonitor] isUse_isEnable" + isUse + "_" + mEnalbe);
		if (isUse) {
			startLagMonitor(context);
		}
	}

	/**
	 * 负责开启卡顿监控
	 */
	public synchronized void startLagMonitor(Context context) {
		LogUtil.i("RUM", "JankProxy [startLagMonitor] start");
		// Set before the enable check, so a request made while disabled is remembered and replayed
		// when setEnable later turns it on.
		isUse = true;
		if (mEnalbe) {
			LogUtil.i("RUM", "JankProxy [startLagMonitor] lagEnable=, mIsOpenJank=" + mIsOpenJank);
			if (!mIsOpenJank) {
				int archType = Device.getInstance().getArchType(context);
				boolean is_emulator = CEmulatorDetector.detectLocal(context);
				//只在sdk不低于23、非模拟器、64位时启动
				if ((Build.VERSION.SDK_INT >= 23) && !is_emulator && (archType == 64)) {
					LogUtil.i("RUM", "JankProxy [startLagMonitor] 启动卡顿sdk");

					// Set before the native configuration calls, so a second call sees the monitor
					// as started.
					mIsOpenJank = true;
					RumNativeInterface.getInstance().setIsOpenLog(LogUtil.mIsJankLogOpen ? 1 : 0);
					//设置是64位还是32位，如果内存地址是32位，就用32位.(内存地址启动不了，用标准模式)
					setArchType(context);
					RumNativeInterface.getInstance().setLazyInterval(ConfigProxy.getInstance().getConfigData().getLagLazyInterval());
					// The configured jank time is scaled by 1000, so a value of 2 is passed as
					// 2000.
					RumNativeInterface.getInstance().setLagThreshold(ConfigProxy.getInstance().getConfigData().getLagJankTime() * 1000);
					RumNativeInterface.getInstance().setCatchLimit(ConfigProxy.getInstance().getConfigData().getLagCatchLimit());
					LogUtil.i("RUM", "JankProxy [startLagMonitor] sUploadDirAbsolutePath=" + Rum.sUploadDirAbsolutePath);

					// Lag output goes to the same upload directory that Rum exposes.
					RumNativeInterface.getInstance().setLagFilePath(Rum.sUploadDirAbsolutePath);
					RumNativeInterface.getInstance().startLagMonitor();

				} else {
					LogUtil.i("RUM", "JankProxy [startLagMonitor] archType=" + archType + ", is_emulator=" + is_emulator +
							", SDK_INT=" + Build.VERSION.SDK_INT +
							", 不符合启动条件，无需开启卡顿监控");
				}
			} else {
				LogUtil.i("RUM", "JankProxy [startLagMonitor] 已经启动卡顿sdk，无需重新启动");
			}

		} else {
			LogUtil.i("RUM", "JankProxy [startLagMonitor] mEnalbe" + mEnalbe);
		}

	}


	/**
	 * 停止卡顿监控
	 */
	public void stopLagMonitor() {
		LogUtil.i("RUM", "JankProxy [stopLagMonitor] start");
		LogUtil.i("RUM", "JankProxy [stopLagMonitor] mIsOpenJank=" + mIsOpenJank);
		if (mIsOpenJank) {
			mIsOpenJank = false;
			RumNativeInterface.getInstance().stopLagMonitor();
		} else {
			LogUtil.i("RUM", "JankProxy [stopLagMonitor] 已经关闭卡顿sdk，无需重新关闭");
		}
	}

	/**
	 * Forwarded to native without checking whether the monitor was started or enabled.
	 */
	public void sleepLagMonitor() {
		LogUtil.i("RUM", "JankProxy [sleepLagMonitor] start");
		RumNativeInterface.getInstance().sleepLagMonitor();
	}

	/**
	 * Forwarded to native without checking any of the state flags.
	 */
	public void wakeupwakeup() {
		LogUtil.i("RUM", "JankProxy [wakeupwakeup] start");
		RumNativeInterface.getInstance().wakeupLagMonitor();

	}

	/**
	 * 设置archType
	 */
	public void setArchType(Context context) {
		LogUtil.i("RUM", "JankProxy [setArchType] start");
		try {
			int archType = Device.getInstance().getArchType(context);
			boolean is_emulator = CEmulatorDetector.detectLocal(context);
			LogUtil.i("RUM", "JankProxy [setArchType] archType = " + archType + ", is_emulator=" + is_emulator);
			if ((64 == archType) && !is_emulator) {
				LogUtil.i("RUM", "JankProxy [setArchType] libunwind skipping");
				RumNativeInterface.getInstance().setUnWIndType(64);
			} else {
				LogUtil.i("RUM", "JankProxy [setArchType] libunwind standard");
				RumNativeInterface.getInstance().setUnWIndType(32);
			}
		} catch (Exception e) {
			LogUtil.i("RUM", "JankProxy [setArchType] Exception = " + e.toString());
			e.printStackTrace();
		}

	}

}
