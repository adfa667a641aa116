/*
 * Serves requestPermission calls asynchronously. extendFunc validates a request, records it as
 * pending and continues on the UI thread, always returning "" while the real answer goes out later
 * through callback. A request moves from an optional explaining dialog to the system prompt, then
 * to at most one retry dialog, a trip to the settings page or the final answer; pending and asking
 * carry it across the separate system and lifecycle callbacks. Only one request is open and one
 * system prompt shown at a time, so a request arriving during a prompt waits for that prompt's
 * result before asking.
 */
package com.netease.ntunisdk.modules.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.ntunisdk.modules.base.ModuleBase;
import com.netease.ntunisdk.modules.base.utils.LogModule;
import com.netease.ntunisdk.modules.permission.utils.PermissionTextUtils;

import org.json.JSONObject;

/**
 * The "permission" module: methodId requestPermission asks for the comma-separated
 * permissionName, optionally after an explaining dialog (showDialog, firstText, firstTwoBtn,
 * positiveText, negativeText), asks again after a denial (shouldRetry, retryText), leads to the
 * app settings after a final denial (gotoSetting, gotoSettingReason) or shows refuseTip. The answer
 * goes to the callbacks of the request's source: {"methodId":"requestPermission", "respCode",
 * "respMsg", "permissionName", "result", "extra"}, where result holds one code per permission,
 * comma-separated: 0 granted, -1 denied, -2 denied and not to be asked again.
 */
public class PermissionModule extends ModuleBase {

    private static final String TAG = "Permission";
    /**
     * onRequestPermissionsResult ignores every other request code, so results of other prompts in
     * the same activity pass through untouched.
     */
    private static final int REQUEST_CODE = 0x7E01;

    /**
     * Sent as respCode; only RESP_OK answers carry a result string.
     */
    private static final int RESP_OK = 0;
    private static final int RESP_PARAMS_ERROR = 1;
    private static final int RESP_NO_ACTIVITY = 2;

    /** The request being served; null when none. */
    private Request pending;

    /** The request whose system prompt is showing; null when none. */
    private Request asking;

    /**
     * Per-request state: asked lets a later denial without rationale count as -2, retried allows a
     * single retry dialog, and inSettings makes onResume finish the request.
     */
    private static final class Request {
        String source;
        JSONObject params;
        String[] permissions;
        Activity activity;
        boolean asked;
        boolean retried;
        boolean inSettings;
    }

    public PermissionModule() {
        super("permission");
    }

