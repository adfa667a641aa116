/*
 * A lazily created singleton with no state of its own, whose change method clears Filter's result
 * map after a network change.
 */
package com.netease.ntunisdk.httpdns.net;

import android.content.Context;

import com.netease.ntunisdk.httpdns.Filter;
import com.netease.ntunisdk.httpdns.utils.LogUtil;

/**
 * 处理网络状态变化
 */
public class NetworkStatus {
	private static final String TAG = "NetworkStatus";
	private static NetworkStatus sNetworkStatus;
	
	private NetworkStatus() {
	}
	 
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static NetworkStatus getInstance() {
		if(sNetworkStatus == null) {
			sNetworkStatus = new NetworkStatus();
		}
		return sNetworkStatus;
	}
	
	/**
	 * 网络发生变化时清除解析结果缓存
	 */
	public void change(Context context) {

		LogUtil.i("NetworkStatus [change] 网络发生变化，清除所有缓存");
		Filter.getInstance().clearResultMap();
	}
	
}
