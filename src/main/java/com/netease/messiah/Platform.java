/*
 * Connects an Android activity to the native "Game" library in two directions. Broadcast
 * receivers, a network callback and a thermal listener turn system events (network type, battery,
 * volume and silence, audio route, thermal status) into calls on native methods declared here. The
 * public instance methods answer native queries about the device, network, screen, clipboard and
 * launch context. The constructor must run first, because it stores the activity in a static field
 * that every receiver and query reads, registers the listeners and seeds the cached battery and
 * silence state. initialize() then publishes the instance for getInstance() and registers with
 * native code, and onDestroy() removes the listeners the constructor added.
 */
package com.netease.messiah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields hold state shared by the static receivers, the callbacks and the native side.
 * Instance fields (clipboard manager, country map, splash timestamp, illuminance) exist only once
 * the constructor has run, so any query that uses them needs a constructed object.
 */
public class Platform {

    /**
     * Static so that the static receivers and callbacks can reach system services. The constructor
     * assigns it, and any receiver that fires before then would dereference null.
     */
    private static Activity m_activity;
    private static int mDeviceID;
    /**
     * Written only by queryInputDevice, and only when the requested source bits include a mouse or
     * a keyboard source; it keeps the id of the last matching device.
     */
    private static int mMouseID;
    private static int mKeyboardID;

    private static String mJoystickName = "";
    /**
     * Last known silence state of the music stream. isSystemSilent() seeds it in the constructor,
     * and the volume receiver compares against it so that OnSystemSilentChanged fires only on a
     * real transition.
     */
    private static boolean mIsSilent = false;

    // Load the native game library
    static {
        // Runs at class initialization, before any native method here can be called. If the
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError and no
        // Platform can be created.
        System.loadLibrary("Game");
    }

    //Network Status
    public static native void SetNetworkType(int netwokrType);

    /**
     * Used only below Android Q, where the constructor registers it for CONNECTIVITY_ACTION. It
     * forwards the legacy ConnectivityManager TYPE_ value of the active network on every
     * broadcast, even when that value has not changed.
     */
    private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // A null active network means no connection, and it is reported as -1. The same
                // value is used as OFFLINE by the callback below.
                int networkType = activeNetwork != null ? activeNetwork.getType() : -1;
                Log.d("SetNetworkType", String.format("Network type: %d", networkType));
                SetNetworkType(networkType);
            }
        }
    };

    /**
     * Used from Android Q on, registered as the default network callback. The values it forwards
     * are NetworkCapabilities transport constants, -1 for offline and 99 for an unknown transport.
     * They come from a different numbering than the TYPE_ values that networkReceiver and
     * getNetworkType() use.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // Define constants for unrecognized types
        private static final int UNKNOWN = -2;
        private static final int OFFLINE = -1;
        // Holds state between callbacks. UNKNOWN (-2) means nothing has been seen yet, and it is
        // never produced by getCapabilitiesNetworkType, so the first report always takes the
        // branch below.
        private int lastNetworkType = UNKNOWN; // Initialize with a placeholder for unrecognized type

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);

            int networkType = getCapabilitiesNetworkType(capabilities);

            // The first capabilities report is only recorded and not sent to native code. Native
            // code hears of a network type only when a later report differs from this one, or when
            // onLost fires.
            if (lastNetworkType == UNKNOWN) {
                // Initial network type set
                lastNetworkType = networkType;
                Log.d("NetworkCallback", String.format("Initial network type set to: %d", networkType));
                return;
            }

            // Deduplicates the capability updates, which can repeat for the same network. For
            // example, two reports of Wi-Fi in a row send nothing, and a Wi-Fi to cellular change
            // sends TRANSPORT_CELLULAR once.
            if (networkType != lastNetworkType) {
                Log.d("NetworkCallback", String.format("Network type changed: %d -> %d", lastNetworkType, networkType));
                SetNetworkType(networkType);
                lastNetworkType = networkType;
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Sends OFFLINE at most once per loss. A later unvalidated network also maps to
            // OFFLINE, so it would not be sent again; the next validated network differs and is
            // sent.
            if (lastNetworkType != OFFLINE) {
                SetNetworkType(OFFLINE);
                lastNetworkType = OFFLINE;
            }
        }

        // A network counts as online only when it is validated. The transports are tested in a
        // fixed order and the first match wins, so a validated network that is both cellular and
        // VPN reports cellular.
        private int getCapabilitiesNetworkType(NetworkCapabilities capabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkCapabilities.TRANSPORT_CELLULAR;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkCapabilities.TRANSPORT_WIFI;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkCapabilities.TRANSPORT_ETHERNET;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    return NetworkCapabilities.TRANSPORT_BLUETOOTH;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return NetworkCapabilities.TRANSPORT_VPN;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    return NetworkCapabilities.TRANSPORT_WIFI_AWARE;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    return NetworkCapabilities.TRANSPORT_LOWPAN;
                }
                // A validated network whose transport is not in the list above.
                return 99; // Unrecognized type
            } else {
                // Connected but not validated, for example behind a captive portal, is treated the
                // same as offline.
                return OFFLINE;
            }
        }
    };
//Battery Status
    public static native void SetBatteryInfo(float batteryLevel, boolean isCharging);

    /**
     * -1 means no battery broadcast seen yet. getBatteryLevel() and the receiver treat a negative
     * level or a non-positive scale as unknown and report 50 percent instead.
     */
    private static int mBatteryLevel = -1;
    private static int mBatteryScale = -1;
    private static int mBatteryStatus = -1;
    private static float mBatteryTemperature = 0.0f;

    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // The battery extra gives tenths of a degree Celsius, so a raw 315 becomes 31.5. A
                // missing extra gives 0.0.
                mBatteryTemperature = ((float)intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0))/10.0f;

                // The level is scaled to a percentage, for example level 3 with scale 5 gives
                // 60.0. Charging is true only for BATTERY_STATUS_CHARGING, so a full battery that
                // is still plugged in reports false.
                SetBatteryInfo(
                        mBatteryLevel >= 0 && mBatteryScale > 0 ? (float)mBatteryLevel / mBatteryScale * 100.0f : 50.0f,
                        mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                );
            }
        }
    };

//clipboard
    private ClipboardManager mClipboard = null;