    @Override
    public String extendFunc(String source, String json, Object... extras) {
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (Exception e) {
            // No answer is sent for unparseable JSON, because answer needs the parsed params.
            return "";
        }
        if (!"requestPermission".equals(params.optString("methodId"))) {
            LogModule.w(TAG, "unknown methodId from " + source + ": " + params.optString("methodId"));
            return "";
        }
        final Request request = new Request();
        request.source = source;
        request.params = params;
        // Entries are trimmed, so "a, b" asks for "a" and "b"; the empty check below looks at the
        // raw value.
        request.permissions = trimmed(params.optString("permissionName").split(","));
        if (TextUtils.isEmpty(params.optString("permissionName"))) {
            answer(request, RESP_PARAMS_ERROR, "permissionName is empty", null);
            return "";
        }
        // Prompts and dialogs need an Activity, so a module with any other context can only answer
        // with an error.
        if (!(mContext instanceof Activity)) {
            answer(request, RESP_NO_ACTIVITY, "no activity to ask from", null);
            return "";
        }
        if (pending != null) {
            // A new request replaces one still open, which is answered with the grants as they stand.
            finish(pending, resultCodes(pending, null));
        }
        request.activity = (Activity) mContext;
        pending = request;
        // start and all later steps show dialogs and prompts, so the work is posted to the UI
        // thread.
        request.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                start(request);
            }
        });
        return "";
    }

    private void start(final Request request) {
        String codes = resultCodes(request, null);
        // Before any asking every missing grant is -1, so a string without '-' means all are
        // granted already and no dialog or prompt appears.
        if (!codes.contains("-")) {
            finish(request, codes);
        } else if (flag(request, "showDialog") && !TextUtils.isEmpty(request.params.optString("firstText"))) {
            showDialog(request, request.params.optString("firstText"),
                    text(request, "positiveText", R.string.netease_permissionkit_sdk__continue),
                    flag(request, "firstTwoBtn") ? text(request, "negativeText", R.string.netease_permissionkit_sdk__cancel) : null,
                    new Runnable() {
                        @Override
                        public void run() {
                            ask(request);
                        }
                    });
        } else {
            ask(request);
        }
    }

    private void ask(Request request) {
        // A dialog of a request that was since replaced can still fire its positive button; this
        // check keeps it from prompting.
        if (pending != request) {
            return;
        }
        // Set before the queue check, so that onRequestPermissionsResult can tell this request is
        // waiting to be asked.
        request.asked = true;
        if (asking != null) {
            // Asked once the prompt now showing has been answered.
            return;
        }
        asking = request;
        // All permissions go into one prompt, and the system returns their results in the same
        // order, which resultCodes relies on.
        ActivityCompat.requestPermissions(request.activity, request.permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Request request = pending;
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Request answered = asking;
        // Cleared for every result with this code, so the next prompt may be shown.
        asking = null;
        if (request == null) {
            return;
        }
        if (answered != request) {
            // The answer belongs to a request already replaced; ask for the one now open.
            if (request.asked) {
                ask(request);
            }
            return;
        }
        // An empty grantResults, as when the prompt is interrupted, makes resultCodes fall back to
        // the current grant state.
        String codes = resultCodes(request, grantResults);
        boolean canAskAgain = false;
        boolean askNoMore = false;
        // A result such as "0,-1,-2" sets both flags; the retry branch then wins while still
        // allowed, otherwise the settings branch.
        for (String code : codes.split(",")) {
            canAskAgain |= "-1".equals(code);
            askNoMore |= "-2".equals(code);
        }
        // At most one retry: retried stays true, so a second denial falls through to the settings
        // or final branch.
        if (canAskAgain && flag(request, "shouldRetry") && !request.retried) {
            request.retried = true;
            // firstText is used only when retryText is absent; an empty retryText stays empty.
            String retryText = request.params.optString("retryText", request.params.optString("firstText"));
            showDialog(request, retryText,
                    text(request, "positiveText", R.string.netease_permissionkit_sdk__continue),
                    text(request, "negativeText", R.string.netease_permissionkit_sdk__cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            ask(request);
                        }
                    });
        } else if (askNoMore && flag(request, "gotoSetting")) {
            showDialog(request, text(request, "gotoSettingReason", R.string.netease_permissionkit_sdk__goto_settings_tip),
                    PermissionTextUtils.getString(request.activity, R.string.netease_permissionkit_sdk__goto_settings),
                    text(request, "negativeText", R.string.netease_permissionkit_sdk__cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            request.inSettings = true;
                            request.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", request.activity.getPackageName(), null)));
                        }
                    });
        } else {
            // The toast shows whenever something stays denied, also when no dialog flags were
            // given.
            if (canAskAgain || askNoMore) {
                Toast.makeText(request.activity, text(request, "refuseTip", R.string.netease_permissionkit_sdk__refuse_tip),
                        Toast.LENGTH_SHORT).show();
            }
            finish(request, codes);
        }
    }

    /**
     * Back from the app settings: the grants as they stand now are the answer.
     */
    @Override
    public void onResume() {
        // Any resume while a settings trip is marked finishes the request with the grants as they
        // are, whether or not the user changed anything.
        Request request = pending;
        if (request != null && request.inSettings) {
            finish(request, resultCodes(request, null));
        }
    }

    /**
     * A dialog whose positive button runs onPositive; its negative button, where there is one,
     * ends the request with the grants as they stand.
     */
    private void showDialog(final Request request, String message, String positive, String negative, final Runnable onPositive) {
        // Not cancelable, so back presses and outside taps cannot close the dialog; only its
        // buttons lead on.
        AlertDialog.Builder builder = new AlertDialog.Builder(request.activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                });
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish(request, resultCodes(request, null));
                }
            });
        }
        builder.show();
    }

    private void finish(Request request, String codes) {
        // A replaced request is still answered, but the newer pending request stays in place.
        if (pending == request) {
            pending = null;
        }
        answer(request, RESP_OK, "", codes);
    }

    private void answer(Request request, int respCode, String respMsg, String result) {
        try {
            JSONObject answer = new JSONObject()
                    .put("methodId", "requestPermission")
                    .put("respCode", respCode)
                    .put("respMsg", respMsg)
                    .put("permissionName", request.params.optString("permissionName"))
                    .put("result", result == null ? "" : result);
            // extra is echoed back unchanged when present and left out otherwise.
            if (request.params.has("extra")) {
                answer.put("extra", request.params.opt("extra"));
            }
            LogModule.i(TAG, "answer to " + request.source + ": " + answer);
            callback(request.source, answer.toString());
        } catch (Exception e) {
            LogModule.w(TAG, "answer failed: " + e);
        }
    }

    /**
     * One code per permission: 0 granted; -1 denied, not yet asked or with the system still
     * willing to ask; -2 denied for good. grantResults, when given, are the system's answer in the
     * order asked; otherwise the grants as they stand.
     */
    private String resultCodes(Request request, int[] grantResults) {
        String[] permissions = request.permissions;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // grantResults is used only where its index exists, else the live check; e.g. for
            // "CAMERA,RECORD_AUDIO" with the camera granted and audio refused for good after
            // asking, the result is "0,-2".
            boolean granted = grantResults != null && i < grantResults.length
                    ? grantResults[i] == PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(request.activity, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                sb.append('0');
            } else if (!request.asked || ActivityCompat.shouldShowRequestPermissionRationale(request.activity, permissions[i])) {
                sb.append("-1");
            } else {
                sb.append("-2");
            }
        }
        return sb.toString();
    }

    private static String[] trimmed(String[] permissions) {
        String[] result = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = permissions[i].trim();
        }
        return result;
    }

    /**
     * Flags come as booleans or as "true"/"false" strings.
     */
    private static boolean flag(Request request, String key) {
        // optString renders a JSON true as "true", so both forms match; absent, false, "1" or
        // "yes" all count as off.
        return "true".equalsIgnoreCase(request.params.optString(key));
    }

    private static String text(Request request, String key, int defaultTextId) {
        String text = request.params.optString(key);
        // An absent or empty value takes the localized default string.
        return TextUtils.isEmpty(text) ? PermissionTextUtils.getString(request.activity, defaultTextId) : text;
    }
}
