/*
 * Lazily creates on first request, then returns, one shared instance that has no other members.
 */
package com.netease.rum.plugin.ftime;

public class FtimeProxy {
	private static FtimeProxy sFtimeProxy = null;

	private FtimeProxy() {
	}

	public static FtimeProxy getInstance() {
		if (sFtimeProxy == null) {
			sFtimeProxy = new FtimeProxy();
		}
		return sFtimeProxy;
	}
}