//Volume
    public static native void SetVolume(int curVolume);
    //Audio Silent status
    public static native void OnSystemSilentChanged(boolean isSilent);
    //Volume State Broadcast
    private static BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // Matches a platform volume broadcast by its literal action string, with its
                // stream type and stream value extras read by key. The try/catch keeps a malformed
                // intent from crashing the receiver thread.
                if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                    int currentVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                    int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    // Only music-stream changes reach native code. Ring, alarm and other streams
                    // are ignored for both the volume and the silence checks.
                    if (streamType == AudioManager.STREAM_MUSIC)
                        SetVolume(currentVolume);
                    //Handle silent state
                    boolean currentSilent = (currentVolume <= 0) ? true : false;
                    // A volume of 0 or below counts as silent. For example, going from 3 to 0
                    // calls OnSystemSilentChanged(true) once, and a second 0 does nothing because
                    // mIsSilent already matches.
                    if (streamType == AudioManager.STREAM_MUSIC && mIsSilent != currentSilent) {
                        Log.d("volumeReceiver", String.format("curVolume: %d", currentVolume));
                        mIsSilent = currentSilent;
                        OnSystemSilentChanged(mIsSilent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


//Audio Channel type switching
    public static native void SetAudioSessionRouteStatus(int routeStatus);
    //Monitor wired headsets
    private static BroadcastReceiver routeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                Log.d("routeReceiver", String.format("state: %d", state));
                // 0: Unplugged, 1: Inserted
                if (state == 0 || state == 1) {
                    AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
                    // Any headset route sends status 1 and disables the speakerphone. With no
                    // headset the mode is reset to normal before the speakerphone is turned on,
                    // and status 2 is sent.
                    if (audioManager.isWiredHeadsetOn() ||
                            audioManager.isBluetoothA2dpOn() ||
                            audioManager.isBluetoothScoOn())
                    {
                        audioManager.setSpeakerphoneOn(false);
                        SetAudioSessionRouteStatus(1);
                    }
                    else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        SetAudioSessionRouteStatus(2);
                    }
                }
            }
        }
    };
    //Monitoring Bluetooth Headphones
    private static BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                // 断开：0，连接：2
                int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                Log.d("bluetoothReceiver", String.format("state: %d", state));
                // This receiver uses its own route codes, 4 for disconnected and 3 for connected.
                // Intermediate states such as connecting are logged and ignored.
                if (state == 0) {  // Disconnected
                    SetAudioSessionRouteStatus(4);
                } else if (state == 2) {  // Connected
                    SetAudioSessionRouteStatus(3);
                }
            }
        }
    };

    /**
     * Instance map from upper-case ISO region code to international dialing prefix, filled by
     * initCountryCode() in the constructor. Several regions share a prefix, for example US, CA and
     * others map to "1", and GB, UK, GG, IM and JE map to "44".
     */
    Map<String, String> country_code = new HashMap<>();

//Lightness
    private float illuminance = 0.0f;

    //Video playback end notification
    public static native void OnVideoPlayEnd(String videoPath);
    public static native void OnFileUnzipped(String filePath, boolean isSuccess);

    //Hot update alarm
    public static native void OnPatcherAlert(int hotfixReminder);
    public static native void OnPatcherRepair();
    public static native void OnRequestPermissionsResult(String permission, int result);

