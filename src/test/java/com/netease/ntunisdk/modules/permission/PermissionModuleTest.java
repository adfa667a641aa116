/*
 * Checks how permission requests are answered in the GM web page and in the permission module. The
 * first test runs a GM page's camera request through three outcomes: a refusal while the system
 * still asks, a permanent refusal, and a grant. It starts each request through the page's upload
 * link and answers it with onRequestPermissionsResult, using the request code Robolectric
 * recorded. The second test sends two requests through ModulesManager.extendFunc and collects the
 * module's answers in a callback. It checks that a request arriving while another is pending is
 * asked for separately.
 */
package com.netease.ntunisdk.modules.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {

    /**
     * The GM page's camera request (its upload asks for a photo): refused while the system still
     * asks, one retry with the page's text, then the refusal tip; refused for good, the settings;
     * granted, the answer reaches the page, which opens the camera.
     */
    @Test
    public void gmPageCameraRequestIsRetriedOnceOrLeadsToTheSettings() throws Exception {
        MessiahNativeActivity game = GameStart.start().get();
        String page = StandInServer.get().httpUrl() + "/web/gm.html";
        new GmBridge(game).openGMPage(page);
        // IS_HAS_START_UP is static, so it is cleared before the GM activity is built and set up.
        GmSettings.IS_HAS_START_UP = false;
        GMWebviewActivity gm = Robolectric.buildActivity(GMWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = gm.findViewById(com.netease.unisdk.gmbridgelib.R.id.web);
        // A true rationale means the system would still ask again, which is the case where one
        // retry is offered.
        shadowOf(gm.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        takePhotoForUpload(gm, web, page);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The request code comes from the last request Robolectric recorded, so the denial answers
        // the request that is actually pending.
        gm.onRequestPermissionsResult(shadowOf(gm).getLastRequestedPermission().requestCode, null, denied);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gm.getString(com.netease.unisdk.gmbridgelib.R.string.uni_gm_need_camera_permission), shadowOf(retry).getMessage().toString());
        // The retry dialog's positive button requests the permission again. Idling runs that
        // request, so the second denial answers it and leads to the refusal toast.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gm.onRequestPermissionsResult(shadowOf(gm).getLastRequestedPermission().requestCode, null, denied);
        assertEquals("Without this permission the feature cannot work.", ShadowToast.getTextOfLatestToast());

        // Refused for good: the settings.
        shadowOf(gm.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        takePhotoForUpload(gm, web, page);
        gm.onRequestPermissionsResult(shadowOf(gm).getLastRequestedPermission().requestCode, null, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go to Settings", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(gm).getNextStartedActivity().getAction());

        // Granted there: the next photo goes straight to the camera, which this device lacks.
        shadowOf(gm.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePhotoForUpload(gm, web, page);
        assertEquals(gm.getString(com.netease.unisdk.gmbridgelib.R.string.uni_gm_open_camera_fail_tip), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A request for the microphone comes while the system still asks for the camera: the camera's
     * answer is not taken for the microphone, which is asked for itself.
     */
    @Test
    public void aRequestThatComesWhileTheSystemAsksIsAskedItself() throws Exception {
        MessiahNativeActivity game = GameStart.start().get();
        ModulesManager modules = ModulesManager.getInst();
        modules.reInit(game);
        final List<String> answers = new ArrayList<>();
        // Each answer is recorded as permissionName=result, in order. A JSON error fails the test
        // from inside the callback.
        int id = modules.addModuleCallback("game", "permission", (source, module, data) -> {
            try {
                JSONObject answer = new JSONObject(data);
                answers.add(answer.getString("permissionName") + "=" + answer.getString("result"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        modules.extendFunc("game", "permission", "{\"methodId\":\"requestPermission\",\"permissionName\":\"" + Manifest.permission.CAMERA + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        modules.extendFunc("game", "permission", "{\"methodId\":\"requestPermission\",\"permissionName\":\"" + Manifest.permission.RECORD_AUDIO + "\"}");
        // The second request arrives while the camera request is still waiting for its answer.
        shadowOf(Looper.getMainLooper()).idle();

        GameStart.answerPermissions(game, PackageManager.PERMISSION_DENIED);
        // Only the camera has an answer after the first denial, which shows that the denial was
        // not also applied to the microphone.
        assertEquals("[" + Manifest.permission.CAMERA + "=-2]", answers.toString());
        // Right after the camera answer, the module makes its own system request for the
        // microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        GameStart.answerPermissions(game, PackageManager.PERMISSION_DENIED);
        assertEquals(Manifest.permission.RECORD_AUDIO + "=-2", answers.get(1));
        // ModulesManager is shared, so the callback is removed to keep it from collecting answers
        // in later tests.
        modules.removeModuleCallback(id);
    }

    /** The page's upload link, and the player picks the camera in the dialog it brings up. */
    private static void takePhotoForUpload(GMWebviewActivity gm, WebView web, String page) {
        // The upload URL, with its callback and url query parameters, is routed through the page's
        // WebViewClient, which opens the source choice dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "/csa/upload/image?callback=up&url=" + page);
        // Item 1 of that dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
