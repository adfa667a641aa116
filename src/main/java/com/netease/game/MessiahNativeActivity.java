/*
 * Runs the game's Android activity. It loads the native library, passes lifecycle, surface, input,
 * sensor, back-key and permission events to native methods and to a set of platform modules, and
 * offers static helpers for device info, storage paths, asset and OBB extraction, asset-pack
 * lists, dialogs, vibration and system queries. onCreate stores the single activity in the static
 * instance field before anything else, and almost every static helper reaches the activity through
 * that field, so the helpers only work after onCreate. Results of asynchronous work such as
 * permission requests, file extraction and dialog buttons come back through Platform static
 * callbacks or native methods, not through return values. Several lookups are computed lazily once
 * and cached in static fields, each guarded by a boolean flag.
 */
package com.netease.game;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.netease.messiah.BGDL;
import com.netease.messiah.CCChat;
import com.netease.messiah.CCLive;
import com.netease.messiah.Channel;
import com.netease.messiah.Dump;
import com.netease.messiah.Font;
import com.netease.messiah.GpuInfoProvider;
import com.netease.messiah.MessiahEditText;
import com.netease.messiah.MessiahSpeechRecognizer;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.Photo;
import com.netease.messiah.Photographer;
import com.netease.messiah.Platform;
import com.netease.messiah.Push;
import com.netease.messiah.R;
import com.netease.messiah.Record;
import com.netease.messiah.Social;
import com.netease.messiah.Sound;
import com.netease.messiah.SplashDialog;
import com.netease.messiah.SystemInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the compat permission-result callback so grants reach onRequestPermissionsResult, and
 * SensorEventListener so light readings reach onSensorChanged. The surface callbacks overridden
 * below come from the base class and are always chained to it with super.
 */
