/*
 * Base for login pages that create builds by class name. It wires in the activity, the shared
 * storage map, a result dialog, the page host and the game id, and gets an ActionHandler by
 * registering the page with EventHub. bindParams then supplies the login data, tab and view model.
 * Events arrive through matches, which hands them to onClientReceive; by default that logs the
 * event and declines it. Lifecycle calls set paused, and onDestroy releases and drops the
 * presenter. Helpers show toasts and confirm dialogs, route error results, hide the keyboard on
 * outside touches and render privacy rich text.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebVerifyPage;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.ConfirmDialog;
import com.netease.mpay.oversea.widget.NtSdkTagParser;
import com.netease.ntunisdk.ngplugin.proxy.PluginActivityProxy;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class  BaseFragment implements ItemMatcher {

    protected PageNavigator pageHost;
    /**
     * Subclasses add their fields here, and hideKeyboardIfOutside scans this list on each
     * touch-down.
     */
    protected ArrayList<EditText> editTexts;
    protected ActionHandler presenter;
    protected Activity activity;
    protected TransmissionData.LoginData loginData;
    protected EntranceItem tab;
    protected LoginViewModel pageParam;
    protected boolean paused = false;
    protected String appId;
    protected LoginResultHandler dialog;
    /**
     * getStored and putStored cast this value to a HashMap, so it must hold one.
     */
    protected TaggedValue storage;

    public BaseFragment() {
        editTexts = new ArrayList<>();
    }

    public abstract View createView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    @Override
    public boolean matches(Object event, BaseResult data) {
        // The event must be a ClientEvent or the cast throws; the return value is whatever
        // onClientReceive decides.
        return onClientReceive((ClientEvent) event, data);
    }

    /**
     * Returns "" when the key is missing, when the value is empty, or when the lookup or cast
     * throws (for example a stored Integer), so callers never get null.
     */
    protected String getString(String name) {
        String result = "";
        try {
            result = (String)getStored(name);
            if(TextUtils.isEmpty(result)) {
                result = "";
            }
        }catch(Throwable e) {

        }
        return result;
    }

    public void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ConfirmDialog.DialogBuilder.message(activity, msg).show();
    }

    public void onDestroy() {
        Logger2.log("onDestory: " + presenter);
        // paused is reset and the handler is released only once, because the null check turns
        // later calls into no-ops.
        paused = false;
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onKeyEvent(KeyEvent event) {

    }

    public void onPause() {
        paused = true;
    }

    public void onVisibilityChanged(boolean visible) {

    }

    public void onUserVisibleChanged(boolean visible) {

    }

    public void onStop() {
        paused = true;
    }

    public boolean allowsBack() {
        return false;
    }

    /**
     * name must be a fully qualified BaseFragment subclass with a public no-argument constructor.
     * Any failure in reflection or wiring is printed and yields null, so callers must check the
     * result.
     */
    public static BaseFragment create(FragmentActivity activity, PageNavigator host, String name, TaggedValue storage) {
        BaseFragment pageFragment = null;
        try {
            pageFragment = (BaseFragment) Class.forName(name).newInstance();
            pageFragment.editTexts.clear();
            pageFragment.activity = activity;
            pageFragment.storage = storage;
            pageFragment.dialog = new LoginResultHandler(activity);
            pageFragment.pageHost = host;
            pageFragment.appId = SdkContext.getInstance().getGameId();
            // Registration comes after activity is assigned, because EventHub.get is passed the
            // page's activity.
            pageFragment.presenter = EventHub.get(pageFragment.activity).register(pageFragment);
            SdkUtils.applyLocale(activity);
        } catch (Exception e) {
            e.printStackTrace();
            pageFragment = null;
        }
        return pageFragment;
    }

    public void onTouchDown(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboardIfOutside(event);
        }
    }

    public abstract String getTrackName();

    /**
     * Does nothing once the activity is finishing. Otherwise it finishes through the dialog with a
     * SWITCH_ACCOUNT logout event and the login data's callback, so bindParams must have run
     * first.
     */
    public final void handleSwitchAccount(ErrorInfo error) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        LoginResultHandler.LogoutEvent logoutEvent = new LoginResultHandler.LogoutEvent(ActionType.SWITCH_ACCOUNT, error);
        dialog.finishWithResult(logoutEvent, loginData.getCallback());
    }

    public boolean onClientReceive(ClientEvent event, BaseResult data) {
        Logger2.log("onReceive[Client]：" + data.getCode());
        return false;
    }

    protected Object getStored(String key) {
        return ((HashMap)storage.getValue()).get(key);
    }

    protected void putStored(String key, String value) {
        ((HashMap)storage.getValue()).put(key, value);
    }

    /**
     * Returns this so binding can follow creation in one expression.
     */
    public BaseFragment bindParams(LoginViewModel params) {
        loginData = params.getLoginData();
        tab = params.getConfig();
        pageParam = params;
        return this;
    }

    /**
     * Runs the action at once on the calling thread.
     */
    public final void runAction(Runnable action, ActionType type) {
        action.run();
    }

    /**
     * The dialog shows the cached nickname for the uid when one exists, and null otherwise.
     * Confirm runs action; cancel only closes the dialog.
     */
    public final void showConfirmDialog(final Runnable action, LoginInfo curLoginInfo) {
        String name = null;
        UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(curLoginInfo.uid);
        if (userInfo != null) {
            name = userInfo.getNickname(curLoginInfo.type);
        }
        NewGuestDialog dialog = new NewGuestDialog(activity,
                curLoginInfo.type,
                name);
        dialog.show(PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                }, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, null, true);
    }

    /**
     * Code 10005 goes to the switch-account flow. Every other code shows its message as a toast,
     * and an empty message shows nothing.
     */
    public final void handleResult(ErrorInfo error) {
        if (error == null) {
            return;
        }
        if(10005 == error.code) {
            handleSwitchAccount(error);
        }else{
            showToast(error.message);
        }
    }

    private void hideKeyboardIfOutside(MotionEvent event) {
        try {
            // The keyboard is hidden at most once per touch, at the first field the touch falls
            // outside. A null entry ends the scan.
            for (EditText editText : editTexts) {
                if (null == editText) {
                    return;
                }
                if (UiUtils.isTouchOutside(editText, event)) {
                    UiUtils.hideSoftInput(activity);
                    break;
                }
            }
        }catch(Throwable e) {

        }
    }

    protected void setupPrivacy(ViewGroup contentView) {
        String privacyContent = SdkContext.getUserStore().getPrivacyContent();
        TextView privacyTextView = contentView.findViewById(R.id.netease_mpay_oversea__privacy);
        if (privacyTextView == null)
            return;
        // The view is hidden when the content is empty or privacy is disabled; otherwise the
        // content is rendered as rich text in the privacy color.
        if (TextUtils.isEmpty(privacyContent) || !SdkContext.getUserStore().isPrivacyEnabled()) {
            privacyTextView.setVisibility(View.GONE);
        } else {
            setRichText(privacyTextView, SdkContext.getUserStore().getPrivacyContent(), ColorReplacements.create(activity), R.color.netease_mpay_oversea__login_privacy);
        }
    }

    protected void setRichText(TextView contentTextView, String text, NtSdkTagParser.OnColorReplacement colorReplacement, int color) {
        if (contentTextView == null)
            return;
        // Color and visibility are set before parsing, so the plain-text fallback below gets them
        // too.
        contentTextView.setTextColor(PluginHelper.getResources2().getColor(color));
        contentTextView.setVisibility(View.VISIBLE);
        try {
            NtSdkTagParser.RichTextView richtextView = new NtSdkTagParser.RichTextView(contentTextView, new NtSdkTagParser.OnInnerSpanClickListener() {

                @Override
                public void onOpenProtocol(String title, String url, String options) {
                    OverseaTracker.getInstance().logViewClicked(activity, "agreement");
                    try {
                        // Inside a plugin proxy the protocol opens on the proxy's underlying
                        // activity. If showing it throws, a non-empty url opens in WebVerifyPage
                        // instead.
                        if (BaseFragment.this.activity instanceof PluginActivityProxy) {
                            ProtocolHelper.getInstance().showProtocol2(((PluginActivityProxy) BaseFragment.this.activity).getOriginActivity(), "", url, options);
                        } else {
                            ProtocolHelper.getInstance().showProtocol2(BaseFragment.this.activity, "", url, options);
                        }
                    } catch (Throwable e) {
                        Logger2.log(e);
                        if (!TextUtils.isEmpty(url)) {
                            WebVerifyPage.launch(BaseFragment.this.activity, new TransmissionData.VerifyWebData(url, loginData.webType, null));
                        }
                    }
                }

                @Override
                public boolean onOutLinkClicked(String url, String type, String options) {
                    OverseaTracker.getInstance().logViewClicked(activity, "neteasegames_login_policy");
                    if (!TextUtils.isEmpty(url)) {
                        WebVerifyPage.launch(BaseFragment.this.activity, new TransmissionData.VerifyWebData(url, loginData.webType, null));
                    }
                    // Returns true for every link, including an empty url that opens nothing.
                    return true;
                }
            });
            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(text), colorReplacement, richtextView);
        } catch (Exception e) {
            // If tag parsing or rendering throws, the raw text is shown unparsed, tags included.
            e.printStackTrace();
            contentTextView.setText(text);
        }
    }
}
