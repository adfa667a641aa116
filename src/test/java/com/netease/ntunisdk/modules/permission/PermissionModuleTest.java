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
    public void requestShowsItsTextsAndTheGrantOrDenialComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager manager = ModulesManager.getInst();
        manager.reInit(activity);
        final List<String> answers = new ArrayList<>();
        int id = manager.addModuleCallback("UniSDK Calendar", "permission", (source, module, data) -> answers.add(data));

        // The calendar plug-in's request: an explaining dialog first, then the system's.
        JSONObject request = new JSONObject()
                .put("methodId", "requestPermission")
                .put("permissionName", "android.permission.READ_CALENDAR,android.permission.WRITE_CALENDAR")
                .put("firstText", "为了进行日历日程添加，请授予日历的权限。")
                .put("refuseTip", "由于缺少权限，功能无法正常运行。")
                .put("showDialog", true);
        manager.extendFunc("UniSDK Calendar", "permission", request.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了进行日历日程添加，请授予日历的权限。", shadowOf(dialog).getMessage().toString());
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The system grants the first and the user refuses the second for good.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[android.permission.READ_CALENDAR, android.permission.WRITE_CALENDAR]",
                java.util.Arrays.toString(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        manager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("由于缺少权限，功能无法正常运行。", ShadowToast.getTextOfLatestToast());
        JSONObject answer = new JSONObject(answers.get(0));
        assertEquals(0, answer.getInt("respCode"));
        assertEquals("0,-2", answer.getString("result"));

        // Asked again without a dialog, the user grants it.
        manager.extendFunc("UniSDK Calendar", "permission", request.put("showDialog", false).put("extra", "again").toString());
        asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        manager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        answer = new JSONObject(answers.get(1));
        assertEquals("0,0", answer.getString("result"));
        assertEquals("again", answer.getString("extra"));

        manager.removeModuleCallback(id);
        manager.extendFunc("UniSDK Calendar", "permission", request.toString());
        assertEquals(2, answers.size());
    }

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
