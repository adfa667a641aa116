package com.netease.ntunisdk.modules.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {

    @Test
    public void deniedRequestsAreRetriedOnceOrLeadToTheSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager manager = ModulesManager.getInst();
        manager.reInit(activity);
        final List<String> answers = new ArrayList<>();
        int id = manager.addModuleCallback("gmbridgeGeneral", "permission", (source, module, data) -> answers.add(data));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        // Refused while the system still asks: one retry with its own text, then the refusal tip.
        JSONObject request = new JSONObject().put("methodId", "requestPermission").put("permissionName", Manifest.permission.CAMERA)
                .put("retryText", "The camera takes the photo.").put("shouldRetry", "true");
        manager.extendFunc("gmbridgeGeneral", "permission", request.toString());
        int[] denied = {PackageManager.PERMISSION_DENIED};
        manager.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, denied);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera takes the photo.", shadowOf(retry).getMessage().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        manager.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, denied);
        assertEquals("Without this permission the feature cannot work.", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", new JSONObject(answers.get(0)).getString("result"));

        // Refused for good: the settings, and the grant made there is the answer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        manager.extendFunc("gmbridgeGeneral", "permission", request.put("gotoSetting", true).put("shouldRetry", false).toString());
        manager.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go to Settings", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, answers.size());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manager.onResume();
        assertEquals("0", new JSONObject(answers.get(1)).getString("result"));
        manager.removeModuleCallback(id);
    }
}
