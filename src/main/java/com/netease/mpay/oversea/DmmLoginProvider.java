package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.DmmOlgId;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.DMMLoginActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This is the DMM login bridge; results come back through onActivityResult and are forwarded to
 * loginListener.
 */
public class DmmLoginProvider extends BaseThirdPartyLogin {
    private void handleError(String str) {
        resultCallback.onFailed(-2, str);
    }

    /**
     * An empty or null token is reported as failure -3 so that success always carries a non-empty
     * token.
     */
    private void handleToken(String str) {
        if (!TextUtils.isEmpty(str)) {
            resultCallback.onSuccess(null, str, new HashSet());
        } else {
            resultCallback.onFailed(-3, "Token is null");
        }
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.DMM;
    }

    @Override
    public void onCancel(Activity activity) {
    }

    @Override
    public void prepareLogin(Activity activity, Runnable runnable) {
        // This logs out of the DMM SDK before each login, so a previous DMM account is not reused
        // silently.
        DmmOlgId.getInstance().logout();
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String str, String str2) {
        ArrayList<NameValue> arrayList = new ArrayList<>();
        // A null token yields an empty parameter list instead of a dmm_token entry with a null
        // value.
        if (str2 != null) {
            arrayList.add(new NameValuePair("dmm_token", str2));
        }
        return arrayList;
    }

    @Override
    public void login(Activity activity, boolean z) {
        DMMLoginActivity.login(activity, z);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only RESULT_OK (-1) yields a token and only RESULT_CANCELED (0) reports an error; any
        // other result code produces no callback.
        if (i2 != -1) {
            if (i2 == 0) {
                handleError(DMMLoginActivity.getErrorMsg(intent));
                return;
            }
            return;
        }
        handleToken(DMMLoginActivity.getLoginToken(intent));
    }
}
