// Stand-in for the DMM SDK's sign-in screen (com.dmm.android.lib.auth, not served). There is no DMM page
// here: it answers at once, as DMM would for a user who agrees, with a login token that names the signed-in
// DMM account (made from the calling package when none is signed in).
package com.dmm.android.lib.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dmm.android.sdk.olgid.DmmOlgId;

import standin.IdToken;

public class AuthActivity extends Activity {
    public static final String EXTRA_TOKEN = "dmm_token";
    public static final String EXTRA_ERROR = "dmm_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = DmmOlgId.getInstance().account(getPackageName());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, IdToken.of(account)));
        finish();
    }
}