public class MessiahNativeActivity extends MessiahNativeActivityBase
		implements ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener
{
	// Load shared library
    static
    {
		// Runs in the static initializer, so the native methods below are bound before any
		// instance method runs. If the library cannot be loaded, class initialization fails with
		// an UnsatisfiedLinkError.
		System.loadLibrary("Game");
    }

	// Native function
	public native void NativeOnPause();
	public native void NativeOnStart();
	public native void NativeOnStop();
	/**
	 * Each surface callback hands the native side the surface together with the size and offset
	 * held in the static surface fields, so those fields must be refreshed before each call.
	 */
	public native void NativeOnSurfaceCreated(Surface surface, int w, int h, int ox, int oy);
	public native void NativeOnSurfaceChanged(Surface surface, int frmat, int w, int h, int ox, int oy);
	public native void NativeOnSurfaceDestroyed();

	public native void NativeOnSurfaceRedrawNeeded(Surface surface, int w, int h, int ox, int oy);

	public native void NativeOnResume();
	public native void NativeOnWindowFocusChanged(boolean hasFocus);
	public native void NativeOnMultiWindowModeChanged(boolean isInMultiWindowMode);
	public native void NativeOnBackPressed();
	/**
	 * The op value is 1 for the confirm button and 2 for the cancel button of the assert dialog
	 * built in ShowAssertRunnable.
	 */
	public native void NativeOnAssertConfirmed(int op);
	public native void NativeRegisterActivity();
	/**
	 * Static and called first in onCreate. NativeRegisterActivity is the instance counterpart and
	 * is called only after every module has been initialized.
	 */
	public native static void NativeRegisterClass();
	/**
	 * Called from RedrawCheckRunnable on the UI thread with the surface size held at the moment
	 * the runnable runs.
	 */
	public native void NativeRedrawCheck(int width, int height);
	public native void NativeScaleResolution(float rate);

	public static boolean isTraceable()
	{
		// Always returns false; nothing in this class branches on it.
		return false;
	}

	private static String TAG = "Messiah Native Activity";

	// Permission request codes
	private static final int REQUEST_RECORDING = 0;
	/**
	 * Request codes are matched in onRequestPermissionsResult, so a request and its handler must
	 * use the same constant.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_STORAGE = 2;
	/**
	 * Used for any raw permission string passed to requestPermission. Codes without their own
	 * branch in onRequestPermissionsResult, REQUEST_BLUETOOTH among them, are reported as "OTHER".
	 */
	private static final int REQUEST_OTHER = 999;
	private static final int REQUEST_BLUETOOTH = 1001;
	private static final int REQUEST_PHOTO = 1002;
	private static final int REQUEST_CALENDAR = 1003;

	/**
	 * Set at the start of onCreate and never cleared. Nearly every static method dereferences it
	 * without a null check.
	 */
	private static MessiahNativeActivity instance;
	/**
	 * Non-null only on API 33 and later after registerBackInvokedCallback. onBackPressed treats
	 * null as "handle back presses directly".
	 */
	private OnBackInvokedCallback mBackInvokedCallback = null;
	/**
	 * Set first thing in onDestroy. Surface callbacks check it and skip the native calls once it
	 * is set.
	 */
	private boolean mDestroyed = false;
	/**
	 * Refreshed in onCreate and onMultiWindowModeChanged, and read by isGameInMultiWindowMode.
	 */
	private boolean mIsInMultiWindowMode = false;
	/**
	 * Orientation codes as assigned by the listener in onCreate: 1 portrait, 2 inverted portrait,
	 * 3 landscape left, 4 landscape right. It starts at 3.
	 */
	private static int mOrientation = 3;
	private static OrientationEventListener mOrientationListener;

	static int getScreenOrientation()
	{
		return mOrientation;
	}

	// Platform modules
	private static SystemInterface systemInterface;
	private static MessiahWebView webview;
	private static Channel channel;
	private static Dump dump;
	private static Platform platform;
	private static MessiahEditText editText;
	private static CCChat ccChat;
	private static MessiahSpeechRecognizer speechRecognizer;
	private static CCLive ccLive;
	private static Photo photo;
	private static Photographer photographer;
	private static Sound sound;
	private static Font font;
	private static Social social;
	private static BGDL bgdl;

	// sensor @{
	private static Sensor illuminanceSensor;
	private static SensorManager sensorManager;
	// @}

	// push
	private static Push push;
	
	// record @{
	private static Record record;
	// @}

	// Patcher and assert dialogs
	private static int alertStyle;
	/**
	 * Holds the current patcher alert so a new alert can dismiss the old one first and
	 * closePatcherAlert can find it.
	 */
	private static AlertDialog alertdialog;
	/**
	 * Holds the most recently shown assert dialog.
	 */
	private static AlertDialog assertDialog;

	// Target SDK Version (default = Android 4.4)
	private static int targetSdkVersion = 19;

	// Device information cache
	private static Map<String, String> deviceInfo;
	/**
	 * Set after the first CPU or Hardware lookup, so /proc/cpuinfo is read at most once per
	 * process.
	 */
	private static boolean deviceInfoGuard;

	// Cache the computed writable directory path for app
	private static String appFileDirectory = "";
	/**
	 * Once true, getAppFileDirectory returns the cached path without running
	 * locateAppFileDirectory again.
	 */
	private static boolean appFileDirectoryGuard;
	/**
	 * File name, inside the internal files dir, that stores the chosen app file directory across
	 * launches.
	 */
	private static String APP_FILE_DIRECTORY_STAMP = "messiah_app_file_directory";
	/**
	 * 1 << 30 = 1073741824 bytes. The external files dir is taken at once only if its volume has
	 * at least this much free.
	 */
	private static long EXPECT_FREE_SPACE = 1 << 30; // expect there is 1GB free space left when choosing file directory
	/**
	 * File name, inside the internal files dir, that stores the built version after a successful
	 * asset extraction.
	 */
	private static String UNZIP_ASSET_STAMP = "messiah_unzip_tag";
	/**
	 * When false, unzipAssets extracts on every call and neither reads nor writes the stamp file.
	 */
	private static boolean unzipAssetOnce; // unzip assets only once per built version
	/**
	 * 512 * 1024 = 524288 bytes, shared by unzipBatch, unzipFile, unzipPackageFile and
	 * unzipObbFile. These copies must not run at the same time on different threads.
	 */
	private static byte[] unzipbuffer = new byte[1024*512];
	/**
	 * Reset at the start of every unzipBatch and set on an IOException. unzipAssets reads it to
	 * decide whether to write the stamp.
	 */
	private static boolean unzipBatchFailed;
	
	/**
	 * Root view size, refreshed on every global layout pass registered in onCreate.
	 */
	private static int rootViewHeight;
	private static int rootViewWidth;

	// Surface variables that need to be updated in onSurfaceCreated, onSurfaceChanged, and onSurfaceRedrawNeeded
	private static int surfaceWidth;
	private static int surfaceHeight;
	/**
	 * Offsets are passed to the native side as currently held.
	 */
	private static int surfaceOffsetX;
	private static int surfaceOffsetY;

	// Current surface and holder, used by recreateSurface and setFrameRate
	private Surface mSurface = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed. recreateSurface and setFrameRate do
	 * nothing while these are null.
	 */
	private SurfaceHolder mSurfaceHolder = null;

    //Gamepad
    public static boolean mHasGameController = false;
    /**
     * Remembered so that the capture state can be applied again when the window regains focus or
     * the controller state changes.
     */
    public static boolean mIsPointerCapture = false;

	/**
	 * Joined with the external storage root and the package name to locate the app's OBB
	 * directory.
	 */
	private static final String OBB_PATH_PREFIX = "/Android/obb/";

	/**
	 * Builds the activity in a fixed order: instance and native class registration first, then
	 * window setup, then the modules (channel first), then sensors, the orientation tracking and
	 * the layout listener, and finally native activity registration. Later calls in this method,
	 * and the static helpers, rely on instance being set.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Assigned before anything else because getAppFileDirectory, used a few steps below, and
		// the other static helpers reach the activity through this field.
		instance = this;

		// Register native class
		NativeRegisterClass();

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set the target screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Set navigation bar
		setNavigationBarVisibility();

		// Set notch
		handleNotch();

		// Get target SDK version
		targetSdkVersion = instance.getApplicationInfo().targetSdkVersion;

		// Initialize Channels
		(channel = new Channel(this)).preinitialize();
		// preinitialize runs on the new object before initialize. channel is created before the
		// other modules, and the lifecycle and input overrides use it without null checks.
		channel.initialize();
		
		// Initialize Dump
		(dump = new Dump(this)).initialize();

		// Initialize Platform
		(platform = new Platform(this)).initialize();

		// Initialize system interface
		(systemInterface = new SystemInterface(this, platform)).initialize();

		// Initialize webview
		(webview = new MessiahWebView(this)).initialize();

		// Register BackInvokedCallback
		registerBackInvokedCallback();
		
		// Initialize editText
		(editText = new MessiahEditText(this, platform)).initialize();
		
		// Initialize CC Chat
		(ccChat = new CCChat(this)).initialize();
		
		//Initialize SpeechRecognizer
		(speechRecognizer = new MessiahSpeechRecognizer(this)).initialize();
		
		//Initialize CC Live
		(ccLive = new CCLive(this)).initialize();

		// Initialize photo
		(photo = new Photo(this)).initialize();
		// Set the paths
		String appFileDirectory = getAppFileDirectory();
		// This local shadows the static field and holds the cached path that getAppFileDirectory
		// returns. An empty path skips the Photo and web view path setup.
		if (!appFileDirectory.isEmpty())
		{
			Photo.initPath(appFileDirectory);
			MessiahWebView.initPath(appFileDirectory);
		}

		// Initialize photographer
		(photographer = new Photographer(this)).initialize();

		// Initialize sound
		(sound = new Sound(this)).initialize();

		// Initialize font
		(font = new Font(this)).initialize();

		// Initialize social
		(social = new Social(this)).initialize();

		// Initialize bgdl
		(bgdl = new BGDL(this)).initialize(this);

		// Initialize push
		(push = new Push(this)).initialize();
		
		// Initialize record
		(record = new Record(this)).initialize();

		// Initialize sensor manager
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		// Get illuminance sensor information
		illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		// The starting code is 3 unless the display already reports ROTATION_90, in which case it
		// starts as 4.
		if (instance.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
			mOrientation = 4;
		}

		// SENSOR_DELAY_GAME gives frequent readings. Platform.SetScreenOrientation is called only
		// when the code actually changes, not on every reading.
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
			@Override
			public void onOrientationChanged(int rotation) {
				// -1 is the listener's unknown-orientation value, which it reports while the
				// device lies flat; such readings are ignored.
				if (rotation != -1) {
					final int screenRotation = instance.getWindowManager().getDefaultDisplay().getRotation();
					// Ranges in degrees: over 315 or under 45 is portrait (1), 45 to 135 is
					// landscape right (4), 135 to 225 is inverted portrait (2), 225 to 315 is
					// landscape left (3). The exact values 45, 135, 225 and 315 match no branch
					// and change nothing.
					if (rotation > 315 || rotation < 45) {
						/* Portrait */
						if (mOrientation != 1) {
							mOrientation = 1;
							Platform.SetScreenOrientation(mOrientation);
						}
					} else if (rotation > 45 && rotation < 135) {
						/* Landscape Right */
						if (screenRotation != Surface.ROTATION_270) {
							// A landscape reading counts only when the display has already rotated
							// to match. For example, a reading of 100 while the display is at
							// ROTATION_0 returns here and keeps the old code.
							return;
						}
						if (mOrientation != 4) {
							mOrientation = 4;
							Platform.SetScreenOrientation(mOrientation);
						}
					} else if (rotation > 135 && rotation < 225) {
						/* Invert Portrait */
						if (mOrientation != 2) {
							mOrientation = 2;
							Platform.SetScreenOrientation(mOrientation);
						}
					} else if (rotation > 225 && rotation < 315) {
						/* Landscape Left */
						if (screenRotation != Surface.ROTATION_90) {
							// Same rule as the other landscape branch: a reading of 270 while the
							// display is not at ROTATION_90 is ignored.
							return;
						}
						if (mOrientation != 3) {
							mOrientation = 3;
							Platform.SetScreenOrientation(mOrientation);
						}
					}
				}
			}
		};

		// Sensors that cannot report orientation leave the listener disabled. onResume repeats
		// this same check.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		final View activityRootView = getWindow().getDecorView().getRootView();
		// Every layout pass records the root view size and lets the edit text module react, for
		// example when an on-screen keyboard resizes the window.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				rootViewHeight = activityRootView.getRootView().getHeight();
				rootViewWidth = activityRootView.getRootView().getWidth();
				Log.d(TAG, "AndroidGame onGlobalLayout: " + rootViewWidth + "x" + rootViewHeight);

				editText.onGlobalLayout();
			}
		});

		// Called last, so the native side sees an activity whose modules and listeners are already
		// set up.
		NativeRegisterActivity();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// isInMultiWindowMode exists only from API 24. On older devices the flag keeps its
			// false default.
			mIsInMultiWindowMode = isInMultiWindowMode();
		}
	}

	/**
	 * Fills deviceInfo with "Hardware" and "CPU" values taken from /proc/cpuinfo. The caller must
	 * have created deviceInfo first; getDeviceInfo does this before calling here.
	 */
	static synchronized void getCpuInfo()
	{
		List<String> info = new ArrayList<String>();

		try
		{
			// A read error leaves the list with whatever lines were read, possibly none, and the
			// method still parses those.
			FileReader reader = new FileReader("/proc/cpuinfo");
			BufferedReader buffer = new BufferedReader(reader, 8 * 1024);
			String line = null;
			while ((line = buffer.readLine()) != null)
			{
				info.add(line);
			}
			buffer.close();
		}
		catch (IOException localIOException)
		{
		}

		for (String s : info)
		{
			// Every line containing "Hardware" stores the text between the first and the second
			// colon, leading space included, so a later matching line overwrites an earlier one.
			// For example, "Hardware\t: X" stores " X".
			if (s.contains("Hardware"))
			{
				String[] arrayOfString = s.split(":");
				if (arrayOfString.length >= 2)
				{
					deviceInfo.put("Hardware", arrayOfString[1]);
				}
			}
		}

		// An empty file leaves "CPU" unset, so getDeviceInfo returns "" for it.
		if (info.size() > 0)
		{
			// The first line of /proc/cpuinfo is taken as the CPU description
			String[] array = info.get(0).split(":");
			if (array.length > 1)
			{
				deviceInfo.put("CPU", array[1]);
			}
		}
	}

	/**
	 * Refreshes renderer and vendor from GpuInfoProvider on every call. gl_version is computed
	 * only while it is missing or still "unknow".
	 */
	static synchronized void getGPUInfo()
	{
		GpuInfoProvider.Info gpuInfo = GpuInfoProvider.getInfo();
		deviceInfo.put("gl_renderer", gpuInfo.renderer);
		deviceInfo.put("gl_vendor", gpuInfo.vendor);
		deviceInfo.put("GPU", gpuInfo.renderer);

		// "unknow" is written first, so if the lookup below fails, or instance is null, the key
		// still holds a value and the next call tries again.
		if(!deviceInfo.containsKey("gl_version") || "unknow".equals(deviceInfo.get("gl_version")))
		{
			String gpuVersion = "unknow";
			deviceInfo.put("gl_version", gpuVersion);

			try
			{
				if(instance != null)
				{
					ActivityManager am = (ActivityManager)instance.getSystemService(Context.ACTIVITY_SERVICE);
					ConfigurationInfo dci = am.getDeviceConfigurationInfo();
					// reqGlEsVersion keeps the major version in the high 16 bits and the minor in
					// the low 16, so hex formatting reads naturally. For example, 0x30002 (196610)
					// becomes "30002", meaning ES 3.2.
					gpuVersion = Integer.toString(dci.reqGlEsVersion, 16);
					deviceInfo.put("gl_version", gpuVersion);
				}
			}
			catch (RuntimeException re)
			{
				Log.w(TAG, "Unable to read required GLES version", re);
			}
		}
	}

	/**
	 * Returns a cached device property for a fixed set of keys, or "" for any other key or any
	 * value that could not be found.
	 */
	static synchronized String getDeviceInfo(String deviceInfoKey)
	{
		if("model".equals(deviceInfoKey))
		{
			// The model is read straight from Build each time and is never stored in the map.
			return Build.MODEL != null ? Build.MODEL : "";
		}

		if(deviceInfo == null)
		{
			deviceInfo = new HashMap<String, String>();
		}

		// GPU keys refresh the map on every request. The CPU keys load their values only once,
		// guarded by deviceInfoGuard.
		if("GPU".equals(deviceInfoKey) || "gl_renderer".equals(deviceInfoKey) || "gl_vendor".equals(deviceInfoKey) || "gl_version".equals(deviceInfoKey))
		{
			getGPUInfo();
		}
		else if(("CPU".equals(deviceInfoKey) || "Hardware".equals(deviceInfoKey)) && !deviceInfoGuard)
		{
			getCpuInfo();
			deviceInfoGuard = true;
		}

		String ret = deviceInfo.get(deviceInfoKey);
		return ret == null ? "" : ret;
	}

	/**
	 * Computes the writable app directory on the first call and returns the same string
	 * afterwards, even if that string is empty. It requires instance to be set.
	 */
	static synchronized String getAppFileDirectory()
	{
		if (!appFileDirectoryGuard)
		{
			appFileDirectory = instance.locateAppFileDirectory();
			appFileDirectoryGuard = true;
		}

		return appFileDirectory;
	}

	/**
	 * Averages the horizontal and vertical physical DPI and rounds the result to an integer.
	 */
	static int getDensityDpi()
	{
		final DisplayMetrics dm = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Adding 0.5 before the int cast rounds to the nearest whole number. For example, xdpi
		// 400.2 and ydpi 401.0 give 400.6 + 0.5 = 401.1, which becomes 401.
		final double density = (dm.xdpi + dm.ydpi) * 0.5 + 0.5;
		Log.d(TAG, "MessiahNativeActivity.getDensityDpi: " + String.valueOf((int)density));
		return (int) density;
	}

	/**
	 * Returns the free space, in KiB, of the volume that holds the app file directory, or 0 when
	 * no directory is known.
	 */
	static int getAvailableSize()
	{
		// Get app file directory
		String path = getAppFileDirectory();
		if (path.isEmpty())
		{
			return 0;
		}

		if (instance != null)
		{
			long size = instance.getVolumeSize(path);
			Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(size) + " " + path);
			// Downcast to K
			int sizeK = (int) (size / 1024);
			Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(sizeK) + "K " + path);
			return sizeK;
		}

		return 0;
	}

	static int getAvailableMemory()
	{
		// Returns the system-reported available memory in bytes, capped to fit an int.
		ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// Values above Integer.MAX_VALUE clamp to 2147483647, so devices with more than about 2
		// GiB available all report the same number.
		int memSize = (int) Math.min(mi.availMem, Integer.MAX_VALUE);
		Log.d(TAG, "MessiahNativeActivity.getAvailableMemory: " + String.valueOf(memSize));
		return memSize;
	}

	static long getPowerConsumptionData(int property)
	{
		// Reads a BatteryManager long property. For the current-now property the magnitude is
		// scaled into a 50–2500 band when it fits.
		BatteryManager bm = (BatteryManager)instance.getSystemService(BATTERY_SERVICE);
		long data = bm.getLongProperty(property);
		if (property == BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
		{
			// The sign is dropped first because current-now can be negative. If multiplying by
			// 1000 lands strictly between 50 and 2500 the value is scaled up; otherwise, if
			// multiplying by 0.001 lands there, it is scaled down, with the fraction cut off. For
			// example, 1 becomes 1000, and 1500000 becomes 1500.
			data = Math.abs(data);
			// rescale the value when it falls into the expected range
			if (data * 1000 > 50 && data * 1000 < 2500)
			{
				data *= 1000;
			}
			else if (data * 0.001 > 50 && data * 0.001 < 2500)
			{
				data *= 0.001;
			}
		}

		Log.d(TAG, "MessiahNativeActivity.getPowerConsumptionData:" + String.valueOf(data));
		return data;
	}

	/**
	 * Extracts from the installed APK every entry under assets/ whose path starts with one of the
	 * given prefixes, writing it under the app file directory. Failure is reported only through
	 * unzipBatchFailed.
	 */
	static void unzipBatch(ArrayList<String> names)
	{
		unzipBatchFailed = false;
        try {
    		String outputPath = getAppFileDirectory();
    		String zipPath = instance.getPackageResourcePath();
			// Reads the APK itself as a zip, so entries are read as stored in the package rather
			// than through AssetManager.
			ZipFile zip = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				Iterator it = names.iterator();
				while(it.hasNext())
				{
					// Matching is a plain prefix test, so the name "Engine" also matches
					// "assets/EngineExtra/...".
					String tocompare = "assets/"+(String)it.next();
					if (name.startsWith(tocompare))
					{
						// Only six characters are cut from "assets/", so the leading slash stays.
						// For example, "assets/Engine/a.bin" becomes "/Engine/a.bin" and is
						// written to outputPath + "//Engine/a.bin"; the file system reads the
						// doubled separator as one.
						String filename = name.substring(6);
						int size;
						byte[] buffer = unzipbuffer;
			            // Directory entries only create the directory. Files create any missing
			            // parents before writing.
			            if (entry.isDirectory())
			            {
			            	File creating = new File(outputPath+"/"+filename);
		                    if (!creating.exists())
		                    {
		                        creating.mkdirs();
		                    }
			            }
			            else
			            {
			                InputStream extracting = zip.getInputStream(entry);
			                File creating = new File(outputPath+"/"+filename);
			                if (!creating.getParentFile().exists())
			                {
			                    creating.getParentFile().mkdirs();
			                }
			                if (!creating.exists())
			                {
			                    creating.createNewFile();
			                }
			                FileOutputStream writer = new FileOutputStream(creating);
			                // Copies through the shared buffer until read returns 0 or -1. The
			                // existing file is opened for writing from the start, so its old
			                // content is replaced.
			                while((size = extracting.read(buffer)) > 0)
			                {
			                    writer.write(buffer, 0, size);
			                }
			                writer.close();
			                extracting.close();
			            }
			            // Stops checking prefixes once one matches, so each entry is extracted at
			            // most once.
			            break;
					}
				}
			}
            zip.close();
        } catch (IOException ex) {
            // Any IOException ends the whole batch. Files already written stay on disk.
            unzipBatchFailed = true;
        }
	}

	/**
	 * Extracts the APK assets named in assets.lst into the app file directory, skipping the work
	 * when the stamp shows this built version has already been extracted.
	 */
	static void unzipAssets()
	{
		AssetManager am = instance.getAssets();
		
		// get built version from assets
		String builtVersion = "";
		InputStream builtVersionStream = null;
		try
		{
			builtVersionStream = am.open("Engine/Config/Built.version");
			BufferedReader builtVersionReader = new BufferedReader(new InputStreamReader(builtVersionStream));
			// Only the first line of Built.version is used. If the asset is missing, builtVersion
			// stays "".
			builtVersion = builtVersionReader.readLine();
		}
		catch (IOException ex)
		{
		}
		
		// check need unzip or not
		boolean needUnzip = true;
		if (unzipAssetOnce)
		{
			String path = instance.getFilesDir().getPath();
			try
			{
		        FileReader fr = new FileReader(path+"/"+UNZIP_ASSET_STAMP);
		        try
				{
			        BufferedReader buff = new BufferedReader(fr);
			        String s = buff.readLine();
			        Log.d(TAG, "before unzip assets " + s);
			        // Extraction is skipped only when the stamp's first line equals builtVersion.
			        // A missing or empty stamp, or a different version, means extract.
			        needUnzip = s == null || !s.equals(builtVersion);
					buff.close();
				}
				catch (IOException e)
				{
		        }
		    }
			catch (FileNotFoundException ex)
			{
		    }
		}
		if (!needUnzip)
		{
			Log.d(TAG, "No need to unzip assets");
			return;
		}
		
		// read assets.lst
		InputStream is = null;
		try
		{
			is = am.open("assets.lst");
			ArrayList<String> assetList = new ArrayList<String>();
			Scanner s = new Scanner(is, "UTF-8");
			while (s.hasNextLine())
			{
				assetList.add(s.nextLine());
			}
			s.close();
			unzipBatch(assetList);
			// Returning before the stamp is written means a failed extraction is tried again on
			// the next call.
			if (unzipBatchFailed)
			{
				return;
			}
		}
		catch (IOException ex)
		{
			return;
		}

		// write stamp
		if (unzipAssetOnce)
		{
			Log.d(TAG, "assets unzipped.");
			String path = instance.getFilesDir().getPath();
			File f = new File(path, UNZIP_ASSET_STAMP);
			try
			{
				FileWriter fw = new FileWriter(f);
				// With no version available, the stamp name itself is written. A later run whose
				// builtVersion is also empty then compares "" against that text, finds them
				// different, and extracts again.
				if (builtVersion == null || builtVersion.equals(""))
				{
					fw.write(UNZIP_ASSET_STAMP);
				}
				else
				{
					fw.write(builtVersion);
				}
				fw.close();
			}
			catch (IOException ex)
			{
				Log.d(TAG, "exception when unzip assets");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks an asset path depth-first and copies every leaf through unzipFile.
	 */
	static void unzipItem(String path)
	{
		AssetManager am = instance.getAssets();
		try
		{
			String[] subs = am.list(path);
			// AssetManager.list returns an empty array for a file, and also for an empty
			// directory; the latter fails to open in unzipFile and is skipped silently.
			if (subs.length == 0)
			{
				unzipFile(path);
			}
			else
			{
				for (String s : subs)
				{
					unzipItem(path + "/" + s);
				}
			}
		}
		catch (IOException ex)
		{
		}
	}
	
	/**
	 * Copies one asset to the same relative path under the app file directory. Errors are
	 * swallowed, so the caller gets no sign of failure.
	 */
	static void unzipFile(String name)
	{
		OutputStream os = null;
		InputStream is = null;
		AssetManager am = instance.getAssets();
		try
		{
			is = am.open(name);
			File f = new File(getAppFileDirectory()+"/"+name);
			// An existing file is deleted before writing so that a shorter asset leaves no stale
			// tail behind.
			if (f.exists())
			{
				f.delete();
			}
			if (!f.getParentFile().exists())
			{
				f.getParentFile().mkdirs();
			}
			os = new FileOutputStream(f);
			byte[] buff = unzipbuffer;
			int len = 0;
			while((len = is.read(buff)) > 0) 
			{
				os.write(buff, 0, len);
			}
			is.close();
			os.close();
		}
		catch(IOException ex)
		{
		}
	}

	static void unzipPackageFile(String file)
	{
		OutputStream os = null;
		InputStream is = null;
		AssetManager am = instance.getAssets();
		try
		{
			is = am.open("TotalPackage/"+file);
			File f = new File(getAppFileDirectory()+"/LocalData/Patch/"+file);
			if (f.exists()) f.delete();
			if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
			os = new FileOutputStream(f);
			byte[] buff = unzipbuffer;
			int len = 0;
			while((len = is.read(buff)) > 0) 
			{
				os.write(buff, 0, len);
			}
			is.close();
			os.close();
		}
		catch(IOException ex)
		{
			// Each outcome sends exactly one callback: false on an IOException, true after a full
			// copy.
			Platform.OnFileUnzipped(file, false);
			return;
		}
		Platform.OnFileUnzipped(file, true);
		
	}

	static void unzipObbFile(String file, boolean inpatch)
	{
		// The OBB zips are opened lazily and stay open until finishUnzip, so several calls reuse
		// the same ZipFile handles.
		if(!obbInit)
		{
			initObb();
		}
		
		// inpatch chooses the patch OBB; otherwise the main one is used. A missing or unreadable
		// OBB reports failure at once.
		ZipFile selectedFile = inpatch ? patchObbFile : mainObbFile;
		
		if(selectedFile == null)
		{
			Platform.OnFileUnzipped(file, false);
			return;
		}
		
		OutputStream os = null;
		InputStream is = null;
		try
		{
			// Entry names are looked up exactly, so file must be a path relative to TotalPackage
			// using forward slashes.
			ZipEntry entry = selectedFile.getEntry("TotalPackage/"+file);
			if(entry == null)
			{
				Log.d(TAG, "File not found in obb: " + file);
				Platform.OnFileUnzipped(file, false);
				return;
			}
			
			is = selectedFile.getInputStream(entry);
			File f = new File(getAppFileDirectory()+"/LocalData/Patch/"+file);
			if (f.exists()) f.delete();
			if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
			os = new FileOutputStream(f);
			byte[] buff = unzipbuffer;
			int len = 0;
			while((len = is.read(buff)) > 0)
			{
				os.write(buff, 0, len);
			}
			is.close();
			os.close();
		}
		catch(IOException ex)
		{
			Platform.OnFileUnzipped(file, false);
			return;
		}
		
		Platform.OnFileUnzipped(file, true);
	}
	
	/**
	 * Closes both OBB zips and clears obbInit, so the next unzipObbFile scans the OBB directory
	 * and reopens them.
	 */
	static void finishUnzip()
	{
		if(mainObbFile != null)
		{
			try {
				mainObbFile.close();
			}
			catch(IOException ex)
			{
				
			}
			mainObbFile = null;
		}
		
		if(patchObbFile != null)
		{
			try {
				patchObbFile.close();
			}
			catch(IOException ex)
			{
				
			}
			patchObbFile = null;
		}
		
		obbInit = false;
	}
	
	// Init obb info
	static private boolean obbInit = false;
	/**
	 * Open zip handles for the OBB extraction path, managed by initObb and finishUnzip.
	 */
	static private ZipFile mainObbFile;
	static private ZipFile patchObbFile;
	
	// init play asset info
	static private boolean playAssetInfoInit = false;
	/**
	 * Filled from playAssets.lst by initPlayAssetInfo. They stay empty if the file is missing or
	 * cannot be parsed.
	 */
	static private List<String> playAssetInstallTimePackList;
	static private List<String> playAssetFastFollowPackList;
	static private List<String> playAssetOnDemandPackList;
	
	// Init obb mpk info
	static private boolean obbMpkInit = false;
	/**
	 * Maps from zip entry name to data offset and size, present only for a volume whose analysis
	 * succeeded, which obbMpkExists reports.
	 */
	static private Map<String, Long> obbMpkMainFileOffset;
	static private Map<String, Long> obbMpkPatchFileOffset;
	static private Map<String, Long> obbMpkMainFileSize;
	static private Map<String, Long> obbMpkPatchFileSize;
	/**
	 * Paths stay null unless analyzeObbMpk succeeded for that volume.
	 */
	static private String obbMpkMainPath;
	static private String obbMpkPatchPath;
	
	/**
	 * Scans <external storage>/Android/obb/<package> and opens the main and patch OBB files it
	 * finds as zips.
	 */
	static void initObb()
	{
		// Set before scanning, so a scan that finds nothing is not repeated until finishUnzip
		// resets the flag.
		obbInit = true;
		String namespace = instance.getPackageName();
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File rootF = Environment.getExternalStorageDirectory();
			File targetF = new File(rootF.toString() + OBB_PATH_PREFIX + namespace);
			if(targetF.exists())
			{
				File[] allFileInF = targetF.listFiles();
				if (allFileInF != null)
				{
					int count = 0;
					for(File file : allFileInF)
					{
						// Do check
						if(file.isFile() &&
								(file.getName().startsWith("main.") || file.getName().startsWith("patch.")) &&
								file.getName().endsWith("." + namespace + ".obb"))
						{
							// Only regular files named like main.<x>.<package>.obb or
							// patch.<x>.<package>.obb get here. For example, with package
							// com.example.app, main.12.com.example.app.obb opens as mainObbFile.
							String filePath = file.getPath();
							
							if(file.getName().startsWith("main."))
							{
								try {
									// Init main file
									mainObbFile = new ZipFile(filePath);
								}
								catch(IOException ex)
								{
									mainObbFile = null;
								}
							}
							else
							{
								try {
									// Init patch file
									patchObbFile = new ZipFile(filePath);
								}
								catch(IOException ex)
								{
									patchObbFile = null;
								}
							}
							
							count++;

							// The scan ends at the second matching file, whatever its kind.
							if (count == 2) return;
						}
					}
				}
			}
		}
	}

	/**
	 * True when the requested volume (main or patch) has passed analyzeObbMpk. The first call
	 * triggers the scan.
	 */
	static boolean obbMpkExists(boolean inpatch)
	{
		if(!obbMpkInit)
		{
			initObbMpk();
		}

		return (!inpatch && obbMpkMainPath != null) || (inpatch && obbMpkPatchPath != null);
	}

	/**
	 * Returns the path of the analyzed main or patch OBB, or "" when that volume was not found or
	 * failed analysis.
	 */
	static String obbMpkGetFilePath(boolean inpatch)
	{
		if(!obbMpkInit)
		{
			initObbMpk();
		}

		if(!inpatch && obbMpkMainPath != null)
		{
			return obbMpkMainPath;
		}

		if(inpatch && obbMpkPatchPath != null)
		{
			return obbMpkPatchPath;
		}

		return "";
	}
	
	/**
	 * Returns the byte offset of an entry's data inside the OBB, so the file can be read in place,
	 * or -1 when the entry is not listed.
	 */
	static long obbMpkGetFileOffset(String file, boolean inpatch)
	{
		if(!obbMpkInit)
		{
			initObbMpk();
		}

		if (inpatch)
		{
			if(obbMpkPatchFileOffset.containsKey(file)) {
				return obbMpkPatchFileOffset.get(file);
			}
		}
		else if(obbMpkMainFileOffset.containsKey(file)) {
			return obbMpkMainFileOffset.get(file);
		}

		// File not found
		return -1;
	}

	/**
	 * Returns the stored (compressed) byte count of an entry, 0 for directories, or -1 when the
	 * entry is not listed.
	 */
	static long obbMpkGetFileSize(String file, boolean inpatch)
	{
		if(!obbMpkInit)
		{
			initObbMpk();
		}

		if (inpatch)
		{
			if(obbMpkPatchFileSize.containsKey(file)) {
				return obbMpkPatchFileSize.get(file);
			}
		}
		else if(obbMpkMainFileSize.containsKey(file)) {
			return obbMpkMainFileSize.get(file);
		}

		// File not found
		return -1;
	}

	/**
	 * Records the raw data offset and stored size of every entry in an OBB zip. It succeeds only
	 * when the zip contains Resources.mpkinfo.
	 */
	static boolean analyzeObbMpk(String path, Map<String, Long> offset, Map<String, Long> size)
	{
		try
		{
			ZipFile mpkFile = new ZipFile(path);
			Enumeration<? extends ZipEntry> ee = mpkFile.entries();
			ZipEntry entry = mpkFile.getEntry("Resources.mpkinfo");
			// Without the marker entry the zip does not count as this kind of archive, and the
			// caller discards the maps.
			if(entry == null) return false;
			// Compute each entry's data offset from the local file headers (30 bytes + name + extra)
			long currentOffset = 0;
			while(ee.hasMoreElements())
			{
				entry = ee.nextElement();
				long currentEntryHeaderLength = 30;
				long currentEntryExtraLength = (entry.getExtra() == null) ? 0 : entry.getExtra().length;
				String name = entry.getName();
				currentEntryHeaderLength += entry.getName().length();
				// Assumes each entry directly follows the previous one: a 30-byte local header,
				// the name, the extra field, then the data. For example, a first entry "a.txt"
				// with no extra field and 100 stored bytes has its data at 0 + 30 + 5 = 35, and
				// the next header starts at 135.
				long realOffset = currentOffset + currentEntryHeaderLength + currentEntryExtraLength;
				long currentFileSize = entry.isDirectory() ? 0 : entry.getCompressedSize();
				offset.put(name, realOffset);
				size.put(name, currentFileSize);
				// The next header is expected to start right after this entry's stored bytes.
				currentOffset = realOffset + currentFileSize;
			}
			return true;
		}
		catch(IOException ex)
		{

		}

		return false;
	}
	
	/**
	 * Finds the main and patch OBB files the same way initObb does, but analyzes them for in-place
	 * reading instead of opening them for extraction.
	 */
	static void initObbMpk()
	{
		if (obbMpkInit) return;
		// Set before scanning and never reset, so the scan runs at most once per process.
		obbMpkInit = true;
		String namespace = instance.getPackageName();
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File rootF = Environment.getExternalStorageDirectory();
			File targetF = new File(rootF.toString() + OBB_PATH_PREFIX + namespace);
			if(targetF.exists())
			{
				File[] allFileInF = targetF.listFiles();
				if (allFileInF != null)
				{
					int count = 0;
					for(File file : allFileInF)
					{
						// Do check
						if(file.isFile() &&
								(file.getName().startsWith("main.") || file.getName().startsWith("patch.")) &&
								file.getName().endsWith("." + namespace + ".obb"))
						{
							String filePath = file.getPath();
							
							if(file.getName().startsWith("main."))
							{
								// Init main file
								obbMpkMainFileOffset = new HashMap<String, Long>();
								obbMpkMainFileSize = new HashMap<String, Long>();
								// The maps are kept only when analysis succeeds. On failure both
								// maps are nulled and the path stays null, which makes
								// obbMpkExists false for that volume.
								if(analyzeObbMpk(filePath, obbMpkMainFileOffset, obbMpkMainFileSize))
								{
									obbMpkMainPath = filePath;
								}
								else
								{
									obbMpkMainFileOffset = null;
									obbMpkMainFileSize = null;
								}
							}
							else
							{
								// Init patch file
								obbMpkPatchFileOffset = new HashMap<String, Long>();
								obbMpkPatchFileSize = new HashMap<String, Long>();
								if(analyzeObbMpk(filePath, obbMpkPatchFileOffset, obbMpkPatchFileSize))
								{
									obbMpkPatchPath = filePath;
								}
								else
								{
									obbMpkPatchFileOffset = null;
									obbMpkPatchFileSize = null;
								}
							}
							
							count++;

							// Like initObb, the scan stops at the second matching file.
							if (count == 2) return;
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the install-time, fast-follow and on-demand pack names from the playAssets.lst asset,
	 * a JSON object with an optional array of strings under each key.
	 */
	static void initPlayAssetInfo()
	{
		if(playAssetInfoInit)
		{
			return;
		}
		
		// The flag and the empty lists are set before reading, so a missing or malformed file
		// leaves empty lists and is not read again.
		playAssetInfoInit = true;
		playAssetInstallTimePackList = new ArrayList<String>();
		playAssetFastFollowPackList = new ArrayList<String>();
		playAssetOnDemandPackList = new ArrayList<String>();
		AssetManager am  = instance.getAssets();
		InputStream is = null;
		String strPlayAssetInfo;

		try
		{
			is = am.open("playAssets.lst");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Lines are joined without separators, which is harmless for JSON but means the
				// file must not depend on line breaks.
				sb.append(line);
			}
			reader.close();
			strPlayAssetInfo = sb.toString();
		}
		catch (IOException e)
		{
			return;
		}

		try
		{
			// A parse error partway through keeps the names already added to the lists.
			JSONObject jsonObject = new JSONObject(strPlayAssetInfo);
			if(jsonObject.has("install_time"))
			{
				JSONArray jsonArray = jsonObject.getJSONArray("install_time");
				for(int i = 0, end = jsonArray.length(); i < end; i++)
				{
					String packageName = jsonArray.getString(i);
					playAssetInstallTimePackList.add(packageName);
					Log.d(TAG, "initPlayAssetInfo. Install-Time Pack: " + packageName);
				}
			}

			if(jsonObject.has("fast_follow"))
			{
				JSONArray jsonArray = jsonObject.getJSONArray("fast_follow");
				for(int i = 0, end = jsonArray.length(); i < end; i++)
				{
					String packageName = jsonArray.getString(i);
					playAssetFastFollowPackList.add(packageName);
					Log.d(TAG, "initPlayAssetInfo. Fast-Follow Pack: " + packageName);
				}
			}

			if(jsonObject.has("on_demand"))
			{
				JSONArray jsonArray = jsonObject.getJSONArray("on_demand");
				for(int i = 0, end = jsonArray.length(); i < end; i++)
				{
					String packageName = jsonArray.getString(i);
					playAssetOnDemandPackList.add(packageName);
					Log.d(TAG, "initPlayAssetInfo. On-Demand Pack: " + packageName);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	static int getPlayAssetInstallTimePackCount()
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		// The count getters and name getters share the lazy load, so either kind may be called
		// first.
		return playAssetInstallTimePackList.size();
	}

	static String getPlayAssetInstallTimePackName(int index)
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		// An index at or past the end returns "" instead of throwing.
		if(index >= playAssetInstallTimePackList.size())
		{
			return "";
		}

		return playAssetInstallTimePackList.get(index);
	}

	static int getPlayAssetFastFollowPackCount()
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		return playAssetFastFollowPackList.size();
	}

	static String getPlayAssetFastFollowPackName(int index)
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		if(index >= playAssetFastFollowPackList.size())
		{
			return "";
		}

		return playAssetFastFollowPackList.get(index);
	}

	static int getPlayAssetOnDemandPackCount()
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		return playAssetOnDemandPackList.size();
	}

	static String getPlayAssetOnDemandPackName(int index)
	{
		if(!playAssetInfoInit)
		{
			initPlayAssetInfo();
		}

		if(index >= playAssetOnDemandPackList.size())
		{
			return "";
		}

		return playAssetOnDemandPackList.get(index);
	}

	/**
	 * Hides the status and navigation bars and keeps them in sticky immersive mode.
	 */
	private void setNavigationBarVisibility()
	{
		int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		
		// Adds one extra flag bit for a single manufacturer on releases before API 28.
		if ("meizu".toLowerCase().equals(Build.MANUFACTURER.toLowerCase())
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			systemUiVisibility |= 0x80;
		}
		
		getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
	}

	/**
	 * On API 28 and later, lets the window extend into the display cutout along the short edges.
	 * Older releases keep the default.
	 */
	private void handleNotch()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
	}

	/**
	 * Requests the supported display mode with the highest refresh rate.
	 */
	private void handleFramerate()
	{
		Display.Mode[] modes = instance.getWindowManager().getDefaultDisplay().getSupportedModes();
		Display.Mode mode = modes[0];

		for (Display.Mode m : modes)
		{
			// The strict comparison keeps the earliest mode when several share the top rate. For
			// example, with modes at 60, 120 and 120 Hz, the first 120 Hz mode wins.
			if (m.getRefreshRate() > mode.getRefreshRate())
				mode = m;
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.preferredDisplayModeId = mode.getModeId();
		getWindow().setAttributes(params);
	}

	// Decide the writable directory path for app:
	// 1. Use internal storage if the external storage is removable and not mounted
	// 2. Use the path cached in the stamp file if it is still a writable directory
	// 3. Use the external files dir if it is writable and has enough free space
	// 4. Otherwise pick the mounted, writable volume with the most free space
	// The decided path is cached into a file for later retrieval
	private String locateAppFileDirectory()
	{
		// The internal files dir is both the fallback result and the place where the stamp file is
		// written.
		String internalPath = getFilesDir().getPath();

		// Return quickly if the external storage is removable and not mounted
		if (Environment.isExternalStorageRemovable())
		{
			// Only removable storage is checked here. Non-removable external storage goes on to
			// the heuristics even when not mounted.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				recordAppFileDirectory(internalPath, internalPath);
				return internalPath;
			}
		}

		// Check the cached file if it exists and return the path from it immediately,
		// so that the same data directory keeps being used
		String[] cachePath = { null };
		try
		{
			FileReader fr = new FileReader(internalPath + "/" + APP_FILE_DIRECTORY_STAMP);
			try
			{
				BufferedReader buff = new BufferedReader(fr);
				cachePath[0] = buff.readLine();
				buff.close();
			}
			catch (IOException e)
			{
			}
		}
		catch (FileNotFoundException ex)
		{
		}

		// The cached path is reused only while it still exists, is a directory and is writable;
		// otherwise a new directory is chosen and the stamp is rewritten.
		if (cachePath[0] != null)
		{
			File file = new File(cachePath[0]);
			if (file.exists() && file.isDirectory() && file.canWrite())
			{
				Log.d(TAG, "locateAppFileDirectory, path from file: " + cachePath[0]);
				return cachePath[0];
			}
		}

		// Decide app file path heuristically based on available disk space
		// The default heuristics shall be using the external storage
		String pathToCompare = internalPath;
		// getExternalFilesDir can return null when shared storage is unavailable, which keeps the
		// internal path as the candidate.
		File externalFile = getExternalFilesDir(null);
		if (externalFile != null && externalFile.canWrite())
		{
			pathToCompare = externalFile.getPath();
			// For example, 2 GiB free on that volume meets the 1073741824-byte threshold and is
			// chosen at once. 800 MiB free continues with that path as the candidate to beat.
			if (getVolumeSize(pathToCompare) >= EXPECT_FREE_SPACE)
			{
				recordAppFileDirectory(internalPath, pathToCompare);
				return pathToCompare;
			}
		}

		// The candidate's free space is the bar that any other volume must exceed.
		long sizeToCompare = getVolumeSize(pathToCompare);

		// Obtain sdcard information in order to fallback to use the removable external storage
		// if it is mounted
		StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
		Method getVolumePaths;
		Method getVolumeState;
		try
		{
			// getVolumePaths and getVolumeState are looked up by reflection on StorageManager's
			// runtime class. If either is absent, the current candidate is kept.
			getVolumePaths = sm.getClass().getMethod("getVolumePaths");
			getVolumeState = sm.getClass().getMethod("getVolumeState", String.class);
		}
		catch (NoSuchMethodException e)
		{
			recordAppFileDirectory(internalPath, pathToCompare);
			return pathToCompare;
		}

		if (getVolumePaths == null || getVolumeState == null)
		{
			recordAppFileDirectory(internalPath, pathToCompare);
			return pathToCompare;
		}

		try
		{
			// Each mounted volume with strictly more free space whose root is writable replaces
			// the candidate with <volume>/<package>, created if needed. For example, 5 GiB free
			// beats an 800 MiB candidate.
			String[] paths = (String[])getVolumePaths.invoke(sm);
			for (int i = 0; i < paths.length; ++i)
			{
				Log.d(TAG, "locateAppFileDirectory, iterate volume: " + paths[i]);
				String state = (String)getVolumeState.invoke(sm, paths[i]);
				if (state.equals(Environment.MEDIA_MOUNTED))
				{
					long size = getVolumeSize(paths[i]);
					Log.d(TAG, "locateAppFileDirectory, volume size: " + String.valueOf(size));
					// Free space is measured at the volume root, before the package directory is
					// created.
					if (size > sizeToCompare)
					{
						File fd = new File(paths[i]);
						if (fd.canWrite())
						{
							File appDir = new File(fd, this.getPackageName());
							appDir.mkdirs();
							pathToCompare = appDir.getPath();
							Log.d(TAG, "locateAppFileDirectory, create directory: " + pathToCompare);
							sizeToCompare = size;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		recordAppFileDirectory(internalPath, pathToCompare);
		return pathToCompare;
	}

	/**
	 * Writes content as the whole text of the stamp file in dir, replacing the previous stamp. A
	 * write failure is only printed, so the next launch decides again.
	 */
	private void recordAppFileDirectory(String dir, String content)
	{
		File file = new File(dir, APP_FILE_DIRECTORY_STAMP);
		try
		{
			FileWriter fw = new FileWriter(file);
			fw.write(content);
			fw.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Compares free bytes on the primary external storage with needSize. A failed lookup counts as
	 * 0 bytes, so any positive need is then reported as not enough.
	 */
	private boolean checkExternalStorageEnough(long needSize)
	{
		long size = 0;
		try
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long availableBlocks = stat.getAvailableBlocksLong();
			long blockSize = stat.getBlockSizeLong();
			size = availableBlocks * blockSize;
		}
		catch (Exception ex)
		{
		}
		return size >= needSize;
	}

	/**
	 * Free bytes available to the app on the volume holding path, computed as available blocks
	 * times block size. Any exception, for example from a path that does not exist, gives 0.
	 */
	private long getVolumeSize(String path)
	{
		try
		{
			StatFs stat = new StatFs(path);
			long availableBlocks = stat.getAvailableBlocksLong();
			long blockSize = stat.getBlockSizeLong();
			return availableBlocks * blockSize;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * The channel sees key events first and can consume them. Events from gamepad, joystick or
	 * D-pad sources are then consumed here so the framework does not act on them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (channel.dispatchKeyEvent(event))
			return true;
		int source = event.getSource();
		// Each check compares the masked bits against the whole constant, because source constants
		// combine a class bit with device bits and a single shared bit is not enough.
		if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
				(source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
				(source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
			return true;

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Same routing as dispatchKeyEvent, applied to generic motion events such as stick axes.
		if (channel.dispatchGenericMotionEvent(event))
			return true;
		int source = event.getSource();
		if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
				(source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
				(source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
			return true;

		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * Order matters: the live module pauses before super, and the native side pauses right after
	 * super, ahead of the camera, the channel and the sensor listeners.
	 */
	@Override
	protected void onPause()
	{
		Log.d(TAG, "native activity onPause");
		ccLive.onPause();
		super.onPause();
		NativeOnPause();
		photographer.onPause();

		channel.OnPause();

		// Unregistering only when the channel is initialized mirrors the matching registration in
		// onResume.
		if (channel.isInitialized())
		{
			// Unregister sensor listeners
			sensorManager.unregisterListener(this);
		}


		// Orientation readings stop while paused, so the stored code does not change until
		// onResume enables the listener again.
		mOrientationListener.disable();
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "native activity onStart");
		super.onStart();
		// Native start runs after super and before the channel is notified. onStop keeps the same
		// order.
		NativeOnStart();
		channel.onStart();
	}

	@Override
	protected void onRestart()
	{
		Log.d(TAG, "native activity onRestart");
		super.onRestart();
		channel.onRestart();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "native activity onStop");
		super.onStop();
		NativeOnStop();
		channel.onStop();
	}

	/**
	 * Clears the destroyed flag's dependents, unregisters the back callback and tears down the
	 * channel, background download and orientation listener, then ends the process.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "native activity onDestroy");
		mDestroyed = true;
		unregisterBackInvokedCallback();
		channel.onDestroy();
		bgdl.onDestroy(this);
		mOrientationListener.disable();
		// System.exit ends the process here, so every cleanup step must come before this line.
		System.exit(0);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "native activity onResume");
		super.onResume();
		// Native resume runs right after super and before the camera and channel resume, the
		// reverse of the onPause order.
		NativeOnResume();
		photographer.onResume();

		channel.onResume();
		// Immersive flags are applied again on each resume, since the bars may have been shown
		// while the app was in the background.
		setNavigationBarVisibility();

		// The light sensor is registered at the normal delay, and only after the channel is
		// initialized.
		if (channel.isInitialized())
		{
			sensorManager.registerListener(this, illuminanceSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		ccLive.onResume();
	}

	/**
	 * Keeps the holder and surface for later use and, unless the activity is being destroyed,
	 * sends the native side the initial surface size.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "native activity surfaceCreated");
		super.surfaceCreated(holder);
		mSurface = holder.getSurface();
		mSurfaceHolder = holder;
		// After onDestroy has started, the base class still sees the callback but the native side
		// does not.
		if (!mDestroyed)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				Rect windowBounds = getWindowManager().getCurrentWindowMetrics().getBounds();
				Configuration configuration = getResources().getConfiguration();
				Log.d(TAG, "AndroidGame surfaceCreated: [WM] Bounds=" + windowBounds + " config=" + configuration);
			}
			// The holder's surface frame is the only size source here, because surfaceCreated
			// carries no width or height.
			updateSurfaceBounds(holder);
			NativeOnSurfaceCreated(holder.getSurface(), surfaceWidth, surfaceHeight, surfaceOffsetX, surfaceOffsetY);
		}
	}

	/**
	 * Uses the width and height passed by the callback rather than the holder frame, which is why
	 * updateSurfaceBounds gets null.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int frmat, int w, int h)
	{
		Log.d(TAG, "native activity surfaceChanged");
		super.surfaceChanged(holder, frmat, w, h);
		if (!mDestroyed)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				Rect windowBounds = getWindowManager().getCurrentWindowMetrics().getBounds();
				Configuration configuration = getResources().getConfiguration();
				Log.d(TAG, "AndroidGame surfaceChanged: [WM] Bounds=" + windowBounds + " config=" + configuration);
			}
			surfaceWidth = w;
			surfaceHeight = h;
			updateSurfaceBounds(null);
			NativeOnSurfaceChanged(holder.getSurface(), frmat, surfaceWidth, surfaceHeight, surfaceOffsetX, surfaceOffsetY);
		}
	}

	/**
	 * Like surfaceCreated, this takes the size from the holder's current surface frame before
	 * notifying the native side.
	 */
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder)
	{
		Log.d(TAG, "native activity surfaceRedrawNeeded");
		super.surfaceRedrawNeeded(holder);
		if (!mDestroyed)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				Rect windowBounds = getWindowManager().getCurrentWindowMetrics().getBounds();
				Configuration configuration = getResources().getConfiguration();
				Log.d(TAG, "AndroidGame surfaceRedrawNeeded: [WM] Bounds=" + windowBounds + " config=" + configuration);
			}
			updateSurfaceBounds(holder);
			NativeOnSurfaceRedrawNeeded(holder.getSurface(), surfaceWidth, surfaceHeight, surfaceOffsetX, surfaceOffsetY);
		}
	}

	/**
	 * A non-null holder refreshes the size from its surface frame. null keeps the size already
	 * stored, as surfaceChanged has just set it.
	 */
	private void updateSurfaceBounds(SurfaceHolder holder)
	{
		if(holder!=null)
		{
			Rect surfaceFrame = holder.getSurfaceFrame();
			surfaceWidth = surfaceFrame.width();
			surfaceHeight = surfaceFrame.height();
		}
		Log.d(TAG, "AndroidGame updateSurfaceBounds: width="+surfaceWidth+", height="+surfaceHeight
				+", offsetX="+surfaceOffsetX+", offsetY="+surfaceOffsetY);
	}

	/**
	 * Posts to the UI thread a destroy-then-create cycle on the current holder, so the native side
	 * drops and rebuilds its surface without the system recreating it.
	 */
	public void recreateSurface()
	{
		Log.d(TAG, "AndroidGame recreateSurface");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The holder is read before surfaceDestroyed clears the field, so the same holder
				// can be passed to surfaceCreated.
				SurfaceHolder holder = MessiahNativeActivity.this.mSurfaceHolder;
				if(holder != null)
				{
					MessiahNativeActivity.this.surfaceDestroyed(holder);
					MessiahNativeActivity.this.surfaceCreated(holder);
				}
			}
		});
	}

	/**
	 * Clears the stored surface before anything else, so setFrameRate stops using it at once.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "native activity surfaceDestroyed");
		mSurface = null;
		mSurfaceHolder = null;
		super.surfaceDestroyed(holder);
		if (!mDestroyed)
		{
			NativeOnSurfaceDestroyed();
		}
	}

	/**
	 * Results are offered to the photo module, then the web view, then the channel. The first
	 * module that returns true stops the chain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "native activity onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (!photo.onActivityResult(requestCode, resultCode, data))
		{
			if (!webview.onActivityResult(requestCode, resultCode, data))
			{
				channel.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * When focus returns, immersive mode and pointer capture are applied again, because the system
	 * releases pointer capture whenever the window loses focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "native activity onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		NativeOnWindowFocusChanged(hasFocus);
		channel.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			setNavigationBarVisibility();
            setPointerCapture(mIsPointerCapture);
        }
    }

	/**
	 * Reports the last tracked orientation code to Platform on each configuration change and lets
	 * the splash dialog adjust in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "native activity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		channel.onConfigurationChanged(newConfig);
		// Notify the new screen orientation to engine
		Platform.SetScreenOrientation(getScreenOrientation());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            SplashDialog.onConfigurationChanged(this);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Rect windowBounds = getWindowManager().getCurrentWindowMetrics().getBounds();
			Log.d(TAG, "AndroidGame onConfigurationChanged: [WM] Bounds=" + windowBounds + " config=" + newConfig);
		}
	}

	/**
	 * Stores the new mode for isGameInMultiWindowMode and passes it to the native side.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
	{
		Log.d(TAG, "native activity onMultiWindowModeChanged");
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		mIsInMultiWindowMode = isInMultiWindowMode;
		Log.d(TAG, "AndroidGame onMultiWindowModeChanged: isInMultiWindowMode=" + isInMultiWindowMode +
				", config=" + newConfig);
		NativeOnMultiWindowModeChanged(isInMultiWindowMode);
	}

	/**
	 * Every result goes to the channel first, then to one Platform or Photo callback chosen by the
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// -999 marks an empty result array, which the system sends when the request was
		// interrupted. Otherwise the first permission's result is reported.
		int permissionResponse = (grantResults.length == 0) ? -999 : grantResults[0];
		if (requestCode == REQUEST_RECORDING)
		{
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for recording permission request.");
			Platform.OnRequestPermissionsResult("RECORD", permissionResponse);
		}
		else if (requestCode == REQUEST_CAMERA)
		{
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for camera permission request.");
			Platform.OnRequestPermissionsResult("CAMERA", permissionResponse);
		}
		else if (requestCode == REQUEST_STORAGE)
		{
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for stogage permission request.");
			Platform.OnRequestPermissionsResult("STORAGE", permissionResponse);
		}
		else if (requestCode == REQUEST_PHOTO)
		{
			// Photo requests go only to Photo with the full arrays.
			// Platform.OnRequestPermissionsResult is not called for them.
			Photo.onRequestPhotoPermissionCallback(permissions, grantResults);
		}
		else if (requestCode == REQUEST_CALENDAR)
		{
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for calendar permission request.");
			// Calendar asks for two permissions, so the code reports 0 only when all are granted,
			// and otherwise the first non-zero result. For example, [0, -1] reports -1.
			permissionResponse = (grantResults.length == 0) ? -999 : 0;
			for (int item : grantResults)
			{
				if (item != 0)
				{
					permissionResponse = item;
					break;
				}
			}
			Platform.OnRequestPermissionsResult("CALENDAR", permissionResponse);
		}
		else
		{
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for other request.");
			Platform.OnRequestPermissionsResult("OTHER", permissionResponse);
		}
	}

	/**
	 * Maps the RECORD, CAMERA and STORAGE aliases to platform permission names. Any other string
	 * is passed through as a permission name.
	 */
	static boolean needPermissionRationale(String type)
	{
		String permissionType = "";

		if (type.equals("RECORD"))
		{
			permissionType = Manifest.permission.RECORD_AUDIO;
		}
		else if (type.equals("CAMERA"))
		{
			permissionType = Manifest.permission.CAMERA;
		}
		else if (type.equals("STORAGE"))
		{
			permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		else
		{
			permissionType =  type;
		}
		return ActivityCompat.shouldShowRequestPermissionRationale(instance, permissionType);
	}

	/**
	 * Asks for BLUETOOTH_CONNECT only on API 31 and later, and only when it is not already held.
	 * When nothing is requested, no callback follows.
	 */
	static void requestBluetoothPermission()
	{
		List<String> permissions = new ArrayList<>();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			if(!queryPermission(Manifest.permission.BLUETOOTH_CONNECT))
			{
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
		}

		if(!permissions.isEmpty())
		{
			Log.d(TAG, "native activity requestBluetoothPermission");
			ActivityCompat.requestPermissions(instance, permissions.toArray(new String[0]), REQUEST_BLUETOOTH);
		}
	}

	/**
	 * Asks for whichever calendar permissions are missing under REQUEST_CALENDAR, or reports
	 * "CALENDAR" granted at once when both are already held.
	 */
	public static void requestCalendarPermission()
	{
		List<String> permissions = new ArrayList<>();

		if (!queryPermission(Manifest.permission.READ_CALENDAR))
		{
			permissions.add(Manifest.permission.READ_CALENDAR);
		}

		if (!queryPermission(Manifest.permission.WRITE_CALENDAR))
		{
			permissions.add(Manifest.permission.WRITE_CALENDAR);
		}

		if (!permissions.isEmpty())
		{
			Log.d(TAG, "native activity requestCalendarPermission");
			ActivityCompat.requestPermissions(instance, permissions.toArray(new String[0]), REQUEST_CALENDAR);
		}
		else
		{
			Platform.OnRequestPermissionsResult("CALENDAR", PackageManager.PERMISSION_GRANTED);
		}
	}

	/**
	 * Requests the missing image-reading and camera permissions for this API level and returns how
	 * many were requested. 0 means all were already held, and no result callback will follow.
	 */
	public static int requestPhotoPermission()
	{
		List<String> permissions = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			if (!queryPermission(Manifest.permission.READ_MEDIA_IMAGES))
			{
				permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
				// The rationale result here is not used; the permission is requested either way.
				ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_MEDIA_IMAGES);
			}
			if (!queryPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
			{
				permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
				ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
			}
			if (!queryPermission(Manifest.permission.CAMERA))
			{
				permissions.add(Manifest.permission.CAMERA);
				ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.CAMERA);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (!queryPermission(Manifest.permission.READ_MEDIA_IMAGES))
			{
				permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
				ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_MEDIA_IMAGES);
			}
			if (!queryPermission(Manifest.permission.CAMERA))
			{
				permissions.add(Manifest.permission.CAMERA);
				ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.CAMERA);
			}
		}
		else
		{
			if (!queryPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!queryPermission(Manifest.permission.CAMERA))
			{
				permissions.add(Manifest.permission.CAMERA);
			}
		}
		
		if (!permissions.isEmpty())
		{
			Log.d(TAG, "native activity requestPhotoPermission");
			ActivityCompat.requestPermissions(instance, permissions.toArray(new String[0]), REQUEST_PHOTO);
		}
		
		return permissions.size();
	}

	/**
	 * Maps an alias to a permission and request code, then either starts a system request or
	 * reports a grant at once.
	 */
	static void requestPermission(String type)
	{
		String permissionType = "";
		int permissionCode = REQUEST_OTHER;

		if (type.equals("RECORD"))
		{
			permissionType = Manifest.permission.RECORD_AUDIO;
			permissionCode = REQUEST_RECORDING;
		}
		else if (type.equals("CAMERA"))
		{
			permissionType = Manifest.permission.CAMERA;
			permissionCode = REQUEST_CAMERA;
		}
		else if (type.equals("STORAGE"))
		{
			permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			permissionCode = REQUEST_STORAGE;
		}
		else
		{
			permissionType =  type;
		}

		if (!queryPermission(permissionType))
		{
			Log.d(TAG, "native activity request Permission: not PERMISSION_GRANTED");
			// Both branches send the same request; they differ only in the log line. The answer
			// arrives later in onRequestPermissionsResult under permissionCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(instance, permissionType))
			{
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: YES");
				ActivityCompat.requestPermissions(instance, new String[]{permissionType}, permissionCode);
			}
			else
			{
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: NO");
				ActivityCompat.requestPermissions(instance, new String[]{permissionType}, permissionCode);
			}
		}
		else
		{
			// The immediate grant is reported under the caller's own type string, for example
			// "RECORD" rather than the platform permission name.
			Platform.OnRequestPermissionsResult(type, PackageManager.PERMISSION_GRANTED);
			Log.d(TAG, "native activity requestCameraPermission: PERMISSION_GRANTED");
		}
	}

	/**
	 * Accepts the same aliases as requestPermission, or a raw permission name, and reports whether
	 * it is granted.
	 */
	static boolean queryPermission(String type)
	{
		String permissionType = "";
		boolean result = false;

		if (type.equals("RECORD"))
		{
			permissionType = Manifest.permission.RECORD_AUDIO;
		}
		else if (type.equals("CAMERA"))
		{
			permissionType = Manifest.permission.CAMERA;
		}
		else if (type.equals("STORAGE"))
		{
			permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		else
		{
			permissionType =  type;
		}

		// Apps targeting API 23 or later use the runtime permission check. Older targets go
		// through PermissionChecker, which also takes app-op state into account.
		if(targetSdkVersion >= 23) // M
		{
			result = ActivityCompat.checkSelfPermission(instance, permissionType) == PackageManager.PERMISSION_GRANTED;
		}
		else
		{
			result = (PermissionChecker.checkSelfPermission(instance, permissionType) == PackageManager.PERMISSION_GRANTED) ? true : false;
		}

		Log.d(TAG, "queryPermission: " + type + "-" + result);
		return result;
	}

	/**
	 * Returns the shared Pictures directory, creating it if needed, or "" when it still does not
	 * exist after mkdirs.
	 */
	static String queryPicDir()
	{
		File localDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		localDirectory.mkdirs();
		if (localDirectory.exists()) {
			return localDirectory.getAbsolutePath();
		} else {
			return "";
		}
	}

	public void onClickPatchRepair(View view)
	{
		// Forwards a repair click to Platform.OnPatcherRepair. The View argument is not used.
		Log.d(TAG, "onClickPatchRepair");
		Platform.OnPatcherRepair();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		Log.d(TAG, "native activity onAccuracyChanged");
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only readings from the light sensor registered in onResume reach the platform; values[0]
		// is the illuminance in lux.
		if (event.sensor != illuminanceSensor) return;
		platform.setIlluminance(event.values[0]);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// Each new intent is passed to the channel and then to the push module.
		Log.d(TAG, "native activity onNewIntent");
		super.onNewIntent(intent);
		channel.onNewIntent(intent);
		push.onNewIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "native activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		channel.onSaveInstanceState(outState);
	}

	/**
	 * On API 33 and later, registers a single back callback at default priority that routes into
	 * handleBackPressed. The null check stops a second registration.
	 */
	private void registerBackInvokedCallback()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback == null)
		{
			mBackInvokedCallback = new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked()
				{
					handleBackPressed();
				}
			};
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
		}
	}

	/**
	 * Drops the callback and clears the field, so a later onBackPressed takes the direct path.
	 */
	private void unregisterBackInvokedCallback()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback != null)
		{
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
			mBackInvokedCallback = null;
		}
	}

	/**
	 * The web view gets the first chance to consume back, for example to go back in its history.
	 * Otherwise the native side and then the channel are notified.
	 */
	private void handleBackPressed()
	{
		Log.d(TAG, "native activity onBackPressed");

		if (webview != null)
		{
			// Deliver key-back event to Web View
			if (webview.handleBackPressed())
			{
				return;
			}
		}
		NativeOnBackPressed();
		channel.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Without a registered callback, which is always the case below API 33, back presses go
		// through handleBackPressed. Otherwise the default behaviour runs and the channel is
		// notified.
		if (mBackInvokedCallback == null)
		{
			handleBackPressed();
			return;
		}
		super.onBackPressed();
		channel.onBackPressed();
	}

	/**
	 * Carries the tip and progress text onto the UI thread for SplashDialog.
	 */
	public static class ShowPatcherHintRunnable implements Runnable
	{
		String _tip;
		String _progress;

		public ShowPatcherHintRunnable(String tip, String progress)
		{
			_tip = tip;
			_progress = progress;
		}

		@Override
		public void run()
		{
			SplashDialog.showPatcherHint(_tip, _progress);
		}
	}

	static void showPatcherHint(final String tip, final String progress)
	{
		// Callable from any thread; the dialog work is posted to the UI thread.
		instance.runOnUiThread(new ShowPatcherHintRunnable(tip, progress));
	}

	/**
	 * Builds a two-button patcher alert on the UI thread. Confirm reports 1 and cancel reports 0
	 * through Platform.OnPatcherAlert.
	 */
	public static class ShowPatcherAlertRunnable implements Runnable
	{
		String _msg;
		String _title;

		public ShowPatcherAlertRunnable(String msg, String title)
		{
			_msg = msg;
			_title = title;
		}

		@Override
		public void run()
		{
			// Only one patcher alert is kept on screen; an older one is dismissed before the new
			// one is built.
			if (alertdialog != null)
			{
				alertdialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(instance, R.style.MessiahAlertDialogStyle);
			builder.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Platform.OnPatcherAlert(1);
				}
			});
			builder.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Platform.OnPatcherAlert(0);
				}
			});
			builder.setMessage(_msg).setTitle(_title);

			alertdialog = builder.create();
			// Touching outside does not close it, so the user has to pick a button and the
			// platform always gets an answer.
			alertdialog.setCanceledOnTouchOutside(false);
			alertdialog.show();
		}
	}

	static void showPatcherAlert(final String msg, final String title)
	{
		instance.runOnUiThread(new ShowPatcherAlertRunnable(msg, title));
	}

	/**
	 * Dismisses the current patcher alert on the UI thread, if there is one, and forgets it so the
	 * next alert starts clean.
	 */
	static void closePatcherAlert()
	{
		instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (alertdialog != null)
				{
					alertdialog.dismiss();
					alertdialog = null;
				}
			}
		});
	}

	/**
	 * Takes effect on the next assert dialog. Dialogs already shown are not changed.
	 */
	static void setPatcherAlertStyle(int style)
	{
		alertStyle = style;
	}

	/**
	 * Carries the repair tip onto the UI thread for SplashDialog.showPatcherRepair.
	 */
	public static class ShowPatcherRepairRunnable implements Runnable
	{
		String _tip;

		public ShowPatcherRepairRunnable(String tip)
		{
			_tip = tip;
		}

		@Override
		public void run()
		{
			SplashDialog.showPatcherRepair(_tip);
		}
	}

	static void showPatcherRepair(final String tip)
	{
		instance.runOnUiThread(new ShowPatcherRepairRunnable(tip));
	}

	/**
	 * Shows an "Assert" dialog on the UI thread whose buttons report back through
	 * NativeOnAssertConfirmed.
	 */
	public static class ShowAssertRunnable implements Runnable
	{
		String _msg;

		public ShowAssertRunnable(String msg)
		{
			_msg = msg;
		}

		@Override
		public void run()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(instance, R.style.MessiahAlertDialogStyle);
			builder.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					instance.NativeOnAssertConfirmed(1);
				}
			});
			// Style 0 offers cancel, reported as 2. Any other style removes cancel and blocks the
			// back key, so confirm (1) is the only way out.
			if (alertStyle == 0)
			{
				builder.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						instance.NativeOnAssertConfirmed(2);
					}
				});
			}
			else
			{
				builder.setCancelable(false);
			}
			builder.setMessage(_msg).setTitle("Assert");

			assertDialog = builder.create();
			assertDialog.setCanceledOnTouchOutside(false);
			assertDialog.show();
		}
	}

	static void showAssertMessage(final String msg)
	{
		instance.runOnUiThread(new ShowAssertRunnable(msg));
	}

	// vibration @{
	static void vibrate(final String pattern)
	{
		// The pattern is either space-separated timings in milliseconds, or timings and amplitudes
		// as two space-separated lists joined by a semicolon. Vibration never repeats. A malformed
		// number throws, the exception is swallowed and nothing vibrates.
		Vibrator vibrator = ((Vibrator)instance.getSystemService(VIBRATOR_SERVICE));
		if (vibrator != null && vibrator.hasVibrator())
		{
			try
			{
				final boolean advanced = pattern.contains(";");
				if (advanced)
				{
					final String[] split = pattern.split(";");
					// More or fewer than one semicolon, or lists of different lengths, produce no
					// vibration at all.
					if (split.length == 2)
					{
						final String timePattern = split[0];
						final String amplitudePattern = split[1];
						final String[] times = timePattern.split(" ");
						final String[] amplitudes = amplitudePattern.split(" ");
						if (times.length == amplitudes.length && times.length >= 1)
						{
							long[] timingAry = new long[times.length];
							for (int i = 0; i < times.length; ++i)
							{
								timingAry[i] = Long.parseLong(times[i]);
							}
							int[] amplitudeAry = new int[amplitudes.length];
							for (int i = 0; i < amplitudes.length; ++i)
							{
								amplitudeAry[i] = Integer.parseInt(amplitudes[i]);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								// Each timing is paired with the amplitude at the same index. For
								// example, "100 200;255 0" vibrates at full strength for 100 ms
								// and then stays off for 200 ms. Before API 26 the amplitudes are
								// dropped and the timings alternate between off and on.
								vibrator.vibrate(VibrationEffect.createWaveform(timingAry, amplitudeAry, -1));
							}
							else
							{
								vibrator.vibrate(timingAry, -1);
							}
						}
					}
				}
				else
				{
					final String[] split = pattern.split(" ");
					if (split.length >= 1)
					{
						long[] pat = new long[split.length];
						for (int i = 0; i < split.length; ++i)
						{
							pat[i] = Long.parseLong(split[i]);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							// Timings alternate off and on, starting with off. For example, "0 200
							// 100 300" vibrates for 200 ms, pauses 100 ms, then vibrates for 300
							// ms.
							vibrator.vibrate(VibrationEffect.createWaveform(pat, -1));
						}
						else
						{
							vibrator.vibrate(pat, -1);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	// @}

	// adid @{
	static String getAdvertisingId()
	{
		// Delegates to the channel, which is used without a null check and so must have been
		// created in onCreate.
		return channel.getAdvertisingId();
	}

	// @}

	// signature @{
	static String getSignature()
	{
		// Hashes the first signing certificate with SHA-1 and Base64-encodes the digest. DEFAULT
		// mode ends the text with a newline. Any failure returns "".
		String data = "";
		try {
			PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(packageInfo.signatures[0].toByteArray());
			byte[] sha1 = md.digest();
			data = Base64.encodeToString(sha1, Base64.DEFAULT);
		} catch (Exception e) {
		}
		return data;
	}
	// @}

	// language @{
	static String getPreferredLanguage()
	{
		// Returns only the language part of the default locale, for example "en" for an English
		// locale.
		return Locale.getDefault().getLanguage();
	}
	// @}

	static void Restart()
	{
		// Finishes this activity, starts a new one with the same intent, then kills the current
		// process.
		Log.d(TAG, "Restart");
		final Intent intent = instance.getIntent();
		instance.finish();
		instance.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    public static boolean isGameInMultiWindowMode()
    {
        // Reflects the last value recorded in onCreate or onMultiWindowModeChanged.
        return instance.mIsInMultiWindowMode;
    }

    public static boolean isChromeBook()
    {
        // True when the package manager reports either of two specific system features.
        return instance.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
                || instance.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

	/**
	 * Does nothing below API 26. When capture is released, the pointer icon is hidden while a game
	 * controller is connected and shown as an arrow otherwise.
	 */
	public static void setPointerCapture(boolean isCapture)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Stored first, so onWindowFocusChanged and SetHasGameController can apply the same
			// request again later.
			mIsPointerCapture = isCapture;
			View v = instance.getWindow().getDecorView().getRootView();
			Log.d(TAG, "native activity setPointerCapture");
			if(isCapture)
			{
				v.requestPointerCapture();
			}
			else
			{
				v.releasePointerCapture();
				if(mHasGameController)
				{
					v.setPointerIcon(PointerIcon.getSystemIcon(instance, PointerIcon.TYPE_NULL));
				}
				else
				{
					v.setPointerIcon(PointerIcon.getSystemIcon(instance, PointerIcon.TYPE_ARROW));
				}
			}
		}
	}

	public static void SetHasGameController(boolean hasController)
	{
		// Returns early on no change. Otherwise the stored capture state is applied again so the
		// pointer icon follows the new controller state.
		if (mHasGameController == hasController)
		{
			return;
		}
		mHasGameController = hasController;

		setPointerCapture(mIsPointerCapture);
	}

	/**
	 * Passes a frame-rate hint to the current surface: with the change strategy on API 31 and
	 * later, without it on API 30, and not at all on older releases or while there is no surface.
	 */
	public static void setFrameRate(float frameRate, int compatibility, int strategy)
	{
		if (instance.mSurface != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				instance.mSurface.setFrameRate(frameRate, compatibility, strategy);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				instance.mSurface.setFrameRate(frameRate, compatibility);
			}
		}
	}

	static String getPackageIdentifier()
	{
		// Returns the package name of the running app.
		return instance.getPackageName();
	}

	public static String getApkFilesDir()
	{
		// Always the internal files dir, unlike getAppFileDirectory, which may point to external
		// storage.
		return instance.getFilesDir().getPath();
	}

	/**
	 * Lists each input device's source bitmask as a decimal number followed by ";". Two devices
	 * give two such numbers, and any failure returns "".
	 */
	public static String getInputSources()
	{
		try
		{
			int[] ids = InputDevice.getDeviceIds();
			StringBuilder sb = new StringBuilder();
			for (int id : ids)
			{
				InputDevice device = InputDevice.getDevice(id);
				sb.append(device.getSources()).append(";");
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Runs cmd in a new sh process and returns what it wrote to standard output, or null if
	 * starting, writing or waiting fails.
	 */
	public static String exec(String cmd)
	{
		BufferedOutputStream bufferedOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec("sh");
			bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
			bufferedInputStream = new BufferedInputStream(process.getInputStream());
			bufferedOutputStream.write(cmd.getBytes());
			bufferedOutputStream.write('\n');
			bufferedOutputStream.flush();
			// Closing standard input after the newline ends the shell once the command finishes,
			// which lets waitFor return.
			bufferedOutputStream.close();
			// Output is read only after the process has exited; the finally block closes both
			// streams and destroys the process whatever happens.
			process.waitFor();
			return getStrFromBufferInputSteam(bufferedInputStream);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (bufferedOutputStream != null)
				{
					bufferedOutputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (bufferedInputStream != null)
				{
					bufferedInputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (process != null)
			{
				process.destroy();
			}
		}
	}

	/**
	 * Reads in 512-byte chunks and decodes each chunk with the default charset.
	 */
	private static String getStrFromBufferInputSteam(BufferedInputStream bufferedInputStream)
	{
		if (null == bufferedInputStream)
		{
			return "";
		}
		int BUFFER_SIZE = 512;
		byte[] buffer = new byte[BUFFER_SIZE];
		StringBuilder result = new StringBuilder();
		try
		{
			while (true)
			{
				int read = bufferedInputStream.read(buffer);
				if (read > 0)
				{
					result.append(new String(buffer, 0, read));
				}
				// The first read shorter than a full chunk, end of stream included, ends the loop.
				// For example, 1200 bytes read as 512, 512 and 176, then the loop stops.
				if (read < BUFFER_SIZE)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Carries the scale rate onto the UI thread for NativeScaleResolution.
	 */
	public static class ScaleResolutionRunnable implements Runnable
	{
		float _rate;

		public ScaleResolutionRunnable(float rate)
		{
			_rate = rate;
		}

		@Override
		public void run()
		{
			instance.NativeScaleResolution(_rate);
		}
	}

	static void scaleResolution(float rate)
	{
		// Callable from any thread; the native call is posted to the UI thread.
		instance.runOnUiThread(new ScaleResolutionRunnable(rate));
	}

	public static class RedrawCheckRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// The surface size is read when the runnable runs, not when it is posted, so a surface
			// change in between is seen.
			instance.NativeRedrawCheck(surfaceWidth, surfaceHeight);
		}
	}

	static void redrawCheck()
	{
		instance.runOnUiThread(new RedrawCheckRunnable());
	}

	public static void startBGDownloadKeepAlive(String downloadInfo, String key)
	{
		// The three keep-alive wrappers do nothing before the background download module exists
		// and always pass the activity as context.
		if (null != bgdl)
		{
			bgdl.startBGDownloadKeepAlive(instance, downloadInfo, key);
		}
	}

	public static void stopBGDownloadKeepAlive()
	{
		if (null != bgdl)
		{
			bgdl.stopBGDownloadKeepAlive(instance);
		}
	}

	public static void finishBGDownloadKeepAlive(String downloadInfo, String key)
	{
		if (null != bgdl)
		{
			bgdl.finishBGDownloadKeepAlive(instance, downloadInfo, key);
		}
	}

}
