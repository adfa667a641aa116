/*
 * Hosts a sequence of pages inside an activity, chosen from navigation content. onCreate reads the
 * NAV_CONTENT extra and sets up a PageNavigator, then a chain of tasks runs. For the pre-register
 * web type, an AccountLoginTask3 may finish the activity straight away. Otherwise AgeStageTask
 * decides whether the age stage page or the supplied content is parsed and navigated to. Every
 * failure reports onFailure to loginData's callback and finishes the activity with
 * RESULT_CANCELED. Back, key, touch and activity-result events go to the navigator's current
 * fragment once it exists.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

public class LvuPage extends LoginHandler {
    protected TransmissionData.LoginData loginData;

    public LvuPage(Activity activity, TransmissionData.LoginData loginData) {
        super(activity);
        this.loginData = loginData;
    }

    /**
     * Created in onCreate and null before that, which is why the event forwards check it.
     */
    private PageNavigator delegate;

    /**
     * Called only from the AgeStageTask result, after onCreate has set delegate. A null parse
     * result reports ERR_NETWORK and closes the activity as cancelled.
     */
    private void handleLoginInfo(String jsonData) {
        LoginViewModel loginViewModel = NavContentParser.parse(jsonData, "", loginData);
        if (loginViewModel != null) {
            delegate.navigate(loginViewModel);
        } else {
            loginData.getCallback().onFailure(ErrorCode.ERR_NETWORK, null, 300);
            Intent data = new Intent();

            activity.setResult(Activity.RESULT_CANCELED, data);
            activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // false when there is no navigator or no current fragment; otherwise the fragment's
        // allowsBack decides.
        return delegate != null
                && delegate.getCurrentFragment() != null
                && delegate.getCurrentFragment().allowsBack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.release();
        }
    }

    /**
     * The two values passed to both tasks come from the stored listener's id and url if it exists.
     * Otherwise they come from the current login's uid and token, and otherwise both are null.
     */
    private void checkPreRegister(final String navContent){
        String areaCode;
        String phoneNum;
        LoginInfo2 loggedInfo = SdkContext.getUserStore().getListener();
        if (loggedInfo != null) {
            areaCode = loggedInfo.id;
            phoneNum = loggedInfo.url;
        } else {
            AccountInfoRequest request = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId());
            LoginInfo info = request.getLoginStore().getCurrentLogin();
            if (info != null) {
                areaCode = info.uid;
                phoneNum = info.token;
            } else {
                areaCode = null;
                phoneNum = null;
            }
        }
        // Only this web type runs the extra check. It ends either with the activity finishing OK
        // or by falling through to the age check.
        if (ActionType.PAY_PRE_REGISTER_LVU == loginData.webType) {
            final String finalAreaCode = areaCode;
            final String finalPhoneNum = phoneNum;
            new AccountLoginTask3(activity, loginData.webType, areaCode, phoneNum, new RequestCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((ActionResult) result);
                }

                @Override
                public void onError(int errorCode, ErrorInfo e) {
                    finishWithError(e);
                }

                public void handleResult(ActionResult result) {
                    // Code 1 finishes with RESULT_OK; any other code continues to checkAgeStage
                    // with the same two values.
                    if (result.code == 1) {
                        // The cast throws when the callback is not a LoginCallbackAdapter; that is
                        // caught, and the activity still finishes.
                        try {
                            ((LoginCallbackAdapter) loginData.getCallback()).onIndex(result.code);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent data = new Intent();
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    } else {
                        checkAgeStage(navContent, finalAreaCode, finalPhoneNum);
                    }
                }
            }).execute();
        }else{
            checkAgeStage(navContent, areaCode, phoneNum);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses any progress dialog still showing.
        ProgressDialogManager.getInstance().dismiss();
        String navContent = activity.getIntent().getStringExtra("NAV_CONTENT");
        activity.setContentView(R.layout.netease_mpay_oversea__lvu_content);

        // The navigator must be ready before loadNavContent, since the task callbacks navigate
        // through it.
        delegate = PageNavigator.create(activity);
        delegate.attach(activity);

        loadNavContent(navContent);
    }

    private void loadNavContent(String navContent) {
        checkPreRegister(navContent);
    }

    /**
     * A null e, or an exception from the callback, is swallowed so the activity always finishes as
     * cancelled.
     */
    private void finishWithError(ErrorInfo e){
        try {
            loginData.getCallback().onFailure(e.code, e.message, 300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Intent data = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, data);
        activity.finish();
    }

    private void checkAgeStage(final String navContent, final String areaCode, final String phoneNum) {
        AgeStageTask ageCheckTask = new AgeStageTask(activity, loginData.webType, areaCode, phoneNum, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((LoginRequestParams) result);
            }

            @Override
            public void onError(int errorCode, ErrorInfo e) {
                finishWithError(e);
            }

            public void handleResult(LoginRequestParams params) {
                // any type other than 1 shows the age stage page instead of the nav content
                if(params != null && params.loginType != 1){
                    handleLoginInfo("lvu_age_stage");
                }else{
                    handleLoginInfo(navContent);
                }
            }
        });
        ageCheckTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only to the current fragment; with none, the result is dropped after the base
        // handling.
        if (delegate != null && delegate.getCurrentFragment() != null) {
            delegate.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (delegate != null && delegate.getCurrentFragment() != null) {
            delegate.getCurrentFragment().onKeyEvent(event);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (delegate != null && delegate.getCurrentFragment() != null) {
            delegate.getCurrentFragment().onTouchDown(ev);
        }
    }
}
