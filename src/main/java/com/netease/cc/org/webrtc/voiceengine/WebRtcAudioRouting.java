/*
 * Watches wired headset plugs, Bluetooth adapter and audio device changes, phone call state, app
 * background changes and the default network, forwards the relevant ones as numbered events to a
 * native object through nativeSendEvent, and picks loudspeaker or headset output. init starts a
 * looper thread whose initInThread creates the Handler used for delayed Bluetooth events and
 * registers the listeners; dispose unregisters them, then quits and joins that thread.
 * updateSpeaker reads the current devices from AudioManager each time and reruns after headset
 * plugs, delayed Bluetooth events and SCO changes. disableAudioRouting blocks native events and
 * SCO changes but not speaker updates.
 */
package com.netease.cc.org.webrtc.voiceengine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.netease.cc.org.webrtc.Logging;

import java.lang.ref.WeakReference;

public class WebRtcAudioRouting {
    public static final String TAG = "AudioRoute";
    /**
     * Read only inside initInThread, so it must be set before init's thread reaches that point;
     * when false no call state listener is registered and no EVENT_PHONE_CALL is ever sent.
     */
    public static boolean phoneStatePermission = true;

    /**
     * Event IDs passed unchanged as the eventID argument of nativeSendEvent.
     */
    private static final int EVENT_HEADSET_PLUGIN = 1;
    private static final int EVENT_BLUETOOTH_PLUGIN = 2;
    private static final int EVENT_BLUETOOTH_SCO_CHANGED = 3;
    private static final int EVENT_PHONE_CALL = 4;
    private static final int EVENT_GO_BACKGROUND = 5;

    /**
     * Used both as the arg sent with plug events and as the expected values of the headset plug
     * "state" extra.
     */
    private static final int OFF = 0;
    private static final int ON = 1;
    /**
     * Milliseconds a Bluetooth plug event waits on mEventHandler before it is sent and followed by
     * updateSpeaker.
     */
    private static final int BLUETOOTH_NOTIFY_DELAY = 800;

    /**
     * When false, sendEvent, the delayed runnables and updateBtSco skip their native or SCO work;
     * updateSpeaker still runs.
     */
    private boolean mRoutingEnabled = true;
    /**
     * Native handle passed back as the first argument of every nativeSendEvent call.
     */
    private long mNativeInstance = 0;
    /**
     * Held weakly so this object does not keep the Context alive; each init step and dispose skip
     * their Context work once it has been collected.
     */
    private WeakReference<Context> mContext;
    /**
     * Created on the routing thread in initInThread, so delayed runnables run on that thread;
     * while it is still null, sendEventDelay drops the event.
     */
    private Handler mEventHandler;
    private AudioRoutingThread mThread;

    /**
     * mNeedSco is the latest request from enableSco; mScoStarted records whether startBtSco ran
     * since the last stop.
     */
    private boolean mNeedSco = false;
    private boolean mScoStarted = false;
    private BluetoothAdapter mBTAdapter;
    private BluetoothHeadset mBTHeadset;
    private BluetoothProfile.ServiceListener mBTHeadsetListener;
    private BTHeadsetBroadcastReceiver mBTHeadsetReceiver;
    private CCHeadsetReceiver ccHeadsetReceiver;
    private final AudioManager audioManager;

    /**
     * Set after registration is attempted; dispose unregisters a receiver only while its flag is
     * true.
     */
    private boolean mIsHeadSetRegistered = false;
    private boolean mIsBTHeadSetRegistered = false;

    private AudioDeviceCallback audioDeviceCallback;
    private PhoneStateListener phonelistener = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;

