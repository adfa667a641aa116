/*
 * Tracks whether the app as a whole is in the foreground by counting started activities across an
 * Application. attachApplication registers lifecycle callbacks once; the count going from 0 to 1
 * reports foreground and from 1 to 0 reports background, each sent to every callback added through
 * addCallback. Transitions caused by a configuration change are not reported.
 */
package com.netease.pharos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用级前后台回调。
 *
 * 监听 app 级前后台（而不是某个 Activity 的 resume/pause）
 */
public class AppLifecycleListener {

	public static final String STATUS_FOREGROUND = "foreground";
	public static final String STATUS_BACKGROUND = "background";

	// 使用 DCL 单例，避免每次调用都加锁
	private static volatile AppLifecycleListener sInstance;

	// 前后台变化时通知的回调
	private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

	/**
	 * Starts as foreground, so isBackground is false until the first background transition.
	 */
	private volatile String mCurrentStatus = STATUS_FOREGROUND;
	private int activityCount = 0;
	/**
	 * Updated only in onActivityStopped, so the next onActivityStarted sees it: on rotation
	 * activity A stops with it true, the count goes 1 to 0 without a background report, and the
	 * recreated A takes it 0 to 1 without a foreground report.
	 */
	private boolean isChangingConfig = false;
	/**
	 * Set before registering, so later calls, even with another Application, are ignored.
	 */
	public boolean hasRegister = false;

	public static AppLifecycleListener getInstance() {
		if (sInstance == null) {
			synchronized (AppLifecycleListener.class) {
				if (sInstance == null) {
					sInstance = new AppLifecycleListener();
				}
			}
		}
		return sInstance;
	}

	/**
	 * 添加前后台变化回调
	 */
	public void addCallback(Callback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	/**
	 * 依附到 Application 上监听前后台（只注册一次）。
	 */
	public synchronized void attachApplication(Application app) {
		if (app == null) {
			return;
		}
		if (hasRegister) {
			return;
		}
		hasRegister = true;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// 不用于前后台判定，避免过早触发
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// 应用由后台到前台：第一个可见 activity
				boolean isAppStarted = (activityCount == 0);
				activityCount++;
				if (isAppStarted && activityCount == 1 && !isChangingConfig) {
					onAppForeground();
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				isChangingConfig = activity.isChangingConfigurations();
				boolean isAppStopped = (activityCount > 0);
				// Clamped at zero, so a stop whose start was not counted, as when attaching while
				// an activity is already started, cannot make the count negative.
				if (activityCount > 0) {
					activityCount--;
				}
				if (isAppStopped && activityCount == 0 && !isChangingConfig) {
					onAppBackground();
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private void onAppForeground() {
		mCurrentStatus = STATUS_FOREGROUND;
		for (Callback callback : callbacks) {
			callback.onFinish(mCurrentStatus);
		}
	}

	private void onAppBackground() {
		mCurrentStatus = STATUS_BACKGROUND;
		for (Callback callback : callbacks) {
			callback.onFinish(mCurrentStatus);
		}
	}

	/**
	 * Case-insensitive; a null status gives false.
	 */
	public static boolean isForeground(String status) {
		return STATUS_FOREGROUND.equalsIgnoreCase(status);
	}

	public boolean isBackground() {
		return STATUS_BACKGROUND.equalsIgnoreCase(mCurrentStatus);
	}
}
