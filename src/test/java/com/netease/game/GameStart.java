/*
 * Helpers that start MessiahNativeActivity under Robolectric the way a fresh process would, with
 * the SDK's server props pointed at StandInServer, and then drive the game and read back what it
 * did. start() resets static singletons, prepares external storage and content providers, adds an
 * accelerometer, and builds the activity after SdkMgr.init so the props exist before onCreate. It
 * then idles the main looper past the logo delay. The other helpers follow started screens, click
 * views by their text, answer permission requests, and read the engine calls recorded in the
 * shared NativeRecorder since start(), counted from mark. Call start() first so that calls(),
 * last() and lastExtendFunc() hold only this test's calls.
 */
package com.netease.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import nativestub.NativeRecorder;
import standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the game as Android does, with the engine stand-in and the local stand-in server, on a
 * device with an accelerometer whose shared folders lie in its mounted external storage.
 */
public final class GameStart {
    /** One external storage for all tests, as FileProvider keeps the roots it saw first. */
    private static Path storage = null;
    /** How many engine calls other tests had recorded when this game started; the recorder is shared. */
    private static int mark = 0;

    private GameStart() {
    }

    /**
     * The stand-in server, with the plug-ins' server props of this channel frame (which the game's
     * config would give) and, unless the test wrote its own, the canary override file pointed at it.
     */
    public static StandInServer standIn(GamerInterface inst) throws Exception {
        // Every plug-in URL prop points at the same server; the canary file is written only when
        // absent, so a test that wrote its own beforehand keeps it.
        StandInServer server = StandInServer.get();
        inst.setPropStr("ORDER_ASSISTANT_CONFIG_URL", server.httpUrl());
        inst.setPropStr("DOMAIN", server.httpUrl());
        inst.setPropStr("SDC_DEVICE_INFO_URL", server.httpUrl() + "/sdc");
        inst.setPropStr("FALLBACK_LIST_URL", server.httpUrl() + "/fallback/game.list");
        File canary = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "UNISDK_CANARY_CONTROL");
        if (!canary.exists()) {
            try (FileWriter out = new FileWriter(canary)) {
                // The file holds JSON with a single host field, the server's HTTPS address.
                out.write("{\"host\":\"" + server.httpsAddress() + "\"}");
            }
        }
        return server;
    }

    /**
     * The device's storage, then the app's content providers, which Android creates at the app's start
     * (Robolectric at a first query): FileProvider keeps the roots it sees first.
     */
    public static void providers() throws Exception {
        // Created on the first call only and reused afterwards; each call still sets the shadow
        // environment to it again.
        if (storage == null) {
            storage = Files.createTempDirectory("device-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // Acquiring and closing a client for each declared provider makes Robolectric create it
        // now; when an entry lists several authorities separated by semicolons, only the first is
        // used.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
        // The Facebook library, which its provider has started, talks to the stand-in server (graph.standin.test: the hosts file).
        FacebookSdk.setFacebookDomain("standin.test:" + StandInServer.get().httpsAddress().split(":")[1]);
    }

    public static ActivityController<MessiahNativeActivity> start() throws Exception {
        // Records how many calls earlier tests left in the shared recorder, so calls() starts
        // after them.
        mark = NativeRecorder.calls().size();
        // A new process, whose clock starts anew: the account SDK's state, kept guest, device and login store (the signed-in account, kept in memory)
        // reads the new app data, its buttons' last click is none and no account screen of the old one is open.
        for (String[] kept : new String[][]{{"SdkContext", "instance"}, {"LoginManager2", "sInstance"}, {"RecordStore", "instance"}, {"SettingsStore", "instance"},
                {"UiUtils$DebouncedClickListener", "lastClickTime"}, {"CallGuard", "screen"},
                {"SessionManager", "instance"}, {"UserSession", "instance"}, {"DeviceStore", "instance"}}) {
            // Each pair names a class under com.netease.mpay.oversea and one of its static fields;
            // clearing it makes the next use build fresh state.
            Field field = Class.forName("com.netease.mpay.oversea." + kept[0]).getDeclaredField(kept[1]);
            field.setAccessible(true);
            // A long field goes to 0, a WeakReference field to an empty reference, and anything
            // else to null; setting null on another primitive type would throw
            // IllegalArgumentException.
            field.set(null, field.getType() == long.class ? (Object) 0L
                    : field.getType() == java.lang.ref.WeakReference.class ? new java.lang.ref.WeakReference<>(null) : null);
        }
        // Runs before the activity is built, so FileProvider sees this storage as its root.
        providers();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added only when missing, so repeated starts in one JVM never register a
        // second accelerometer.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // The app opts in to back callbacks (android:enableOnBackInvokedCallback), which aapt 1, knowing attributes
        // up to API 29 only, cannot write into the manifest.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // buildActivity only creates the instance; onCreate does not run until setup().
        ActivityController<MessiahNativeActivity> game = Robolectric.buildActivity(MessiahNativeActivity.class);
        // The activity's channel frame, made before its onCreate (which keeps it) to take the props.
        SdkMgr.init(game.get());
        // The props land on the frame SdkMgr.getInst returns, the one just made for this activity.
        standIn(SdkMgr.getInst());
        // setup() runs create, start, post-create, resume and visible in order.
        game.setup();
        // The channel shows its logo for two seconds before it tells the engine it is initialized.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return game;
    }

    /** Runs the main looper while background work (requests to the stand-in server) comes back, about two seconds. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of idle plus a 100 ms sleep give background threads time to post their
        // results; the final idle runs whatever arrived during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen that from started last, started as Android does; once it has settled and finished, its result
     * goes back to from.
     */
    public static Activity screen(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent; if nothing was started it returns null and
        // the next line fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The screen class is loaded from the intent's component name and built with the same
        // intent, so it sees every extra the caller put.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        // A screen that finished while starting already holds its result, which is delivered to
        // from at once; a screen still open is left to the caller.
        if (screen.isFinishing()) {
            shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            settle();
        }
        return screen;
    }

    /** The engine's login() with the LOGIN_TYPE (and AUTH_CHANNEL, if given) props, its screens followed; the UIN it reached. */
    public static String login(Activity game, int type, String channel) throws Exception {
        // The props are set before login() so the channel finds them when it starts the login.
        Channel.getInstance().setPropInt("LOGIN_TYPE", type);
        if (channel != null) {
            Channel.getInstance().setPropStr("AUTH_CHANNEL", channel);
        }
        Channel.getInstance().login();
        settle();
        follow(game);
        return Channel.getInstance().getPropStr("UIN");
    }

    /** The channel list that the engine's login() opens, where the player picks the guest channel; the game. */
    public static Activity guest(Activity game) throws Exception {
        Channel.getInstance().login();
        settle();
        // The channel list is the screen login() started from the game; clicking Guest starts the
        // next screen from that list.
        Activity channels = screen(game);
        click(channels, "Guest");
        screen(channels);
        // The login must have reported success with detail 0.
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", last("Channel.NativeOnLoginDoneWithDetail"));
        return game;
    }

    /**
     * Follows the screens as Android does, the game first and the screens open on it after: the screen on top starts
     * the next one; where it asks for storage the user confirms and grants it; a screen that finishes hands its result
     * to the one below (the account screens are started for a result with their launch type as the request code,
     * as Robolectric's receiveResult does not tell their intents apart). The top screen, which waits for the user,
     * or the game.
     */
    public static Activity follow(Activity... open) throws Exception {
        // The stack starts as given, bottom first; the loop ends only when the top screen neither
        // finished nor started anything new.
        List<Activity> stack = new ArrayList<>(Arrays.asList(open));
        while (true) {
            Activity top = stack.get(stack.size() - 1);
            // This is a peek rather than a get, because screen() consumes the intent itself when
            // the branch below follows it.
            Intent next = shadowOf(top).peekNextStartedActivity();
            // The bottom entry is never popped, so the game stays even if it is finishing.
            if (stack.size() > 1 && top.isFinishing()) {
                stack.remove(top);
                // The request code is the finished screen's launch_type extra, or -1 when the
                // extra is absent.
                shadowOf(stack.get(stack.size() - 1)).callOnActivityResult(top.getIntent().getIntExtra("launch_type", -1),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                settle();
            } else if (next != null && next.getComponent() != null) {
                Activity screen = screen(top);
                // A screen that finished at once already handed its result back inside screen(),
                // so it is not pushed.
                if (!screen.isFinishing()) {
                    stack.add(screen);
                    AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
                    // Only a screen started with a permission extra that is showing a dialog gets
                    // the positive click and then a granted answer to its last permission request.
                    if (screen.getIntent().hasExtra("permission") && asked != null && asked.isShowing()) {
                        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        settle();
                        answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
                        settle();
                    }
                }
            } else {
                return top;
            }
        }
    }

    /** Clicks the control that shows text (or the view holding it), on the screen's window. */
    public static void click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        // Climbs parents until it reaches a clickable view; it fails if the text is not shown
        // (find returns null) or if no ancestor below the window root is clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The web view under v, or null. */
    public static WebView webView(View v) {
        // Depth-first with the children searched before v itself, so the first web view found in
        // child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    /** The shown text view under v that reads text, or null. */
    public static View find(View v, String text) {
        // contentEquals compares characters, so styling spans on the view's text do not matter; a
        // matching view that is not shown is passed over.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The engine calls since the game started. */
    public static List<String> calls() {
        List<String> calls = NativeRecorder.calls();
        // Each call takes a fresh view from mark to the current end, so polling callers such as
        // awaitFinish see calls recorded since their previous poll.
        return calls.subList(mark, calls.size());
    }

    /** The last engine call since the game started whose text starts with prefix, or null. */
    public static String last(String prefix) {
        List<String> calls = calls();
        // Scans backwards so the newest matching call wins.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(prefix)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /** What the last Channel.NativeOnExtendFunc call whose JSON starts with prefix handed the engine, or null. */
    public static JSONObject lastExtendFunc(String prefix) throws JSONException {
        String call = last("Channel.NativeOnExtendFunc(" + prefix);
        // The JSON is the text between the first '(' and the last character, which is taken to be
        // the closing parenthesis.
        return call == null ? null : new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    /** The system's answer to the game's last permission request, handed in through the activity as Android does. */
    public static void answerPermissions(Activity game, int... results) {
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // The names and results go into the extras Activity reads for a permission answer; results
        // must line up with the requested names in order.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who string routes this to the activity's permission
        // handler instead of onActivityResult, and the idle then runs whatever that handler
        // posted.
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last line logged under tag, or "" when there is none. */
    public static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // When the tag has entries, the result is the msg of the newest one.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