//Runtime Performance, Controlled by application layer
    public static native void SetScreenOrientation(int orientation);

    /**
     * Time in milliseconds when removeEngineSplash() last ran. It starts at 0, so before any
     * splash is removed the gap in playFullScreenVideo is always at least 500 ms and videos start
     * immediately.
     */
    private long splashTimeStamp = 0;

    /**
     * Set only by initialize(), not by the constructor, so it stays null between construction and
     * initialize().
     */
    public static Platform instance;


    public static native void Exit();

    public static native void NativeRegisterClass();

    /**
     * The activity must be stored before anything else, because every listener registered here
     * reads m_activity when it fires.
     */
    public Platform(Activity activity) {
        m_activity = activity;
        // From Android Q on, the default network callback replaces the connectivity broadcast.
        // onDestroy() uses the same version test to undo whichever of the two was registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ConnectivityManager cm = m_activity.getSystemService(ConnectivityManager.class);
            cm.registerDefaultNetworkCallback(networkCallback);
        }
        else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            m_activity.registerReceiver(networkReceiver,intentFilter);
        }

        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent,
        // or null if there is none. That lets the cached fields hold real values before the
        // receiver's first onReceive.
        Intent batteryIntent =  m_activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            mBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            mBatteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            mBatteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mBatteryTemperature = ((float)batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0))/10.0f;
        }

        // Cached for setClipboardText and getClipboardText, which use it without a null check.
        mClipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);

        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        m_activity.registerReceiver(volumeReceiver, volumeFilter);

        IntentFilter routeFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        m_activity.registerReceiver(routeReceiver, routeFilter);

        IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        m_activity.registerReceiver(bluetoothReceiver, bluetoothFilter);

        // Must run before getCountryCode is called, since that method only maps codes found in
        // this map.
        initCountryCode();
        getAudioSessionRouteStatus();
        // Seeds mIsSilent from the current music volume, so the first volume broadcast reports
        // silence only if it actually differs from the starting state.
        isSystemSilent();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // thermal status
            PowerManager manager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
            // Thermal status changes are forwarded straight to native code, with no deduplication.
            // getThermalStatus() gives the same value on demand.
            manager.addThermalStatusListener((status) -> {
                Platform.SetThermalStatus(status);  // 设置当前的温控状态
            });
        }
    }

    /**
     * Returns null until initialize() has run on some instance. The null case is only logged, so
     * callers must check the result.
     */
    public static Platform getInstance() {
        Log.d("Messiah Platform", "getInstance");
        if (instance == null)
            Log.d("Messiah Platform", "instance is null");
        return instance;
    }

    /**
     * Each receiver registered in the constructor must be unregistered before the activity is
     * destroyed, otherwise the activity leaks. networkCallback is registered with
     * ConnectivityManager rather than the activity and is unregistered there.
     */
    public void onDestroy() {
        // Must mirror the version branch in the constructor. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            m_activity.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        else {
            m_activity.unregisterReceiver(networkReceiver);
        }

        m_activity.unregisterReceiver(batteryReceiver);

        m_activity.unregisterReceiver(volumeReceiver);
        m_activity.unregisterReceiver(routeReceiver);

        m_activity.unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. Failures such as no handler being
     * installed are silently ignored.
     */
    public void gotoUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            m_activity.startActivity(intent);
        }
        catch (Exception ex) {
        }
    }

    public void playFullScreenVideo(String videoPath, int videoScaleMode, int videoControlMode, int soundIdx) {
        Log.d("MediaPlayer","playFullScreenVideo -----");

        Long curTime = System.currentTimeMillis();
        // If at least 500 ms have passed since the splash was removed, the player starts at once.
        // For example, with the splash removed at t=1000 and a call at t=1200, the gap is 200, so
        // the launch is deferred to about t=1700 through VideoLauncher.
        if (curTime - splashTimeStamp >= 500) {
            Intent intent = new Intent(m_activity, VideoPlayer.class);
            intent.putExtra("videoPath", videoPath);
            intent.putExtra("videoScaleMode", videoScaleMode);
            intent.putExtra("videoControlMode", videoControlMode);
            if (soundIdx >= 0)
                intent.putExtra("soundIdx", soundIdx);
            m_activity.startActivity(intent);
        }
        else {
            // The deferred path always waits a full 500 ms after this call, not just the time left
            // until 500 ms after the splash.
            m_activity.runOnUiThread(new VideoLauncher(videoPath, videoScaleMode, videoControlMode, soundIdx));
        }
    }

    /**
     * Posted to the UI thread because the splash is a dialog, and dialogs must be shown from that
     * thread. Callers from native threads can therefore call it directly.
     */
    public void showEngineSplash() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashDialog.showSplash(m_activity, R.drawable.engine_splash,false);
            }
        });
    }

    public void removeEngineSplash() {
        // The timestamp is recorded before the splash is removed, so a playFullScreenVideo call
        // that races with this method already sees the new time.
        splashTimeStamp = System.currentTimeMillis();
        SplashDialog.removeSplash();
    }

    /**
     * Fills the instance map once. put overwrites, so a repeated key would keep the last value.
     * Lookups in getCountryCode go through the upper-cased region code.
     */
    private void initCountryCode()
    {
        country_code.put("AF", "93");
        country_code.put("AL", "355");
        country_code.put("DZ", "213");
        country_code.put("AS", "1");
        country_code.put("AD", "376");
        country_code.put("AO", "244");
        country_code.put("AI", "1264");
        country_code.put("AG", "1268");
        country_code.put("AR", "54");
        country_code.put("AM", "374");
        country_code.put("AW", "297");
        country_code.put("AU", "61");
        country_code.put("AT", "43");
        country_code.put("AZ", "994");
        country_code.put("BS", "1242");
        country_code.put("BH", "973");
        country_code.put("BD", "880");
        country_code.put("BB", "1246");
        country_code.put("BY", "375");
        country_code.put("BE", "32");
        country_code.put("BZ", "501");
        country_code.put("BJ", "229");
        country_code.put("BM", "1441");
        country_code.put("BT", "975");
        country_code.put("BA", "387");
        country_code.put("BW", "267");
        country_code.put("BR", "55");
        country_code.put("IO", "246");
        country_code.put("BG", "359");
        country_code.put("BF", "226");
        country_code.put("BI", "257");
        country_code.put("KH", "855");
        country_code.put("CM", "237");
        country_code.put("CA", "1");
        country_code.put("CV", "238");
        country_code.put("KY", "345");
        country_code.put("CF", "236");
        country_code.put("TD", "235");
        country_code.put("CL", "56");
        country_code.put("CN", "86");
        country_code.put("CX", "61");
        country_code.put("CO", "57");
        country_code.put("KM", "269");
        country_code.put("CG", "242");
        country_code.put("CK", "682");
        country_code.put("CR", "506");
        country_code.put("HR", "385");
        country_code.put("CU", "53");
        country_code.put("CY", "357");
        country_code.put("CZ", "420");
        country_code.put("DK", "45");
        country_code.put("DJ", "253");
        country_code.put("DM", "1");
        country_code.put("DO", "1890");
        country_code.put("EC", "593");
        country_code.put("EG", "20");
        country_code.put("SV", "503");
        country_code.put("GQ", "240");
        country_code.put("ER", "291");
        country_code.put("EE", "372");
        country_code.put("ET", "251");
        country_code.put("FO", "298");
        country_code.put("FJ", "679");
        country_code.put("FI", "358");
        country_code.put("FR", "33");
        country_code.put("GF", "594");
        country_code.put("PF", "689");
        country_code.put("GA", "241");
        country_code.put("GM", "220");
        country_code.put("GE", "995");
        country_code.put("DE", "49");
        country_code.put("GH", "233");
        country_code.put("GI", "350");
        country_code.put("GR", "30");
        country_code.put("GL", "299");
        country_code.put("GD", "1809");
        country_code.put("GP", "590");
        country_code.put("GU", "1671");
        country_code.put("GT", "502");
        country_code.put("GN", "224");
        country_code.put("GW", "245");
        country_code.put("GY", "595");
        country_code.put("HT", "509");
        country_code.put("HN", "504");
        country_code.put("HU", "36");
        country_code.put("IS", "354");
        country_code.put("IN", "91");
        country_code.put("ID", "62");
        country_code.put("IQ", "964");
        country_code.put("IE", "353");
        country_code.put("IL", "972");
        country_code.put("IT", "39");
        country_code.put("JM", "1876");
        country_code.put("JP", "81");
        country_code.put("JO", "962");
        country_code.put("KZ", "77");
        country_code.put("KE", "254");
        country_code.put("KI", "686");
        country_code.put("KW", "965");
        country_code.put("KG", "996");
        country_code.put("LV", "371");
        country_code.put("LB", "961");
        country_code.put("LS", "266");
        country_code.put("LR", "231");
        country_code.put("LI", "423");
        country_code.put("LT", "370");
        country_code.put("LU", "352");
        country_code.put("MG", "261");
        country_code.put("MW", "265");
        country_code.put("MY", "60");
        country_code.put("MV", "960");
        country_code.put("ML", "223");
        country_code.put("MT", "356");
        country_code.put("MH", "692");
        country_code.put("MQ", "596");
        country_code.put("MR", "222");
        country_code.put("MU", "230");
        country_code.put("YT", "262");
        country_code.put("MX", "52");
        country_code.put("MC", "377");
        country_code.put("MN", "976");
        country_code.put("ME", "382");
        country_code.put("MS", "1664");
        country_code.put("MA", "212");
        country_code.put("MM", "95");
        country_code.put("NA", "264");
        country_code.put("NR", "674");
        country_code.put("NP", "977");
        country_code.put("NL", "31");
        country_code.put("AN", "599");
        country_code.put("NC", "687");
        country_code.put("NZ", "64");
        country_code.put("NI", "505");
        country_code.put("NE", "227");
        country_code.put("NG", "234");
        country_code.put("NU", "683");
        country_code.put("NF", "672");
        country_code.put("MP", "1");
        country_code.put("NO", "47");
        country_code.put("OM", "968");
        country_code.put("PK", "92");
        country_code.put("PW", "680");
        country_code.put("PA", "507");
        country_code.put("PG", "675");
        country_code.put("PY", "595");
        country_code.put("PE", "51");
        country_code.put("PH", "63");
        country_code.put("PL", "48");
        country_code.put("PT", "351");
        country_code.put("PR", "1787");
        country_code.put("QA", "974");
        country_code.put("RO", "40");
        country_code.put("RW", "250");
        country_code.put("WS", "685");
        country_code.put("SM", "378");
        country_code.put("SA", "966");
        country_code.put("SN", "221");
        country_code.put("RS", "381");
        country_code.put("SC", "248");
        country_code.put("SL", "232");
        country_code.put("SG", "65");
        country_code.put("SK", "421");
        country_code.put("SI", "386");
        country_code.put("SB", "677");
        country_code.put("ZA", "27");
        country_code.put("GS", "500");
        country_code.put("ES", "34");
        country_code.put("LK", "94");
        country_code.put("SD", "249");
        country_code.put("SR", "597");
        country_code.put("SZ", "268");
        country_code.put("SE", "46");
        country_code.put("CH", "41");
        country_code.put("TJ", "992");
        country_code.put("TH", "66");
        country_code.put("TG", "228");
        country_code.put("TK", "690");
        country_code.put("TO", "676");
        country_code.put("TT", "1809");
        country_code.put("TN", "216");
        country_code.put("TR", "90");
        country_code.put("TM", "993");
        country_code.put("TC", "1");
        country_code.put("TV", "688");
        country_code.put("UG", "256");
        country_code.put("UA", "380");
        country_code.put("AE", "971");
        country_code.put("GB", "44");
        country_code.put("US", "1");
        country_code.put("UY", "598");
        country_code.put("UZ", "998");
        country_code.put("VU", "678");
        country_code.put("WF", "681");
        country_code.put("YE", "967");
        country_code.put("ZM", "260");
        country_code.put("ZW", "263");
        country_code.put("BO", "591");
        country_code.put("BN", "673");
        country_code.put("CC", "61");
        country_code.put("CD", "243");
        country_code.put("CI", "225");
        country_code.put("FK", "500");
        country_code.put("GG", "44");
        country_code.put("VA", "379");
        country_code.put("HK", "852");
        country_code.put("IR", "98");
        country_code.put("IM", "44");
        country_code.put("JE", "44");
        country_code.put("KP", "850");
        country_code.put("KR", "82");
        country_code.put("LA", "856");
        country_code.put("LY", "218");
        country_code.put("MO", "853");
        country_code.put("MK", "389");
        country_code.put("FM", "691");
        country_code.put("MD", "373");
        country_code.put("MZ", "258");
        country_code.put("PS", "970");
        country_code.put("PN", "872");
        country_code.put("RE", "262");
        country_code.put("RU", "7");
        country_code.put("BL", "590");
        country_code.put("SH", "290");
        country_code.put("KN", "1");
        country_code.put("LC", "1758");
        country_code.put("MF", "590");
        country_code.put("PM", "508");
        country_code.put("VC", "1784");
        country_code.put("ST", "239");
        country_code.put("SO", "252");
        country_code.put("SJ", "47");
        country_code.put("SY", "963");
        country_code.put("TW", "886");
        country_code.put("TZ", "255");
        country_code.put("TL", "670");
        country_code.put("VE", "58");
        country_code.put("VN", "84");
        country_code.put("VG", "1");
        country_code.put("VI", "1");
        country_code.put("AQ", "672");
        country_code.put("AX", "358");
        country_code.put("BV", "47");
        country_code.put("BQ", "599");
        country_code.put("CW", "599");
        country_code.put("TF", "689");
        country_code.put("SX", "1");
        country_code.put("SS", "211");
        country_code.put("EH", "212");
        country_code.put("UK", "44");
    }

    /**
     * Must be called after the constructor. It publishes this object for getInstance() before
     * NativeRegisterClass, presumably so native code can look up the instance during registration.
     */
    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }

