/*
 * onCreate picks a LoginHandler from the launch_type extra and applies any orientation that was
 * asked for. It calls the handler's onCreate only after LoginManager4 has the config and the
 * device. Every later lifecycle, result, permission, key, touch and focus callback is passed to
 * that handler after the superclass call. An unknown launch type finishes the activity before any
 * handler exists. getTrackName returns whatever the page shown last passed to setPageName.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.ui.ApiLoginHandler;
import com.netease.mpay.oversea.ui.LoadingPageHandler;
import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.LoginHandlerFactory;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebLoginPageHandler;
import com.netease.mpay.oversea.ui.WebVerifyPage;

/**
 * The one activity of the account screens. ActivityNavigator starts it with a "launch_type"; the
 * matching LoginHandler runs the screen and gets the activity's lifecycle, results and keys.
 */
public class MpayActivity extends FragmentActivity {
    /**
     * Set once in onCreate and never replaced. It is null only when launch_type matched no screen,
     * and then the activity finishes.
     */
    private LoginHandler handler;
    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The storage page is a step of the flow or API check that opened it, whose answer may start the next flow at once.
        if (intent.getIntExtra("launch_type", -1) != 20) {
            CallGuard.enter(this);
        }
        // When the extra is absent the value is UNSPECIFIED, and then setRequestedOrientation is
        // not called at all.
        int orientation = intent.getIntExtra("activity_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        // launch_type is read again with the same default of -1, which falls to the default case
        // and gives null.
        handler = createHandler(intent.getIntExtra("launch_type", -1), intent);
        if (handler == null) {
            Logger2.log("MpayActivity", "no screen for launch_type " + intent.getIntExtra("launch_type", -1));
            finish();
            return;
        }
        // A screen needs the game config and the device: LoginManager4 fetches them first (at once when it has them)
        // and reports a failure to the screen's caller.
        try {
            // handler.onCreate runs only from the success callback. LoginManager4 may answer
            // later, and the forwarding of onStart, onResume and the rest below does not wait for
            // it.
            new LoginManager4().login(this, new SdkContext.FailureCallback() {
                @Override
                public void onFailure(int errorCode, String cause) {
                    // The failure goes to the LoginData callback only when the screen carries one,
                    // with minor status 0. The activity finishes either way.
                    TransmissionData.LoginData data = loginData(getIntent());
                    if (data != null && data.getCallback() != null) {
                        data.getCallback().onFailure(errorCode, cause, 0);
                    }
                    finish();
                }
            }, () -> handler.onCreate(savedInstanceState));
        } catch (Exception e) {
            // An exception thrown at once by login, or by handler.onCreate when it runs at once,
            // finishes the screen without telling the caller.
            Logger2.log(e);
            finish();
        }
    }

    /**
     * Several launch types share one handler class. Type 26 casts the Bundle's "data" parcel to
     * FeedbackData, so for that type the "data" extra must be present.
     */
    private LoginHandler createHandler(int launchType, Intent intent) {
        switch (launchType) {
            case 0:  // the login page: channel list
            case 29: // auto login
                return new LoginChannelFragment(this);
            case 7:  // user-centre tabs
            case 36: // the home tab on a given page
                return new LoginPage(this);
            case 20:
                return new LoadingPageHandler(this);
            case 23:
                return new WebPaymentActivity(this);
            case 26:
                return new FeedbackPage(this, (TransmissionData.FeedbackData) intent.getBundleExtra("data").getParcelable("data"));
            case 27: // login with the platform of "login_type"
                // login_type defaults to 0 when it is missing, and that 0 is passed to
                // LoginPlatform.fromCode.
                return new LoginHandlerFactory(this, LoginPlatform.fromCode(intent.getIntExtra("login_type", 0)), loginData(intent));
            case 31:
                return new ApiLoginHandler(this);
            case 32:
                return new WebVerifyPage(this, null);
            case 33:
                return new LvuPage(this, loginData(intent));
            case 37:
                return new GuestMigrationPage(this, loginData(intent));
            case 28: // migration code
            case 30: // quick-login guidance
            case 38: // second password
            case 39: // age info
                return new WebLoginPageHandler(this, loginData(intent));
            default:
                return null;
        }
    }

    /** The screen's login data; null for none or for another screen's data (payment, feedback). */
    private static TransmissionData.LoginData loginData(Intent intent) {
        Bundle data = intent.getBundleExtra("data");
        Object parcel = data == null ? null : data.getParcelable("data");
        // instanceof is false for null too, so a missing Bundle, a missing parcel and a parcel
        // that is not LoginData all give null.
        return parcel instanceof TransmissionData.LoginData ? (TransmissionData.LoginData) parcel : null;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /** The name clicks on this screen are logged under: the page shown. */
    public String getTrackName(Context context) {
        // The context is not read, and the result is null until setPageName has been called.
        return pageName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Like every callback below, this one passes on after super. Only the focus and destroy
        // callbacks check handler for null.
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The handler returns true when it dealt with back. False lets the activity's default back
        // behaviour run.
        if (!handler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The handler only sees the key. The return value is the superclass's, so the handler
        // cannot consume a key here.
        handler.onKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // As with keys, the handler sees every touch but cannot stop its dispatch.
        handler.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (handler != null) {
            handler.onFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        handler.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handler.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked because an activity that finished for lack of a handler is still destroyed.
        if (handler != null) {
            handler.onDestroy();
        }
    }
}