    class CCHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent state) {
            if (Intent.ACTION_HEADSET_PLUG.equals(state.getAction())) {
                // A missing "state" extra defaults to 0 and so counts as an unplug; values other
                // than 0 and 1 are ignored.
                final int headsetState = state.getIntExtra("state", 0);
                if (headsetState == ON) {
                    Logging.d(TAG, "EVENT_HEADSET_PLUGIN, ON");
                    sendEvent(EVENT_HEADSET_PLUGIN, ON);
                    // Rerun after the event so a plugged wired headset turns the loudspeaker off
                    // and an unplug can turn it back on.
                    updateSpeaker();
                } else if (headsetState == OFF) {
                    Logging.d(TAG, "EVENT_HEADSET_PLUGIN, OFF");
                    sendEvent(EVENT_HEADSET_PLUGIN, OFF);
                    updateSpeaker();
                }
            }
        }
    }

    /**
     * Only the adapter turning off produces an event; connection changes are ignored, SCO updates
     * and adapter-on are only logged, and Bluetooth plug-in events come from the
     * AudioDeviceCallback instead.
     */
    private class BTHeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // connection changes are ignored here
            } else if (action.equals(
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // -99 stands in for an absent extra, so a missing state shows as -99 in the log.
                int state = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE, -99);
                int prevstate = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -99);
                Logging.d(TAG, "BT ACTION_SCO_AUDIO_STATE_UPDATED prev " + prevstate + ", new " + state);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -99);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logging.d(TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn off");
                        // Delayed rather than sent at once; the runnable also reruns updateSpeaker
                        // after sending.
                        sendEventDelay(EVENT_BLUETOOTH_PLUGIN, OFF, BLUETOOTH_NOTIFY_DELAY);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logging.d(TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn on");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class AudioRoutingThread extends Thread {
        /**
         * Volatile because run() writes it on the routing thread while joinThread reads it on the
         * caller's thread.
         */
        private volatile Looper mLooper;

        @Override
        public void run() {
            // Prepared before initInThread so the Handler created there binds to this thread's
            // looper.
            Looper.prepare();
            Logging.d(TAG, "AudioRoutingThread begin");
            initInThread();
            // Published only after initInThread returns, so joinThread keeps yielding until setup
            // has finished before it can quit the loop.
            mLooper = Looper.myLooper();
            Looper.loop();
            Logging.d(TAG, "AudioRoutingThread exit");
        }

        /**
         * Loops until the thread has ended: it yields while the looper is not yet published, then
         * quits it and joins; an InterruptedException from join is ignored and the loop quits and
         * joins again.
         */
        public void joinThread() {
            while (isAlive()) {
                try {
                    // quit the looper so that run() can return
                    Looper looper = mLooper;
                    if (looper == null) {
                        Thread.yield();
                        continue;
                    }
                    looper.quit();
                    join();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Construction
     */
    WebRtcAudioRouting(Context context, long nativeAudioManager) {
        mNativeInstance = nativeAudioManager;
        mContext = new WeakReference<Context>(context);
        // Fetched once here; updateSpeaker, the SCO methods and the device queries all use this
        // instance.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Listeners are registered asynchronously on the new thread, so they may not exist yet when
     * init returns.
     */
    public void init() {
        mThread = new AudioRoutingThread();
        mThread.start();
    }

    private void initInThread() {
        // Created first because the Bluetooth paths post delayed events through it; updateSpeaker
        // runs last so the first speaker choice reflects devices already present.
        mEventHandler = new Handler();

        initHeadSet();
        initBluetooth();
        initDeviceChangeCallBack();
        if (phoneStatePermission) {
            initPhoneStateListener();
        }
        initBackgroundListener();
        initNetworkListener();
        updateSpeaker();
    }

    /**
     * Each unregister is wrapped in its own try so one failure does not stop the rest; the routing
     * thread is joined only after every listener is removed.
     */
    public void dispose() {
        Logging.d(TAG, "AudioRouting dispose");
        if (mBTAdapter != null) {
            mBTAdapter = null;
        }

        if (mBTHeadsetListener != null) {
            mBTHeadsetListener = null;
        }

        Context context = mContext.get();
        if (context != null) {
            if (ccHeadsetReceiver != null && mIsHeadSetRegistered) {
                try {
                    context.unregisterReceiver(ccHeadsetReceiver);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterReceiver ccHeadsetReceiver" + e.getMessage());
                }
                mIsHeadSetRegistered = false;
            }
            if (mBTHeadsetReceiver != null && mIsBTHeadSetRegistered) {
                try {
                    context.unregisterReceiver(mBTHeadsetReceiver);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterReceiver mBTHeadsetReceiver" + e.getMessage());
                }
                mIsBTHeadSetRegistered = false;
            }
            if (phonelistener != null) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to stop listening phone state " + e);
                }
                phonelistener = null;
            }
            if (networkCallback != null) {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterNetworkCallback " + e);
                }
                networkCallback = null;
            }
            // Clears the routing object set by initBackgroundListener.
            WebRtcAudioInitializer.getInstance(context).setRouting(null);
        }
        // Done outside the Context check because the device callback was registered on
        // audioManager, not on the Context.
        if (audioDeviceCallback != null && audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        ccHeadsetReceiver = null;
        mBTHeadsetReceiver = null;
        if (mThread != null) {
            // Looper.quit discards queued messages, so delayed Bluetooth events still pending are
            // dropped and never reach native code.
            mThread.joinThread();
        }
    }

    /**
     * Called directly on whatever thread delivers the broadcast or callback, not through
     * mEventHandler.
     */
    private void sendEvent(int event, int arg) {
        Logging.d(TAG, "sendEvent:" + event + " arg:" + arg);
        if (mRoutingEnabled) {
            nativeSendEvent(mNativeInstance, event, arg);
        }
    }

    /**
     * mRoutingEnabled is checked when the runnable runs, not when it is posted. Example: a
     * Bluetooth device removed reaches native code as event 2 with arg 0 after 800 ms, followed by
     * updateSpeaker.
     */
    private void sendEventDelay(final int event, final int arg, final int millis) {
        Logging.d(TAG, "sendEventDelay:" + event + " arg:" + arg + " millis:" + millis);
        if (mEventHandler != null) {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRoutingEnabled) {
                        nativeSendEvent(mNativeInstance, event, arg);
                    }
                    if (event == EVENT_BLUETOOTH_PLUGIN) {
                        updateSpeaker();
                    }
                }
            }, millis);
        }
    }

    private boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first element of each device array is inspected, so a batch whose first device is
     * not Bluetooth sends no event.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initDeviceChangeCallBack() {
        // AudioDeviceCallback needs API level M (23) or later.
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (addedDevices.length > 0) {
                    AudioDeviceInfo addedDevice = addedDevices[0];
                    if (addedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || addedDevice.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || addedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        Logging.d(TAG, "BT Device Added: "
                                + addedDevice.getProductName() + ", Type: " + addedDevice.getType());
                        sendEventDelay(EVENT_BLUETOOTH_PLUGIN, ON, BLUETOOTH_NOTIFY_DELAY);
                    }
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (removedDevices.length > 0) {
                    AudioDeviceInfo removedDevice = removedDevices[0];
                    if (removedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || removedDevice.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || removedDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        Logging.d(TAG, "BT Device Removed: "
                                + removedDevice.getProductName() + ", Type: " + removedDevice.getType());
                        sendEventDelay(EVENT_BLUETOOTH_PLUGIN, OFF, BLUETOOTH_NOTIFY_DELAY);
                    }
                }
            }
        };
        // A null handler means the callbacks are delivered on the main looper.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    }

    /**
     * The service listener only keeps mBTHeadset current; without the BLUETOOTH permission the
     * receiver is never created or registered and the adapter is never fetched.
     */
    private void initBluetooth() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        if (mBTHeadsetListener != null) {
            Logging.d(TAG, "Bluetooth service Listener already been initialized");
        } else {
            try {
                mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                        Logging.d(TAG, "onServiceDisconnected " + profile + " =? headset(1)");
                        if (profile == BluetoothProfile.HEADSET) {
                            mBTHeadset = null;
                        }
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        Logging.d(TAG, "onServiceConnected " + profile + " =? headset(1)");
                        if (profile == BluetoothProfile.HEADSET) {
                            mBTHeadset = (BluetoothHeadset) proxy;
                        }
                    }
                };
            } catch (Exception e) {
                Logging.d(TAG, "initialize failed: unable to create BluetoothProfile.ServiceListener, err=" + e.getMessage());
            }
        }

        if (!hasPermission(context, android.Manifest.permission.BLUETOOTH)) {
            Logging.w(TAG, "lacks BLUETOOTH permission");
            return;
        }

        try {
            mBTHeadsetReceiver = new BTHeadsetBroadcastReceiver();
        } catch (Exception e) {
            Logging.d(TAG, "unable to create BluetoothHeadsetBroadcastReceiver, err:" + e.getMessage());
        }

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returning here leaves the receiver unregistered with its flag false, so dispose skips
        // it.
        if (mBTAdapter == null || mBTHeadsetListener == null) {
            Logging.d(TAG, "initialize: failed to get bluetooth adapter!!");
            return;
        }

        try {
            mBTAdapter.getProfileProxy(context, mBTHeadsetListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {
            Logging.d(TAG, "mBTAdapter.getProfileProxy err:" + e.getMessage());
        }

        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // ACTION_AUDIO_STATE_CHANGED is subscribed to, but the receiver has no branch for it.
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            context.registerReceiver(mBTHeadsetReceiver, filter);
        } catch (Exception e) {
            Logging.d(TAG, "registerReceiver mBTHeadsetReceiver error: " + e);
        }
        mIsBTHeadSetRegistered = true;
    }

    private void initPhoneStateListener() {
        Context context = mContext.get();
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any nonzero state (ringing or off-hook) marks the phone as busy for track and
            // record; idle (0) clears it, and the raw state goes to native code as the event arg.
            phonelistener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    Logging.d(TAG, "onCallStateChanged " + state);
                    WebRtcAudioTrack.setPhoneState((state != 0));
                    WebRtcAudioRecord.setPhoneState((state != 0));
                    sendEvent(EVENT_PHONE_CALL, state);
                    super.onCallStateChanged(state, incomingNumber);
                }

                protected void finalize() throws Throwable {
                    Logging.d(TAG, "PhoneStateListener finalize");
                    super.finalize();
                }
            };
            // Reads the state before listening so a call already in progress is reported; example:
            // starting during a call yields OFFHOOK (2), sets both flags and sends event 4 with
            // arg 2.
            int preState = 0;
            try {
                preState = telephonyManager.getCallState();
                if (preState == TelephonyManager.CALL_STATE_RINGING || preState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Logging.d(TAG, "onCallStateInitialized " + preState);
                    WebRtcAudioTrack.setPhoneState(true);
                    WebRtcAudioRecord.setPhoneState(true);
                    sendEvent(EVENT_PHONE_CALL, preState);
                }
            } catch (Exception e) {
                Logging.d(TAG, "initialize phone state error " + e);
            }
            try {
                telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                Logging.d(TAG, "listen phone state error " + e);
            }
        }
    }

    /**
     * Because ACTION_HEADSET_PLUG is a sticky broadcast, registering normally delivers the current
     * plug state at once, reporting a headset connected before startup.
     */
    private void initHeadSet() {
        if (ccHeadsetReceiver == null) {
            ccHeadsetReceiver = new CCHeadsetReceiver();
        }

        Context context = mContext.get();
        if (context != null) {
            try {
                context.registerReceiver(ccHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            } catch (Exception e) {
                Logging.d(TAG, "registerReceiver ccHeadsetReceiver error: " + e);
            }
            mIsHeadSetRegistered = true;
        }
    }

    /**
     * Forwards status unchanged as the arg of EVENT_GO_BACKGROUND.
     */
    public void onBackgroundChange(int status) {
        Logging.d(TAG, "onBackgroundChange status " + status);
        sendEvent(EVENT_GO_BACKGROUND, status);
    }

    private void initBackgroundListener() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        WebRtcAudioInitializer.getInstance(context).setRouting(this);
    }

    /**
     * Needs API level N for registerDefaultNetworkCallback plus the network state permission; the
     * callbacks only log the transport and send no events.
     */
    private void initNetworkListener() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (!WebRtcAudioUtils.hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            return;
        }

        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                    if (null != nc) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            Logging.d(TAG, "network onAvailable cellular");
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            Logging.d(TAG, "network onAvailable wifi");
                        } else {
                            Logging.d(TAG, "network onAvailable other");
                        }
                    } else {
                        Logging.d(TAG, "network onAvailable");
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Capabilities of a lost network may already be unavailable, which falls
                    // through to the plain log line.
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                    if (null != nc) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            Logging.d(TAG, "network onLost cellular");
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            Logging.d(TAG, "network onLost wifi");
                        } else {
                            Logging.d(TAG, "network onLost other");
                        }
                    } else {
                        Logging.d(TAG, "network onLost");
                    }
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            Logging.d(TAG, "initNetworkListener addObserver error: " + e);
        }
    }


    /**
     * UpdateSpeaker &Sco region.
     */
    private void updateSpeaker() {
        // Priority is wired headset, then a SCO device when SCO is requested, then A2DP or BLE
        // output. Example: SCO output present, mNeedSco false and no A2DP gives speaker on; the
        // same with mNeedSco true gives speaker off.
        boolean needTurnOff = false;
        if (wiredHeadsetPlugged()) {
            needTurnOff = true;
        } else if (mNeedSco && btHeadsetPlugged()) {
            needTurnOff = true;
        } else if (btA2DPPlugged()){
            needTurnOff = true;
        }
        boolean isOn = !needTurnOff;
        Logging.d(TAG, "setSpeakerOn " + isOn);
        audioManager.setSpeakerphoneOn(isOn);
    }

    /**
     * 开启或关闭蓝牙SCO
     *
     * @param needSco true - 开启SCO; false - 关闭SCO
     */
    public void enableSco(boolean needSco) {
        // SCO is started or stopped first so the speaker choice that follows sees the new
        // mNeedSco.
        mNeedSco = needSco;
        updateBtSco();
        updateSpeaker();
    }

    /**
     * The request is still stored in mNeedSco when routing is disabled; only the system SCO change
     * is skipped.
     */
    private void updateBtSco() {
        if (!mRoutingEnabled) {
            return;
        }
        if (mNeedSco) {
            startBtSco();
        } else {
            stopBtSco();
        }
    }

    /**
     * Marks SCO as started so a later stopBtSco will undo it.
     */
    private void startBtSco() {
        mScoStarted = true;
        Logging.d(TAG, "startBtSco");
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
    }

    /**
     * Does nothing unless startBtSco ran since the last stop, so enableSco(false) without an
     * earlier true leaves the system SCO state untouched.
     */
    private void stopBtSco() {
        Logging.d(TAG, "stopBtSco");
        if (!mScoStarted) {
            return;
        }
        mScoStarted = false;
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public void disableAudioRouting(final boolean disable) {
        // true stops native events and SCO changes; false allows them again.
        mRoutingEnabled = !disable;
    }

    /**
     * 判断耳机状态
     */
    public boolean btHeadsetPlugged() {
        return getBtConnectState(BluetoothProfile.HEADSET);
    }

    /**
     * Also true when a BLE headset output is present, per getBtConnectState.
     */
    public boolean btA2DPPlugged() {
        return getBtConnectState(BluetoothProfile.A2DP);
    }

    /**
     * A2DP matches A2DP and BLE headset outputs; HEADSET matches SCO outputs only. Other profile
     * values always return false, as does every profile below API level M (23), which lacks
     * getDevices.
     */
    private boolean getBtConnectState(int type) {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean btConnectState = false;
        // Scans current output devices and stops at the first match.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {

            if (type == BluetoothProfile.A2DP && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {

                btConnectState = true;
                break;
            }

            if (type == BluetoothProfile.HEADSET && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                btConnectState = true;
                break;
            }
        }

        return btConnectState;
    }

    public boolean wiredHeadsetPlugged(){
        // Without an AudioManager this reports no wired headset.
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    private native void nativeCallStateChanged(int state);

    /**
     * Receives the handle stored at construction, one of the EVENT_ IDs and its arg.
     */
    private native void nativeSendEvent(long nativeAudioManager, int eventID, int arg);
}