//Native Method class invocation method
    //Battery information
    public float getBatteryLevel() {
        // Same formula as the battery receiver. A level of 45 with scale 100 gives 45.0, and an
        // unknown level or scale gives 50.0.
        return mBatteryLevel >= 0 ? (mBatteryScale > 0 ? (float)mBatteryLevel / mBatteryScale * 100.0f : 50.0f) : 50.0f;
    }

    /**
     * Degrees Celsius, taken from the constructor's sticky intent or the last broadcast, and 0.0
     * if neither had the extra.
     */
    public float getBatteryTemperature() {
        return mBatteryTemperature;
    }

    public boolean isBatteryCharging() {
        return mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * Reports the legacy ConnectivityManager TYPE_ value on every Android version, or -1 when
     * there is no active network. This is a different numbering from what the Q-and-later callback
     * sends.
     */
    public int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        int networkType = activeNetwork != null ? activeNetwork.getType() : -1;
        return networkType;
    }

    //Runtime Status
    public static native void SetThermalStatus(int thermalState);
    /**
     * Returns 0 below Android Q, where no thermal API exists. On Q and later, 0 is
     * THERMAL_STATUS_NONE, so older devices always appear unthrottled.
     */
    public int getThermalStatus() {
        int thermalStatus = 0;
        PowerManager manager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {  // >= 10.0
            thermalStatus = manager.getCurrentThermalStatus();
        }
        return thermalStatus;
    }

//Audio Channel type switching
    public int getAudioSessionRouteStatus() {

        AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        boolean bIsWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        boolean bIsBlueToothHeadPhoneOn = audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
        // The codes here are 0 for Bluetooth, 1 for wired and 2 for speaker, and wired wins when
        // both are on. The route receiver instead sends 1 for any headset, including Bluetooth.
        int routeStatus = 0;  //bluetooth headphone
        if (bIsWiredHeadsetOn) {
            routeStatus = 1;  //wired headset
        } else if(!bIsBlueToothHeadPhoneOn) {
            routeStatus = 2;  //speaker
        }

        String logMsg = String.format("routeStatus: %d", routeStatus);
        Log.d("AudioSession", logMsg);

        return routeStatus;
    }

    public boolean isUseAudioTrack() {
        return false;
    }

