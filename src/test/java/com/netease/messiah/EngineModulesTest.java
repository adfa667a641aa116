/*
 * Tests the engine's Java modules under Robolectric, each after GameStart.start: the in-game web
 * view, text input, font bitmaps, push and local alarms, the background download service, live
 * video and voice chat, full-screen video, camera preview, and photo pick and crop. Each test
 * calls the Java entry point as the engine would. Robolectric shadows play the system's part
 * (dialogs, alarms, notifications, started activities and services, camera and image reader). Each
 * test then checks GameStart.last, the latest recorded engine call of a given name, idling the
 * main looper where the module posts its work.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.pushclient.PushManager;
import com.soundcloud.android.crop.Crop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineModulesTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewLoadsCallsBackAndCloses() throws Exception {
        GameStart.start();
        // The tag createWebView returns names this web view in every later call and in the
        // callbacks to the engine.
        int tag = MessiahWebView.createWebView("NewSpike/1.0");
        MessiahWebView.setJavascriptInterfaceScheme(tag, "game");
        MessiahWebView.setWebViewRect(tag, 0, 0, 800, 600);
        MessiahWebView.loadUrl(tag, "https://example.test/notice", false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The web view lives in a dialog, as the first child of its R.id.layout group.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(R.id.layout)).getChildAt(0);
        assertEquals("https://example.test/notice", shadowOf(webView).getLastLoadedUrl());
        // The string given to createWebView is added at the end of the web view's user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("NewSpike/1.0"));

        // The page finishes loading, then its script calls the game.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.test/notice");
        idle();
        // didFinishLoading carries the tag from createWebView and the finished URL.
        assertEquals("MessiahWebView.didFinishLoading(" + tag + ", https://example.test/notice)", GameStart.last("MessiahWebView.didFinishLoading"));
        JsObject bridge = (JsObject) shadowOf(webView).getJavascriptInterface("$CallbackInterface");
        // The bridge joins method and argument into one string, so close: and the JSON come back
        // as close:{...}.
        bridge.nativeCall("close:", "{\"reason\":\"done\"}");
        idle();
        assertEquals("MessiahWebView.onJsCallback(" + tag + ", close:{\"reason\":\"done\"})", GameStart.last("MessiahWebView.onJsCallback"));

        MessiahWebView.removeWebView(tag);
        idle();
        // Removing the web view dismisses its dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aWebViewOpenedAfterAClosedOneShows() throws Exception {
        GameStart.start();
        int first = MessiahWebView.createWebView("");
        MessiahWebView.setWebViewRect(first, 0, 0, 800, 600);
        // The first is removed before the second is created, so this shows a later web view is not
        // hidden by an earlier one's removal.
        MessiahWebView.removeWebView(first);
        int second = MessiahWebView.createWebView("");
        MessiahWebView.setWebViewRect(second, 0, 0, 800, 600);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MessiahWebView.removeWebView(second);
        idle();
    }

    @Test
    public void inputViewAndEditBoxHandTheirTextToTheEngine() throws Exception {
        GameStart.start();
        MessiahEditText editText = MessiahEditText.getInstance();
        editText.showInputView("", "name", 0, 0, 6, 4, 0, 0, 0, 0, 0, 0);
        idle();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edit_text);
        input.setText("Aurora");
        // Setting text reports it to the engine at once, with no idle.
        assertEquals("MessiahEditText.OnTextChanged(Aurora)", GameStart.last("MessiahEditText.OnTextChanged"));
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("MessiahEditText.OnInputFinish(Aurora)", GameStart.last("MessiahEditText.OnInputFinish"));
        // The next view takes its own length limit before its text.
        editText.showInputView("Aurora Borealis", "name", 0, 0, 16, 4, 0, 0, 0, 0, 0, 0);
        idle();
        // The 15 characters fit this view's limit of 16, where the earlier view's 6 would have cut
        // them.
        assertEquals("Aurora Borealis", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).getText().toString());

        // The edit box is laid over the game at the rectangle the engine gives.
        editText.showInputView("", "chat", 0, 1, 32, 4, 100, 600, 400, 40, 0, 0xFFFFFFFF);
        idle();
        ViewGroup layer = ShadowDialog.getLatestDialog().findViewById(R.id.layout);
        EditText box = (EditText) layer.getChildAt(0);
        box.setText("gg");
        // The send action finishes the input as done does, and the box is taken off its parent
        // afterwards.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals("MessiahEditText.OnInputFinish(gg)", GameStart.last("MessiahEditText.OnInputFinish"));
        assertEquals(null, box.getParent());
    }

    @Test
    public void fontDrawsTextIntoABitmapForTheEngine() throws Exception {
        GameStart.start();
        Font.getInstance().CreateTextBitmap("Victory", 32);
        String call = GameStart.last("Font.nativeInitBitmapDC");
        // The arguments are the text between the parentheses split at commas: for (0, 0, 0 inked)
        // they are 0, 0 and 0 inked, and the first two must be positive for real text.
        String[] args = call.substring(call.indexOf('(') + 1, call.indexOf(')')).split(", ");
        assertTrue(call, Integer.parseInt(args[0]) > 0 && Integer.parseInt(args[1]) > 0);
        // Empty text still calls the engine, with zeros.
        Font.getInstance().CreateTextBitmap("", 32);
        assertEquals("Font.nativeInitBitmapDC(0, 0, 0 inked)", GameStart.last("Font.nativeInitBitmapDC"));
    }

    @Test
    public void pushTokenAndALocalAlarmReachTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String token = PushManager.getToken();
        // The push token is reported to the engine during start.
        assertEquals("Push.NativeOnRegistered(true, " + token + ")", GameStart.last("Push.NativeOnRegistered"));
        assertEquals(token, Push.getPushDevId());

        assertTrue(Push.newAlarm("stamina", "Stamina full", "Come back and play", "{}"));
        assertTrue(Push.setOnceLater("stamina", 30));
        assertTrue(Push.startAlarm("stamina"));
        AlarmManager alarms = game.get().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The 30 is read as minutes: the alarm must fall within a minute of now plus 1,800,000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 30 * 60_000L) < 60_000L);

        // The alarm fires: the push receiver shows it, and tapping it brings the message to the game.
        alarm.operation.send();
        idle();
        NotificationManager notifications = game.get().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Stamina full", shown.extras.getString(Notification.EXTRA_TITLE));
        shown.contentIntent.send();
        // Tapping the notification starts an activity; its intent is handed to the game as a new
        // intent, which brings the message to the engine.
        game.newIntent(shadowOf(game.get()).getNextStartedActivity());
        assertTrue(GameStart.last("Push.NativeOnPushNotification").contains("\"title\":\"Stamina full\""));
    }

    @Test
    public void downloadKeepAliveServiceReportsToTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        MessiahNativeActivity.startBGDownloadKeepAlive("Downloads", "Downloading 3/10");
        idle();
        // After idle the start request is answered with action start, result true and an empty
        // reason.
        assertEquals("BGDL.OnBgDownloadKeepAliveCallback({\"action\":\"start\",\"result\":true,\"reason\":\"\"})", GameStart.last("BGDL.OnBgDownloadKeepAliveCallback"));

        Intent started = shadowOf(game.get()).getNextStartedService();
        // The service is built from the intent the game started, and startCommand(0, 1) gives no
        // flags and start id 1.
        BGDLService service = Robolectric.buildService(BGDLService.class, started).create().startCommand(0, 1).get();
        idle();
        assertTrue(BGDLService.isRunning());
        // The foreground notification shows the second string given to startBGDownloadKeepAlive.
        assertEquals("Downloading 3/10", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        MessiahNativeActivity.stopBGDownloadKeepAlive();
        idle();
        assertEquals("BGDL.OnBgDownloadKeepAliveCallback({\"action\":\"stop\",\"result\":true,\"reason\":\"\"})", GameStart.last("BGDL.OnBgDownloadKeepAliveCallback"));
    }

    @Test
    public void liveVideoAndVoiceChatRunOnTheirStandIns() throws Exception {
        GameStart.start();
        File video = File.createTempFile("intro", ".mp4");
        Files.write(video.toPath(), new byte[4096]);
        // The system property libgame.video names the file, and the 4096 in NativeOnGetSize is its
        // length.
        System.setProperty("libgame.video", video.getPath());
        CCLive live = CCLive.getInstance();
        // StartLiveWithLocalVideo returns 1 here, and so does StartLive below.
        assertEquals(1, live.StartLiveWithLocalVideo("intro.mp4", 7, false, false, true, ""));
        idle();
        assertTrue(GameStart.calls().contains("CCLive.NativeOnGetSize() = 4096"));
        assertTrue(live.UpdateFrame());
        live.StopLive();
        assertEquals("CCLive.NativeOnClose()", GameStart.last("CCLive.NativeOnClose"));

        String room = "https://live.example.test/room/5.flv";
        assertEquals(1, live.StartLive(room, "game", "5", "", "", "", 0L, 7, 0, false, false, true));
        idle();
        // OnVbrsUpdate gives the room URL twice.
        assertEquals("CCLive.OnVbrsUpdate(" + room + ", " + room + ")", GameStart.last("CCLive.OnVbrsUpdate"));
        assertTrue(GameStart.calls().contains("CCLive.OnNotify(android:prepare)"));
        live.StopLive();
        assertEquals(0, live.ControlLiveMsg("{\"say\":\"hi\"}", 12));
        // FetchMessage's first entry is the id, a colon and the message given to ControlLiveMsg.
        assertEquals("12:{\"say\":\"hi\"}", live.FetchMessage()[0]);

        CCChat chat = CCChat.getInstance();
        chat.InitCCVoiceEngineContext();
        assertEquals(0, chat.StartCCMini(true));
        assertEquals(0, chat.ControlMini("{\"op\":\"join\",\"room\":5}", 3));
        // ControlMini calls back with the command wrapped in a control event and its id 3;
        // GetJsonData then reports the started event with 0.
        assertEquals("CCChat.OnGetJsonDataCallback({\"event\":\"control\",\"cmd\":{\"op\":\"join\",\"room\":5}}, 3)", GameStart.last("CCChat.OnGetJsonDataCallback"));
        chat.GetJsonData();
        assertEquals("CCChat.OnGetJsonDataCallback({\"event\":\"started\"}, 0)", GameStart.last("CCChat.OnGetJsonDataCallback"));
    }

    @Test
    public void fullScreenVideoEndsBackInTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Platform.getInstance().playFullScreenVideo("/sdcard/intro.mp4", 0, 1, -1);
        Intent play = shadowOf(game.get()).getNextStartedActivity();
        // The player activity is built from the intent the game started, so it gets the path and
        // modes passed to playFullScreenVideo.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        // A touch skips the video when the control mode is 1.
        player.findViewById(player.getResources().getIdentifier("surfaceView1", "id", player.getPackageName()))
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("Platform.OnVideoPlayEnd(/sdcard/intro.mp4)", GameStart.last("Platform.OnVideoPlayEnd"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aVideoThatCannotBeOpenedEndsBackInTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Platform.getInstance().playFullScreenVideo("/sdcard/missing.mp4", 0, 0, -1);
        Intent play = shadowOf(game.get()).getNextStartedActivity();
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        // The window hands the player its surface, and the player opens the file.
        SurfaceView view = player.findViewById(player.getResources().getIdentifier("surfaceView1", "id", player.getPackageName()));
        // surfaceCreated is called by hand with the view's holder; no file lies at this path, and
        // the player still reports the end and finishes.
        player.surfaceCreated(view.getHolder());
        assertEquals("Platform.OnVideoPlayEnd(/sdcard/missing.mp4)", GameStart.last("Platform.OnVideoPlayEnd"));
        assertTrue(player.isFinishing());
    }

    @Test
    // The frame comes through the plain image reader's surface: native graphics' reader takes a canvas's RGBA only.
    @Config(shadows = {ShadowCameraImage.class, ShadowImageReader.class})
    public void cameraPreviewFramesReachTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        CameraManager cameras = game.get().getSystemService(CameraManager.class);
        // A back-facing camera with sensor orientation 90 is registered as camera 0 for the
        // Photographer to open.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(cameras).addCamera("0", back);

        Photographer.getInstance().start(false, 640, 480);
        idle();
        // The camera delivers a frame into the preview's image reader.
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Photographer.class, "mCameraLoader"), "mImageReader");
        Surface surface = reader.getSurface();
        // Locking and posting a canvas on the reader's surface delivers one frame to the reader
        // under these shadows.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
        // 460800 is 640 × 480 × 1.5, one and a half bytes per pixel of the 640 by 480 preview, and
        // 90 is the sensor orientation set above.
        assertEquals("Photographer.NativeOnPreviewFrame(460800 bytes, 640, 480, 90)", GameStart.last("Photographer.NativeOnPreviewFrame"));
    }

    @Test
    public void photoIsPickedCroppedAndHandedToTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        MessiahNativeActivity activity = game.get();
        Photo.getInstance().selectPhoto(1);
        // The player allows the photo permissions the game asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button of the choice dialog leads to the pick intent taken next.
        choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        // The gallery answers with a picture, the crop screen with its square part.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is the URI of a 300 by 200 PNG written to the cache.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the crop's output itself, a 200 by 200 JPEG, at the path the crop intent
        // asks for.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        String done = GameStart.last("Photo.OnGetPhotoPathCallback");
        // The engine gets a JPEG path under LocalData/capture_img with a numbered name, and the
        // 200 by 200 of the cropped picture.
        assertTrue(done, done.matches("Photo.OnGetPhotoPathCallback\\(.*/LocalData/capture_img/photo-\\d+\\.jpg, 200, 200\\)"));
    }

    @Test
    public void leavingTheCropScreenAnswersTheEngine() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        // A cancelled crop with no data still answers, with an empty path and 0 by 0.
        shadowOf(activity).callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_CANCELED, null);
        assertEquals("Photo.OnGetPhotoPathCallback(, 0, 0)", GameStart.last("Photo.OnGetPhotoPathCallback"));
    }
}
