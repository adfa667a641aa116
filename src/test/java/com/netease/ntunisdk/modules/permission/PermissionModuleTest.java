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
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import standin.StandInServer;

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
        GmSettings.IS_HAS_START_UP = false;
        GMWebviewActivity gm = Robolectric.buildActivity(GMWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = gm.findViewById(com.netease.unisdk.gmbridgelib.R.id.web);
        shadowOf(gm.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        takePhotoForUpload(gm, web, page);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        gm.onRequestPermissionsResult(shadowOf(gm).getLastRequestedPermission().requestCode, null, denied);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gm.getString(com.netease.unisdk.gmbridgelib.R.string.uni_gm_need_camera_permission), shadowOf(retry).getMessage().toString());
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

    /** The page's upload link, and the player picks the camera in the dialog it brings up. */
    private static void takePhotoForUpload(GMWebviewActivity gm, WebView web, String page) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "/csa/upload/image?callback=up&url=" + page);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