//Mute status
    public boolean isSystemSilent() {
        try {
            AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d("volumeReceiver", String.format("curVolume: %d", currentVolume));
            // Stores the result in the shared mIsSilent field, so this call also changes the
            // baseline the volume receiver compares against. If AudioManager throws, the previous
            // value is returned.
            mIsSilent = currentVolume <= 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mIsSilent;
    }

    public float getBrightness()
    {
        // A negative window brightness means the window has no override
        // (BRIGHTNESS_OVERRIDE_NONE). In that case the system setting is read instead.
        float brightness = m_activity.getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            try {
                int currentBrightness = Settings.System.getInt(m_activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                if (currentBrightness != -1) {
                    // The system setting ranges from 0 to 255 and is scaled to 0..1, so 128
                    // becomes about 0.502. If the setting cannot be read, the negative window
                    // value is returned unchanged.
                    brightness = (float) currentBrightness / 255.0f;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("getBrightness", String.format("%f", brightness));
        return brightness;
    }

    public boolean queryInputDevice(int deviceType) {
        InputManager mInputManager = (InputManager) m_activity.getSystemService(Context.INPUT_SERVICE);
        // Returns true for the first physical device that supports every bit of deviceType. Null,
        // disabled (Android 8.1 and later), built-in (Android Q and later) and virtual devices are
        // skipped.
        int ids[] = mInputManager.getInputDeviceIds();
        for (int id : ids) {
            InputDevice dev = mInputManager.getInputDevice(id);
            if (dev == null) {
                continue;
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1)
            {
                if(!dev.isEnabled()) {
                    continue;
                }
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                if(!dev.isExternal()) {
                    continue;
                }
            }
            if (dev.isVirtual()) {
                continue;
            }

            String logMsg = String.format("%d-%d-%s", dev.getSources(), dev.getKeyboardType(), dev.getName());
            Log.d("queryInputDevice", logMsg);

            // supportsSource requires all of the requested bits to be present. The id is then
            // stored in mKeyboardID and/or mMouseID depending on which bits were requested, not on
            // what the device reports.
            if (dev.supportsSource(deviceType)) {
                if ((deviceType & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                    mKeyboardID = id;
                }

                if ((deviceType & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
                        ((deviceType & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE)) {
                    mMouseID = id;
                }

                // Stops at the first match, so with two external keyboards only the first in the
                // id list is recorded.
                return true;
            }
        }

        return false;
    }

    public void setBrightness(final float brightness) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logMsg = String.format("%f", brightness);
                    Log.d("setBrightness", logMsg);

                    WindowManager.LayoutParams layoutParams = m_activity.getWindow().getAttributes();
                    // A value of 0 or less removes the window override and returns the window to
                    // the system brightness. Any positive value, expected in 0..1, overrides the
                    // brightness for this window only. This runs on the UI thread because window
                    // attributes are changed there.
                    layoutParams.screenBrightness = (brightness <= 0) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness;
                    m_activity.getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns whatever the app layer last passed to setIlluminance, 0.0 if nothing has been set.
     * No sensor is read here.
     */
    public float getIlluminance() {
        String logMsg = String.format("%f", illuminance);
        Log.d("getIlluminance", logMsg);
        return illuminance;
    }

    public float getSystemVolume() {
        float volume = 0.0f;
        AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        // This is the raw stream index, not a fraction of the maximum. For example, 7 out of a
        // maximum of 15 returns 7.0.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return volume;
    }

//Runtime Environment Data Writing from Application Layer
    public void setIlluminance(float illuminanceValue) {
        // Only stores the value; nothing is forwarded to native code until getIlluminance is
        // called.
        illuminance = illuminanceValue;
    }

    /**
     * Builds "manufacturer#model#cpu#cores#maxfreq#", with every field followed by '#'. A field
     * that fails to read is left empty, so the separators keep the field positions stable for
     * whoever parses the string.
     */
    public String getDeviceInfo() {
        String deviceInfo = new String("");

        //Device Manufacturer
        deviceInfo += Build.MANUFACTURER + "#";

        //Device Model
        deviceInfo += Build.MODEL + "#";

        //CPU Type
        try{
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fileReader);
            String str = localBufferedReader.readLine();
            localBufferedReader.close();
            // Keeps only the text after the first colon and its whitespace on the first line of
            // /proc/cpuinfo. For example, "Processor\t: ARMv8" gives "ARMv8". A line with no such
            // colon adds nothing.
            String[] cpuInfo = str.split(":\\s+", 2);
            if (cpuInfo.length >= 2) {
                deviceInfo += cpuInfo[1];
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        deviceInfo += '#';

        //CPU Core Count
        try {
            // Pattern.matches requires the whole name to match, so entries such as cpufreq and
            // cpuidle are excluded and only cpu0 through cpu9 are counted.
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            String logMsg = String.format("%d", new File("/sys/devices/system/cpu/").listFiles(new CpuFilter()).length);
            deviceInfo += logMsg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfo += '#';

        //CPU Main Frequency
        try {
            ProcessBuilder cmd;
            // Reads the sysfs maximum frequency of core 0, which is in kHz, through a child cat
            // process instead of a FileReader. Only the first output line is appended.
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String readLine = reader.readLine();
            deviceInfo += readLine;
        } catch (IOException e) {
            e.printStackTrace();
        }
        deviceInfo += '#';

        Log.d("getDeviceInfo", "DeviceInfo: " + deviceInfo);


        return deviceInfo;
    }

    /**
     * Builds "ip,mask,mac". On mobile data the mask is always the literal 255.255.255.255.
     * Otherwise both the address and the mask come from the Wi-Fi manager. An exception stops the
     * build partway, and whatever has been appended so far is returned.
     */
    public String getIpInfo() {
        String ipInfo = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // The mobile branch takes the first non-loopback IPv4 address of the first interface
            // that has one. It may not be the cellular interface itself if another interface comes
            // earlier in the enumeration.
            if (activeNetworkInfo != null
                    && activeNetworkInfo.isConnected()
                    && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Get IP Address and Network Mask
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements(); ) {
                    NetworkInterface networkInterface = en.nextElement();
                    boolean localDeviceIPFound = false;
                    for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
                         enumIpAddress.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address) {
                            ipInfo += inetAddress.getHostAddress();
                            localDeviceIPFound = true;
                            break;
                        }
                    }
                    if (localDeviceIPFound) {
                        break;
                    }
                }
                ipInfo += "," + "255.255.255.255" + ",";

            } else {
                WifiManager wifiManager = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // The Wi-Fi address is an int with the first octet in its lowest byte. For
                // example, 0x0100A8C0 becomes 192.168.0.1. Without Wi-Fi this gives 0.0.0.0.
                int ipAddress = info.getIpAddress();
                @SuppressLint("DefaultLocale")
                String localDeviceIp  = String.format(Locale.US,"%d.%d.%d.%d",
                        (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

                if (localDeviceIp != null) {
                    ipInfo += localDeviceIp;
                }
                ipInfo += ",";

                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                @SuppressLint("DefaultLocale")
                String netMask = String.format(Locale.US,"%d.%d.%d.%d",
                        (dhcpInfo.netmask & 0xff), (dhcpInfo.netmask >> 8 & 0xff),
                        (dhcpInfo.netmask >> 16 & 0xff), (dhcpInfo.netmask >> 24 & 0xff));
                if (netMask != null) {
                    ipInfo += netMask;
                }
                ipInfo += ",";
            }

            // get Wi-Fi MAC address
            //TODO: 这里最好获取 SIM 卡号，而不是 WiFi 卡号
            WifiManager wifiManager = (WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String macAddress = info.getMacAddress();
            if (macAddress != null) {
                // 02:00:00:00:00:00 is the fixed value Android gives apps in place of the real
                // Wi-Fi MAC. The code then tries the hardware address of the wlan0 interface, and
                // keeps the fixed value if that is missing or empty.
                if (macAddress.equals("02:00:00:00:00:00")) {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface networkInterface = en.nextElement();
                        if (networkInterface.getName().equals("wlan0")) {
                            byte[] addr = networkInterface.getHardwareAddress();
                            if (addr == null || addr.length == 0) {
                                macAddress = "02:00:00:00:00:00";
                            } else {
                                StringBuilder buf = new StringBuilder();
                                for (byte b : addr) {
                                    // Each byte is formatted as two upper-case hex digits followed
                                    // by a colon, and the trailing colon is removed afterwards.
                                    // For example, bytes 0x02 and 0xAB give "02:AB". %X on a Byte
                                    // treats negative values as unsigned.
                                    buf.append(String.format("%02X:", b));
                                }
                                if (buf.length() > 0) {
                                    buf.deleteCharAt(buf.length() - 1);
                                }
                                macAddress = buf.toString();
                            }
                            break;
                        }
                    }
                }
                ipInfo += macAddress;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("getIpInfo", ipInfo);

        return ipInfo;
    }

    /**
     * The SIM country is preferred and the default locale region is the fallback. The result is
     * the dialing prefix when the region is in the map, for example "us" becomes "US" and then
     * "1". An unmapped region such as "XK" is returned as the upper-cased code itself.
     */
    public String getCountryCode() {
        String countryCode = "";

        TelephonyManager telephonyManager = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = telephonyManager.getSimCountryIso();
        if (networkCountryIso.equals("")) {
            Log.d("getCountryCode", "Cannot find TELEPHONY and will use locale.");
            networkCountryIso = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language. Without it, a
        // Turkish locale would turn a dotted "i" into a different character.
        countryCode = networkCountryIso.toUpperCase(Locale.US);
        if (country_code.containsKey(countryCode)) {
            countryCode = country_code.get(countryCode);
        }
        Log.d("getCountryCode", countryCode);

        return countryCode;
    }

    /**
     * The first five digits of the subscriber ID are returned, which is the part that identifies
     * the home network. Null, empty or shorter IDs, and any exception (including a
     * SecurityException when the platform refuses access), give "Unknown ISP Info".
     */
    public String getIspInfo() {
        String ispInfo = "";

        TelephonyManager telephonyManager = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String simOperator = telephonyManager.getSubscriberId();
            if (simOperator == null || simOperator.equals("") || simOperator.length() < 5)
            {
                ispInfo = "Unknown ISP Info";
            }
            else {
                ispInfo = simOperator.substring(0, 5);
            }
            Log.d("getIspInfo", ispInfo);
        } catch (Exception e) {
            ispInfo = "Unknown ISP Info";
            e.printStackTrace();
        }
        return ispInfo;
    }

    /**
     * Joins the process names with ';' and drops the trailing separator, so ["a","b"] gives "a;b".
     * A null list, or a list containing only this app's process, gives an empty string.
     */
    public String getRunningProcess() {
        String processInfo = "";
        try {
            ActivityManager am = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null && processes.size() > 1) {  // >1 表示有其他进程，再进行 for 循环效率打一些。
                for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
                    processInfo += String.format("%s;", appProcess.processName);
                }
                if (processInfo.length() > 0) {
                    processInfo = processInfo.substring(0, processInfo.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processInfo;
    }

    public String getOsVersion() {
        String osVersion = Build.VERSION.RELEASE;
        Log.d("getOsVersion", osVersion);
        return osVersion;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, and an empty string if the lookup throws or returns
     * null. Callers therefore never receive null.
     */
    public String getUDID() {
        String uuid = "";
        try {
            uuid = Settings.Secure.getString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uuid != null) {
            Log.d("getUDID", uuid);
        }
        else
        {
            uuid = "";
        }
        return uuid;
    }

    /**
     * On failure with null or empty text, the copy is retried with a single space, which also
     * clears the previous clip. Any other failure is only printed. Native callers get no error
     * result either way.
     */
    public void setClipboardText(String text) {
        try {
            ClipData clip = ClipData.newPlainText("com.netease.@MESSIAH_ANDROID_CLIENT@", text);
            mClipboard.setPrimaryClip(clip);
        } catch(Exception e) {
            if (text == null || text.isEmpty())
            {
                try {
                    ClipData clip = ClipData.newPlainText("com.netease.@MESSIAH_ANDROID_CLIENT@", " ");
                    mClipboard.setPrimaryClip(clip);
                } catch(Exception e2) {
                    System.out.println(e2.getMessage());
                }
            }
            else
            {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Returns null when there is no clip, or when the first item has no plain text. Items that
     * carry only a URI or an intent therefore yield null, even though coerceToText could convert
     * them.
     */
    public String getClipboardText() {
        String text = null;
        if(mClipboard.hasPrimaryClip()) {
            ClipData clipData = mClipboard.getPrimaryClip();
            if(clipData != null)
            {
                ClipData.Item clipDataItem = clipData.getItemAt(0);
                if(clipDataItem != null)
                {
                    CharSequence itemData = clipDataItem.getText();
                    if (itemData != null)
                    {
                        text = clipDataItem.coerceToText(m_activity).toString();
                    }
                }

            }

        }

        return text;
    }

    /**
     * Counts only built-in, wired-headset, USB and BLE-headset inputs. For example, a phone with a
     * built-in mic and a telephony input returns 1. The strings assigned in the switch are used
     * only for logging.
     */
    public int getInputDeviceCount()
    {
        AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devicesInfo = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        int inputDeviceCount = 0;
        String logMsg = "";
        for(AudioDeviceInfo device:devicesInfo)
        {
              switch(device.getType())
              {
               case AudioDeviceInfo.TYPE_BLE_HEADSET:
                 logMsg = "BLE蓝牙耳机麦克风";
                 break;
                case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                 logMsg = "内置麦克风";
                 break;
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    logMsg = "USB麦克风";
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                 logMsg = "有线耳机麦克风";
                 break;
               // Inside the for loop, continue skips to the next device, so both the log line and
               // the count increment below are bypassed for other input types.
               default:
                 // other input types are not counted
                 Log.d("GET_DEVICES_INPUTS", "UNKNOWN");
                 continue;
             }
            Log.d("GET_DEVICES_INPUTS", logMsg);
            inputDeviceCount++;
        }
        return inputDeviceCount;
    }

    /**
     * getCallingPackage is non-null only when this activity was started for a result. Otherwise
     * the app's own package name is returned, so the result is never null.
     */
    public String getCallingPackageName() {
        String callingPackageName = m_activity.getCallingPackage();
        if (callingPackageName != null) {
            return callingPackageName;
        }
        return m_activity.getPackageName();
    }

    /**
     * Returns the installed label of the package, or null for a null or empty name, an unknown
     * package, or any other failure, including a label that is not a String.
     */
    public String getCallingApplicationName(String packageName) {
        try {
            if (packageName != null && !packageName.isEmpty()) {
                PackageManager packageManager = m_activity.getBaseContext().getPackageManager();
                return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,0));
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            System.out.println(e.getMessage());
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Produces "package@label". A null label is concatenated as the text "null", for example
     * "com.example@null".
     */
    public String getLaunchInfo() {
        String callingPackageName = getCallingPackageName();
        String callingApplicationName = getCallingApplicationName(callingPackageName);
        return callingPackageName + "@" + callingApplicationName;
    }

    /**
     * From Android P the platform cutout API decides on its own. Before P, three vendor probes are
     * tried in order, and the first one that reports true wins. Every probe's failure is logged
     * and treated as no notch.
     */
    public boolean hasNotchInScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = m_activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() != 0) {
                    return true;
                }
            }
            return false;
        }
        //google官方没有开放刘海屏api，只能采取这种方式判断
        boolean ret = false;
        // 华为判断是否是刘海屏
        try {
            // Loads a vendor utility class by name through the activity's class loader and invokes
            // its static hasNotchInScreen method. On devices without that class this ends in
            // ClassNotFoundException.
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtilClass = m_activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            ret = (Boolean) HwNotchSizeUtilClass.getMethod("hasNotchInScreen").invoke(HwNotchSizeUtilClass);
        } catch(ClassNotFoundException e) {
            Log.e("Messiah Platform",  "hasNotchInScreen ClassNotFoundException");
        } catch(NoSuchMethodException e) {
            Log.e("Messiah Platform",  "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Messiah Platform",  "hasNotchInScreen Exception");
        }

        if (ret)
            return ret;

        // 小米判断是否是刘海屏
        try {
            // Reads an integer system property through the hidden SystemProperties.getInt. A value
            // of 1 means a notch, and the default 0 covers devices where the property is unset.
            @SuppressLint("PrivateApi")
            Class HwNotchSizeUtilClass = Class.forName("android.os.SystemProperties");
            Method get = HwNotchSizeUtilClass.getDeclaredMethod("getInt", String.class, int.class);
            int result = (int) get.invoke(null, "ro.miui.notch", 0);
            ret = result == 1;
        } catch (ClassNotFoundException e) {
            Log.e("Messiah Platform",  "SystemProperties ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Messiah Platform",  "SystemProperties.getInt NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Messiah Platform",  "SystemProperties.getInt Exception");
        }

        if (ret)
            return ret;

        // flyme: 系统提供了判断方式，没有提供刘海屏尺寸
        try {
            // Reads a static boolean flag from a vendor configuration class. The result of this
            // last probe is returned even when it is false.
            @SuppressWarnings("rawtypes")
            Class HwNotchSizeUtilClass = Class.forName("flyme.config.FlymeFeature");
            Field field = HwNotchSizeUtilClass.getDeclaredField("IS_FRINGE_DEVICE");
            ret = (boolean)field.get(null);
        } catch (Exception e) {
            Log.e("Messiah Platform",  "get flyme.config.FlymeFeature Exception");
        }

        return ret;
    }

    /**
     * Looks up the framework's status_bar_height dimension by name. getIdentifier returns 0 when
     * it is not found, which leads to the 0 fallback.
     */
    public int getStatusBarHeight() {
        int resourceId = m_activity.getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            return m_activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Format: one "bound:left,top,right,bottom#" per cutout rectangle, followed by "safe
     * area:left,top,right,bottom". For example, a single top notch gives "bound:400,0,680,80#safe
     * area:0,80,0,0". The result is empty below Android P or when there is no cutout.
     */
    public String getDisplayCutout() {
        String displayCutout = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = m_activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                List<Rect> rects = cutout.getBoundingRects();
                StringBuilder stringBuilder = new StringBuilder();
                for (Rect rect : rects){
                    stringBuilder.append("bound:");
                    stringBuilder.append(rect.left);
                    stringBuilder.append(",");
                    stringBuilder.append(rect.top);
                    stringBuilder.append(",");
                    stringBuilder.append(rect.right);
                    stringBuilder.append(",");
                    stringBuilder.append(rect.bottom);
                    stringBuilder.append("#");
                }
                stringBuilder.append("safe area:");stringBuilder.append(cutout.getSafeInsetLeft());stringBuilder.append(",");
                stringBuilder.append(cutout.getSafeInsetTop());stringBuilder.append(",");
                stringBuilder.append(cutout.getSafeInsetRight());stringBuilder.append(",");
                stringBuilder.append(cutout.getSafeInsetBottom());
                displayCutout = stringBuilder.toString();
            }
        }

        return displayCutout;
    }

    /**
     * Only the left and right insets are filled in, and top and bottom stay 0. Below Android P, or
     * with no cutout, an all-zero Rect is returned.
     */
    public Rect getSafeInsetLeftRight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Rect safeInsetRect = new Rect();
            DisplayCutout cutout = m_activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout == null) {
                return safeInsetRect;
            }
            safeInsetRect.left = cutout.getSafeInsetLeft();
            safeInsetRect.right = cutout.getSafeInsetRight();
            return safeInsetRect;
        }
        else {
            return new Rect();
        }
    }

    /**
     * Returns the path of the APK this code was loaded from, as reported by the base context.
     */
    public String getPackageCodePath() {
        String packageCodePath = m_activity.getBaseContext().getPackageCodePath();
        return packageCodePath;
    }

    /**
     * Calls the hidden SystemProperties.get(String, String) by reflection. If the class or method
     * cannot be reached, or the call throws, defaultValue is returned.
     */
    public String getSystemProperty(String propName, String defaultValue) {
        String value = defaultValue;
        try {
            String CLASS = "android.os.SystemProperties";
            @SuppressWarnings("rawtypes")
            Class SystemPropertiesClass = Class.forName(CLASS);
            Method get = SystemPropertiesClass.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(null, propName, defaultValue));
        } catch (Exception e) {
            Log.e("Messiah Platform",  "getSystemProperty Exception");
        }
        return value;
    }

    public int getTaskId() {
        return m_activity.getTaskId();
    }

    /**
     * Converts one level of JSON into a Bundle, recursing for nested objects. A JSONException
     * stops the loop and returns the keys converted so far.
     */
    private Bundle convertJsonToBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();
        try
        {
            Iterator<String> iterator = json.keys();
            while(iterator.hasNext())
            {
                String key = (String) iterator.next();
                Object obj = json.get(key);
                // Dispatches on the runtime class name of each value. org.json produces Integer,
                // Long or Double for numbers, depending on their size and form, so each is stored
                // with the matching Bundle type.
                switch (obj.getClass().getSimpleName())
                {
                    case "String":
                        bundle.putString(key, (String) obj);
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, (Boolean) obj);
                        break;
                    case "Integer":
                        bundle.putInt(key, (int) obj);
                        break;
                    case "Long":
                        bundle.putLong(key, (long) obj);
                        break;
                    case "Double":
                        bundle.putDouble(key, (double) obj);
                        break;
                    case "Float":
                        bundle.putFloat(key, (float) obj);
                        break;
                    case "JSONObject":
                        bundle.putBundle(key, convertJsonToBundle((JSONObject)obj));
                        break;
                    // Arrays, JSONObject.NULL and other types are not converted. Their class name
                    // is stored as a string, so an array value becomes "JSONArray".
                    default:
                        bundle.putString(key, obj.getClass().getSimpleName());
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Sends a broadcast with the given action and extras built from a flat JSON object, with
     * nested objects as Bundles. Null or empty JSON sends the bare action.
     */
    public void sendBroadcast(String action, String paramsJSON) {
        try {
            Intent intent = new Intent(action);
            if (paramsJSON != null && paramsJSON.length() > 0)
            {
                try{
                    JSONObject params = new JSONObject(paramsJSON);

                    Iterator<String> iterator = params.keys();
                    while(iterator.hasNext())
                    {
                        String key = (String) iterator.next();
                        Object obj = params.get(key);
                        switch (obj.getClass().getSimpleName())
                        {
                            case "String":
                                intent.putExtra(key, (String) obj);
                                break;
                            case "Boolean":
                                intent.putExtra(key, (Boolean) obj);
                                break;
                            case "Integer":
                                intent.putExtra(key, (int) obj);
                                break;
                            case "Long":
                                intent.putExtra(key, (long) obj);
                                break;
                            case "Double":
                                intent.putExtra(key, (double) obj);
                                break;
                            case "Float":
                                intent.putExtra(key, (float) obj);
                                break;
                            case "JSONObject":
                                intent.putExtra(key, convertJsonToBundle((JSONObject)obj));
                                break;
                            default:
                                intent.putExtra(key, obj.getClass().getSimpleName());
                        }
                    }
                }
                catch (Throwable e) {
                    // A parse or conversion error is only logged. The broadcast below is still
                    // sent with whatever extras were added before the error.
                    Log.e("Messiah Platform", "sendBroadcast JSON: \"" + paramsJSON + "\"");
                }
            }
            // Uses the activity context, so any receiver registered for this action, including the
            // ones in this class, gets it. Failures are logged and not reported to the caller.
            m_activity.sendBroadcast(intent);
        } catch(Exception e) {
            Log.e("Messiah Platform",  "sendBroadcast Exception");
        }
    }

    /**
     * Invokes a static three-string callHost method on a class found by name, and returns its
     * result. If the class is absent, the call fails or the result is null, the caller gets an
     * empty string or null accordingly.
     */
    public String mumuCallHost(String command, String arg1, String arg2) {
        String result = "";
        try {
            String CLASS = "com.mumu.nemuinit.NemuInitManager";
            @SuppressWarnings("rawtypes")
            Class nemuInitManagerClass = Class.forName(CLASS);
            Method callHost = nemuInitManagerClass.getMethod("callHost", String.class, String.class, String.class);
            result = (String) (callHost.invoke(null, command, arg1, arg2));
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.e("Messiah Platform", "mumuCallHost ClassNotFoundException, e: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e("Messiah Platform", "mumuCallHost InvocationTargetException , e: " + e.toString());
        } catch (IllegalAccessException e) {
            Log.e("Messiah Platform", "mumuCallHost IllegalAccessException , e: " + e.toString());
        } catch (Exception e) {
            Log.e("Messiah Platform", "mumuCallHost Exception , e: " + e.toString());
        }
        return  result;
    }

    /**
     * Used only when a video is requested within 500 ms of the splash removal. It must run on the
     * UI thread, because it creates a Handler bound to the current thread's looper.
     */
    public class VideoLauncher implements Runnable {
        private String _videoPath;
        private int _scalemode;
        private int _controlmode;
        private int _audioIndex;

        public VideoLauncher(String videoPath, int videoScaleMode, int videoControlMode, int audioIndex) {
            _videoPath = videoPath;
            _scalemode = videoScaleMode;
            _controlmode = videoControlMode;
            _audioIndex = audioIndex;
        }

        @Override
        public void run() {
           // The Handler is created on the UI thread by runOnUiThread, so the VideoRunnable also
           // runs there, 500 ms after this post.
           new Handler().postDelayed(new VideoRunnable(_videoPath, _scalemode, _controlmode, _audioIndex), 500);
        }
    }

    /**
     * Builds the same VideoPlayer intent as the immediate path in playFullScreenVideo. The extras
     * must stay in step with that code.
     */
    public class VideoRunnable implements Runnable {
        private String _videoPath;

        private int _scalemode;
        private int _controlmode;
        private int _audioIndex;

        public VideoRunnable(String videoPath, int videoScaleMode, int videoControlMode, int audioIndex) {
            _videoPath = videoPath;
            _scalemode = videoScaleMode;
            _controlmode = videoControlMode;
            _audioIndex = audioIndex;
        }

        @Override
        public void run() {
            Intent intent = new Intent(m_activity, VideoPlayer.class);
            intent.putExtra("videoPath", _videoPath);
            intent.putExtra("videoScaleMode", _scalemode);
            intent.putExtra("videoControlMode", _controlmode);
            // A negative audio index leaves the soundIdx extra out entirely, the same as the
            // immediate path.
            if (_audioIndex >= 0)
                intent.putExtra("soundIdx", _audioIndex);
            m_activity.startActivity(intent);
        }
    }
}
